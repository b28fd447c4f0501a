/*
 * A fragment that lets the user set a daily calorie goal with four digit wheels: thousands,
 * hundreds, tens and units. It compares that goal with a recommended figure from
 * SportGoal.BestCalorie, which is computed from the stored sex, height and weight. It slides a
 * cursor image into one of three slots and shows the predicted walk, run and bike times for the
 * goal. onCreateView must call InitImageView before init, because init already calls move. It must
 * call show after init, because show's digit checks need mBestGoalCaloric. The save menu item
 * writes the composed goal back to AppConfig.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.Velvelin.Util.SportGoal;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwristband.bitmapCache.DisplayUtil;
import com.zalvazo.smartwristband.mobile.adapter.ArrayWheelAdapter;
import com.zalvazo.smartwristband.mobile.adapter.NumericWheelAdapter;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.StringUtils;
import com.zalvazo.smartwristband.mobile.view.OnWheelChangedListener;
import com.zalvazo.smartwristband.mobile.view.OnWheelScrollListener;
import com.zalvazo.smartwristband.mobile.view.WheelView;

public class SportGoalFragment extends OriginalFragment {
	private View view;
	private ImageView cursor;
	/**
	 * Left inset, in pixels, that centres the cursor image inside the first of three equal slots;
	 * set in InitImageView.
	 */
	private int offset = 0;
	private int bmpW;
	/**
	 * Slot, 0 to 2, where the cursor last finished; move uses it as the start of the next
	 * animation.
	 */
	private int currIndex = 0;
	private WheelView catalogWheel;
	private WheelView catalogWheel1;
	private WheelView catalogWheel2;
	private WheelView catalogWheel3;
	private int mBestGoalCaloric = 0;
	private TextView tv_sport_target;
	private TextView mFootTime = null;
	private TextView mRunTime = null;
	private TextView mCycleTime = null;
	/**
	 * Goal in kcal built from the wheel digits; the save menu item stores this value.
	 */
	private int index;
	private int mUserSex;
	private int mUserHeight;
	private int mUserWeight;
	/**
	 * Menu item id offset from Menu.FIRST, matched in onOptionsItemSelected.
	 */
	private static final int MENU_SAVE = Menu.FIRST + 10;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		hostActivity = (MainActivity) activity;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sport_target_layout, null);
		InitImageView();
		init();
		show();
		return view;
	}

	public void init() {
		tv_sport_target = (TextView) view.findViewById(R.id.tv_sport_target);
		mFootTime = (TextView) view.findViewById(R.id.foot_time);
		mRunTime = (TextView) view.findViewById(R.id.running_time);
		mCycleTime = (TextView) view.findViewById(R.id.cycle_time);
		AppConfig appConfig = AppConfig.getInstance(hostActivity);
		// A missing sex setting leaves mUserSex at 0; a non-numeric stored value makes parseInt
		// throw.
		if (!StringUtils.isEmpty(appConfig.getConfig("user.sex"))) {
			mUserSex = Integer.parseInt(appConfig
					.getConfig("user.sex"));
		}
		if (!StringUtils
				.isEmpty(appConfig.getConfig("user.height"))) {
			mUserHeight = Integer.parseInt(appConfig
					.getConfig("user.height"));
		}
		if (!StringUtils
				.isEmpty(appConfig.getConfig("user.weight"))) {
			mUserWeight = Integer.parseInt(appConfig
					.getConfig("user.weight"));
		}
		// A height or weight that is missing or stored as 0 falls back to 170 and 65 before
		// BestCalorie is computed.
		if (mUserHeight == 0) {
			mUserHeight = 170;
		}
		if (mUserWeight == 0) {
			mUserWeight = 65;
		}
		mBestGoalCaloric = SportGoal.BestCalorie(mUserSex, mUserHeight,
				mUserWeight);

		// On first creation index is still 0 here, so the cursor and times start from zero; show
		// then overwrites them with the stored goal.
		setMove(index);
		// 设置运动目标
		setTarget();
		// 设置预测运动时间
		updateSportTime(index);
	}

	public void setTarget() {
		combineStringTotalGoal(hostActivity.getResources().getString(R.string.sport_target),
				new StringBuilder(String.valueOf(mBestGoalCaloric)).toString(),
				hostActivity.getResources().getString(R.string.kCal),
				Color.BLACK, tv_sport_target);
	}

	public void show() {
		String[] units = { "0 ", "1 ", "2 ", "3 ", "4 ", "5 ", "6 ", "7 ",
				"8 ", "9 " };
		catalogWheel = (WheelView) view.findViewById(R.id.wheel);
		catalogWheel1 = (WheelView) view.findViewById(R.id.wheel1);
		catalogWheel2 = (WheelView) view.findViewById(R.id.wheel2);
		catalogWheel3 = (WheelView) view.findViewById(R.id.wheel3);
		setIndex();
		updateStatus();
		// Below 1000 kcal recommended, the thousands wheel is dimmed and cannot roll, though it
		// still shows the digit set by setIndex.
		if (mBestGoalCaloric < 1000) {
			catalogWheel.setAlpha(0.2f);
			setWhell(catalogWheel, false);
		} else {
			setWhell(catalogWheel, true);
		}
		setWhell(catalogWheel1, true);
		setWhell(catalogWheel2, true);
		setWhell(catalogWheel3, true);
		catalogWheel.setAdapter(new ArrayWheelAdapter(units));
		catalogWheel1.setAdapter(new ArrayWheelAdapter(units));
		catalogWheel2.setAdapter(new ArrayWheelAdapter(units));
		catalogWheel3.setAdapter(new ArrayWheelAdapter(units));
	}

	/**
	 * Splits the stored goal into decimal digits; for 1234 the wheels get 1, 2, 3 and 4. An empty
	 * or zero setting becomes 500, giving 0, 5, 0 and 0. Only the lowest four digits are used, so
	 * 12345 shows as 2345.
	 */
	public void setIndex() {
		String curGoal = AppConfig.getInstance(hostActivity).getConfig(
				"application_goal_caloric");
		int goal = 0;
		if (StringUtils.isEmpty(curGoal)) {
			goal = 0;
		} else {
			goal = Integer.parseInt(curGoal);
		}
		if (goal == 0) {
			goal = 500;
		}

		int one = goal % 10;
		int two = goal / 10 % 10;
		int three = goal / 100 % 10;
		int four = goal / 1000 % 10;
		// Keeps index equal to the stored goal until updateStatus recomputes it from the wheels.
		index = goal;
		setIndex(catalogWheel, four);
		setIndex(catalogWheel1, three);
		setIndex(catalogWheel2, two);
		setIndex(catalogWheel3, one);
	}

	public void setIndex(WheelView wheel, int num) {
		wheel.setAdapter(new NumericWheelAdapter(0, 9));
		wheel.setCurrentItem(num);
		wheel.addChangingListener(changedListener);
		wheel.addScrollingListener(scrolledListener);
		wheel.setCyclic(true);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
	}

	public void setWhell(WheelView wheel, boolean IsRoll) {
		wheel.addScrollingListener(scrolledListener);
		wheel.addChangingListener(changedListener);
		wheel.setVisibleItems(3);
		wheel.setValue_text_color(0xff5ba544);
		wheel.setClickable(true);
		wheel.setCyclic(true);
		wheel.setIsRoll(IsRoll);
		wheel.setItemTextColor(0x557a7a7a);
		wheel.setTextSize((int) (28 * DisplayUtil.display(getActivity()
				.getApplicationContext())));
	}

	private boolean wheelScrolled = false;

	/**
	 * Scrolling sets a flag so that the per-step change events are ignored during a scroll; one
	 * update runs when the scroll ends.
	 */
	OnWheelScrollListener scrolledListener = new OnWheelScrollListener() {
		@Override
		public void onScrollingStarted(WheelView wheel) {
			wheelScrolled = true;
		}

		@Override
		public void onScrollingFinished(WheelView wheel) {
			wheelScrolled = false;
			updateStatus();
		}
	};
	private OnWheelChangedListener changedListener = new OnWheelChangedListener() {
		public void onChanged(WheelView wheel, int oldValue, int newValue) {
			// Changes made outside a scroll, such as a tap, update at once.
			if (!wheelScrolled) {
				updateStatus();
			}
		}
	};

	private void updateStatus() {
		// Joins the four digits as text and parses the result, so leading zeros drop out: wheels
		// 0, 5, 0 and 0 give "0500", which becomes 500.
		index = Integer.parseInt(""
				+ catalogWheel.getCurrentItem()
				+ catalogWheel1.getCurrentItem()
				+ catalogWheel2.getCurrentItem()
				+ catalogWheel3.getCurrentItem());
		setMove(index);
		updateSportTime(index);
	}

	private void updateSportTime(int caloric) {

		// All three labels use the same unit string; only the bike time also depends on height.
		combineStringTime(
				new StringBuilder(String.valueOf(SportGoal.WalkTime(caloric)))
						.toString(), hostActivity.getResources().getString(
						R.string.time),
				Color.BLACK,
				mFootTime);
		combineStringTime(
				new StringBuilder(String.valueOf(SportGoal.RunTime(caloric)))
						.toString(), hostActivity.getResources().getString(
						R.string.time),
				Color.BLACK,
				mRunTime);
		combineStringTime(
				new StringBuilder(String.valueOf(SportGoal.BikeTime(caloric, mUserHeight)))
						.toString(), hostActivity.getResources().getString(
						R.string.time),
				Color.BLACK,
				mCycleTime);

	}

	/**
	 * Picks a cursor slot by comparing the goal with the recommended value. With a recommended
	 * 2000: above 3000 gives slot 2, 1000 to 3000 gives slot 1, and below 1000 gives slot
	 * 0.
	 */
	private void setMove(int index) {
		if (index > mBestGoalCaloric + mBestGoalCaloric / 2) {
			move(2);
		} else if ((index >= mBestGoalCaloric / 2)
				&& (index <= mBestGoalCaloric + mBestGoalCaloric / 2)) {
			move(1);
		} else if (index < mBestGoalCaloric / 2) {
			move(0);
		}
	}

	private void InitImageView() {

		// Takes its width from the ic_biaoqing_25 drawable, which move also uses for slot 1.
		cursor = (ImageView) view.findViewById(R.id.iv_move);

		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_biaoqing_25).getWidth();

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The usable width is the screen width less 85 pixels, split into three slots.
		int usableWidth = dm.widthPixels - 85;

		// Example: width 1080 gives 995 / 3 = 331; with a 100 px image the offset is (331 - 100) /
		// 2 = 115.
		offset = (usableWidth / 3 - bmpW) / 2;

		Matrix matrix = new Matrix();
		matrix.postTranslate(offset, 0);
		cursor.setImageMatrix(matrix);

	}

	/**
	 * Swaps the image for the target slot and animates a horizontal move from the previous slot.
	 * One slot step is 2 * offset + bmpW, which is 330 in the example above, and two steps are
	 * 660.
	 */
	public void move(int position) {
		TranslateAnimation animation = null;
		int one = offset * 2 + bmpW;
		int two = one * 2;
		switch (position) {
		case 0:
			cursor.setImageResource(R.drawable.ic_biaoqing_press);
			if (currIndex == 1) {
				animation = new TranslateAnimation(one, 0, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, 0, 0, 0);
			} else {
				animation = new TranslateAnimation(0, 0, 0, 0);
			}
			break;
		case 1:
			cursor.setImageResource(R.drawable.ic_biaoqing_25);
			if (currIndex == 0) {
				animation = new TranslateAnimation(offset, one, 0, 0);
			} else if (currIndex == 2) {
				animation = new TranslateAnimation(two, one, 0, 0);
			} else {
				animation = new TranslateAnimation(one, one, 0, 0);
			}
			break;
		case 2:
			cursor.setImageResource(R.drawable.ic_biaoqing_26);
			if (currIndex == 0) {
				animation = new TranslateAnimation(offset, two, 0, 0);
			} else if (currIndex == 1) {
				animation = new TranslateAnimation(one, two, 0, 0);
			} else {
				animation = new TranslateAnimation(two, two, 0, 0);
			}
			break;
		default:
			break;
		}

		// currIndex must be updated before the next call so that the following animation starts
		// where this one ends.
		currIndex = position;
		// fillAfter keeps the cursor at the end position once the 300 ms animation stops.
		animation.setFillAfter(true);
		animation.setDuration(300);
		cursor.startAnimation(animation);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		hostActivity.setActionBarTitlePadding(0);
		hostActivity.setActionBarTitle(R.string.target);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The host's bottom panel stays hidden while this fragment is resumed and is shown again
		// only when the fragment is destroyed.
		hostActivity.setBottomPanelVisibility(View.GONE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hostActivity.setBottomPanelVisibility(View.VISIBLE);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, MENU_SAVE, 0, "save").setTitle(R.string.send)
				.setIcon(R.drawable.save_selector)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			// The home button calls the host's toggle instead of saving.
			hostActivity.toggle();
			break;
		}
		case MENU_SAVE: {
			// Saves the current wheel value under the same key that setIndex reads, so the wheels
			// reopen at this goal.
			AppConfig.getInstance(hostActivity)
					.setConfig("application_goal_caloric",
							new StringBuilder(String.valueOf(index)).toString());
			break;
		}
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds prefix + number + unit and styles only the number: black, bold and 1.2 times larger.
	 * With a 6-character prefix and "2000", the spans cover characters 6 to 10.
	 */
	private void combineStringTotalGoal(String str, String caloric,
			String units, int color, TextView tv) {
		SpannableStringBuilder spannableString = new SpannableStringBuilder(
				new StringBuilder(String.valueOf(str)).append(caloric).append(
						units).toString());
		spannableString.setSpan(new ForegroundColorSpan(color), str.length(),
				str.length() + caloric.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), str.length(),
				str.length() + caloric.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new RelativeSizeSpan(1.2f), str.length(),
				str.length() + caloric.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		tv.setText(spannableString);
	}

	/**
	 * Same styling as combineStringTotalGoal, but the number comes first, so the spans run from 0
	 * to the length of the number.
	 */
	private void combineStringTime(String str, String units, int color,
			TextView tv) {
		SpannableStringBuilder spannableString = new SpannableStringBuilder(
				new StringBuilder(String.valueOf(str)).append(units).toString());
		spannableString.setSpan(new ForegroundColorSpan(color), 0,
				str.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, str.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spannableString.setSpan(new RelativeSizeSpan(1.2f), 0, str.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		tv.setText(spannableString);
	}
}
