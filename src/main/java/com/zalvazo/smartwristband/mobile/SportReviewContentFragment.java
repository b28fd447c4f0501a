/*
 * Shows one day's activity summary from the wristband database. It shows calorie, distance and
 * step totals, a circular progress toward the calorie goal, an hourly calorie chart in a WebView,
 * a timeline of continuous activity runs, and a food equivalent of the burned calories. Refreshes
 * come as UPDATE_VIEWS messages to MainHandler, posted on resume and when the activity reports a
 * data transfer. The handler shows the action-bar spinner, recomputes totals and hourly calories
 * from SqliteHelper, and sets the texts. It then starts a worker thread that measures the list and
 * posts progress, chart and list-height messages back. Totals, calorics, sportTimeLineList and
 * calorie are shared fields, so the calculation must run before the views read them.
 */
package com.zalvazo.smartwristband.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.Velvelin.Util.SportAmount;
import com.actionbarsherlock.app.SherlockFragment;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.smartwristband.mobile.adapter.FootAdapter;
import com.zalvazo.smartwristband.mobile.adapter.SportTimeLineAdapter;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.JSinterface;
import com.zalvazo.smartwristband.mobile.common.OnDatasTransferListenner;
import com.zalvazo.smartwristband.mobile.common.StringUtils;
import com.zalvazo.smartwristband.mobile.common.TimeUtils;
import com.zalvazo.smartwristband.mobile.data.mode.FootInfo;
import com.zalvazo.smartwristband.mobile.data.mode.SportTimeLineInfo;
import com.zalvazo.smartwristband.mobile.view.TasksCompletedView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SportReviewContentFragment extends SherlockFragment
		implements OnDatasTransferListenner {
	/**
	 * Runs of one non-zero sportMode built by calculateSportTimeLineData; it is also the backing
	 * list of mSportTimeLineAdapter, so it is cleared and refilled in place rather than replaced.
	 */
	private List<SportTimeLineInfo> sportTimeLineList = new ArrayList<SportTimeLineInfo>();
	/**
	 * Keys looked up in the map returned by SportAmount.getConsumeCalorie; this order is the row
	 * order of the food popup.
	 */
	private static String[] FoodCategorys = { "rice", "ice_cream", "chicken",
			"chips", "egg", "hamburger", "cuke", "apple" };

	private final static int TextColorHeavy = 0xff67b34f;
	private final static int TextColorLight = 0xff5ba544;
	private final static int TextColorGray = 0xff7a7a7a;
	/**
	 * Whether the food popup is showing; toggled on each click and reset by the popup's dismiss
	 * listener.
	 */
	private boolean isOpenPop = false;
	/**
	 * Message codes handled by MainHandler; the worker thread and lifecycle callbacks communicate
	 * with the views only through these.
	 */
	public static final int UPDATE_PROGRESS = 0;
	public static final int UPDATE_CHART = 1;
	public static final int UPDATE_HIDE_DIALOG = 2;
	public static final int UPDATE_VIEWS = 3;
	public static final int UPDATE_LISTVIEWS_HEIGHT = 4;
	private MainHandler mHandler;
	/**
	 * Daily calorie goal; a full circle of 360 progress steps corresponds to reaching it.
	 */
	float goalCaloric;
	/**
	 * Day totals, reset and re-summed by calculateSportDataByTime on each refresh.
	 */
	float totalCaloric = 0;
	float totalDistance = 0;
	int totalStep = 0;

	private TextView mCalorieGogalText;
	private TextView mSportMileage;
	private TextView mSportFoot;
	private TextView mTotalCalorieText;
	private TasksCompletedView mTasksCompletedView;
	private WebView mSportTodayChart;
	private ListView mSportTimeLineViews;
	private SportTimeLineAdapter mSportTimeLineAdapter;
	private View view;
	private ImageView mFoodImageView;
	private TextView mFoodTextView;
	private LinearLayout linear_sport_consume;
	private String currentTime;
	private ProgressDialog mDataLoadDialog;
	private ScrollView mSportReviewScrollView;
	/**
	 * Last total passed to updateConsume, reused when the popup list is filled.
	 */
	private float calorie;
	private PopupWindow mFoodPopWindow;

	/**
	 * Calories per hour of currentTime: index 0 covers hour 00 to 01, index 23 covers 23 to 24.
	 */
	float[] calorics = new float[24];

	/**
	 * Food
	 */
	private void setCaloric(float caloric) {
		this.calorie = caloric;
	}

	private float getCaloric() {
		return calorie;
	}

	/**
	 * The total is truncated before lookup, so 250.9 is queried as 250; one category is picked at
	 * random each refresh, so the shown food can change even when the total does not.
	 */
	private void updateConsume(float caloric) {
		this.setCaloric(caloric);
		Map<String, Float> consumeFoods = SportAmount
				.getConsumeCalorie((int) caloric);
		if (consumeFoods != null) {
			Random random = new Random();
			final int FootSize = FoodCategorys.length;
			int next = random.nextInt(FootSize);
			String randomName = SportReviewContentFragment.FoodCategorys[next];
			float randomNumber = consumeFoods.get(randomName);
			mFoodImageView
					.setImageResource(getFoodDrawable(randomName));
			mFoodTextView.setText("x" + randomNumber);
		}

	}

	/**
	 * Builds one FootInfo per category in FoodCategorys order with its count prefixed by "x";
	 * returns null when SportAmount gives no map.
	 */
	public List<FootInfo> getFoots(float caloric) {
		Map<String, Float> consumeFoods = SportAmount
				.getConsumeCalorie((int) caloric);
		if (consumeFoods != null) {
			List<FootInfo> foots = new ArrayList<FootInfo>();
			int arraySize = FoodCategorys.length;
			for (int i = 0; i < arraySize; i++) {
				FootInfo foot = new FootInfo();
				String randomName = SportReviewContentFragment.FoodCategorys[i];
				float randomNumber = consumeFoods.get(randomName);
				foot.setFoot_image(getFoodDrawable(randomName));
				foot.setFoot_num("x" + randomNumber);
				foots.add(foot);
			}
			return foots;
		}
		return null;

	}

	/**
	 * The time is kept as the date prefix that every query and hourly range in this class starts
	 * from.
	 */
	public static SportReviewContentFragment newInstance(String time) {
		SportReviewContentFragment sportReviewContentFragment = new SportReviewContentFragment();
		sportReviewContentFragment.setCurrentTime(time);
		return sportReviewContentFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHandler = new MainHandler();
		String config = AppConfig.getInstance(getSherlockActivity()).getConfig(
				"application_goal_caloric");
		if (StringUtils.isEmpty(config)) {
			// Falls back to a goal of 500 when the config value is missing or empty.
			goalCaloric = 500;
		} else {
			goalCaloric = Float.parseFloat(config);
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.sport_review_content_layout, null);

		// initView must find all views first, because initChart and initFoodPopWindow use the
		// fields it sets.
		initView();
		initChart();
		initFoodPopWindow();

		return view;

	}

	/**
	 * Picking a popup row copies its image and count into the summary food view and closes the
	 * popup.
	 */
	private AdapterView.OnItemClickListener listClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			FootInfo data = (FootInfo) parent.getItemAtPosition(position);
			mFoodImageView.setImageResource(data.getFoot_image());
			mFoodTextView.setText(data.getFoot_num());
			if (mFoodPopWindow != null) {
				mFoodPopWindow.dismiss();
			}
		}
	};

	public void initFoodPopWindow() {

		linear_sport_consume.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				showFoodPopWindow(view);
			}
		});

	}

	public void showFoodPopWindow(View view) {
		// First click opens and the next closes; because the dismiss listener clears the flag, a
		// click after an outside dismissal opens again.
		isOpenPop = !isOpenPop;
		if (isOpenPop) {
			showFoodView(view);

		} else {
			if (mFoodPopWindow != null) {
				mFoodPopWindow.dismiss();
			}
		}
	}

	private void showFoodView(View clickView) {

		float caloric = getCaloric();
		float density = getActivity().getResources()
				.getDisplayMetrics().density;
		// Size given in dp and converted to pixels; at density 2 the popup is 300 by 400 px.
		int popWindowWidth = (int) (150 * density);
		int popWindowHeight = (int) (200 * density);
		// The popup and its list are built once and reused; only the adapter is replaced each
		// time, so the rows reflect the current total.
		if (mFoodPopWindow == null) {
			View contentView = ((LayoutInflater) getActivity()
					.getApplicationContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE)).inflate(
					R.layout.food_popwindow_view, null);
			ListView datasListView = (ListView) contentView
					.findViewById(R.id.pop_list);
			datasListView.setItemsCanFocus(false);
			datasListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
			datasListView.setOnItemClickListener(listClickListener);

			mFoodPopWindow = new PopupWindow(contentView);
			mFoodPopWindow.setWidth(popWindowWidth);
			mFoodPopWindow.setHeight(popWindowHeight);
			mFoodPopWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.pop_bg));
			mFoodPopWindow.setFocusable(true);
			mFoodPopWindow.setOutsideTouchable(false);
			mFoodPopWindow
					.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {

							// Keeps isOpenPop in step when the popup closes through an item click
							// or loss of focus rather than a second click.
							isOpenPop = false;
						}
					});
			mFoodPopWindow.update();

		}
		// the foods of the day's present calories
		FootAdapter myAdapter = new FootAdapter(getActivity()
				.getApplicationContext(), getFoots(caloric));
		((ListView) mFoodPopWindow.getContentView().findViewById(R.id.pop_list))
				.setAdapter(myAdapter);
		int[] location = new int[2];
		clickView.getLocationOnScreen(location);

		// Places the popup to the left of the clicked view, roughly centred on it; at density 2
		// with a click at (600, 400), offX = 600 - 300 - 32 = 268 and offY = 400 - 200 + 40 = 240.
		int offX = (int) (location[0] - popWindowWidth - 16 * density);
		int offY = (int) (location[1] - popWindowHeight / 2 + 20 * density);
		mFoodPopWindow.showAtLocation(getSherlockActivity().getWindow()
				.getDecorView(), 0, offX, offY);

	}

	@Override
	public void onResume() {
		// Listens for data transfers only while resumed; OnDatasTransfered schedules another
		// refresh.
		super.onResume();
		((MainActivity) getSherlockActivity())
				.addOnDatasTransferListener(this);
		// 延迟600毫秒，为界面切换完成
		mHandler.sendEmptyMessageDelayed(UPDATE_VIEWS, 600);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Drops a pending refresh so it cannot run after the fragment left the foreground.
		mHandler.removeMessages(UPDATE_VIEWS);
		((MainActivity) getSherlockActivity())
				.removeOnDatasTransferListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint("DefaultLocale")
	private void initView() {
		mTasksCompletedView = (TasksCompletedView) view
				.findViewById(R.id.tasksCompletedView);
		mTotalCalorieText = (TextView) view
				.findViewById(R.id.TotalCalorieText);
		mCalorieGogalText = (TextView) view.findViewById(R.id.CalorieGogalText);
		mSportMileage = (TextView) view.findViewById(R.id.sport_mileage);
		mSportFoot = (TextView) view.findViewById(R.id.sport_foot);
		mSportTimeLineViews = (ListView) view
				.findViewById(R.id.sport_timeline_list);
		mFoodImageView = (ImageView) view.findViewById(R.id.food_image);
		mFoodTextView = (TextView) view.findViewById(R.id.food_text);
		Typeface typeFace = Typeface.createFromAsset(getActivity()
				.getAssets(), "font/Roboto-Bold.ttf");
		mTotalCalorieText.setTypeface(typeFace);

		mSportTodayChart = (WebView) view.findViewById(R.id.sport_today_chart);
		linear_sport_consume = (LinearLayout) view
				.findViewById(R.id.linear_sport_consume);

		// Goal label is the resource text, a space, then the goal as a float, for example "...
		// 500.0", with the number styled.
		combineStringOpposite(getSherlockActivity().getResources().getString(
				R.string.sport_gogal)
				+ " ", goalCaloric + "", TextColorGray, Color.BLACK,
				mCalorieGogalText);
		// The adapter shares sportTimeLineList, so later changes reach the list through
		// notifyDataSetChanged.
		mSportTimeLineViews.setDivider(null);
		mSportTimeLineAdapter = new SportTimeLineAdapter(
				getSherlockActivity(), sportTimeLineList);
		mSportTimeLineViews.setAdapter(mSportTimeLineAdapter);
		mSportReviewScrollView = (ScrollView) view
				.findViewById(R.id.sportReviewScrollView);
	}

	/**
	 * Any name not matched below falls back to the food_mf image.
	 */
	private int getFoodDrawable(String name) {
		int food_mf = R.drawable.food_mf;
		if (name.equals("rice")) {
			food_mf = R.drawable.food_mf;
		} else if (name.equals("coke")) {
			food_mf = R.drawable.food_kl;
		} else if (name.equals("ice_cream")) {
			food_mf = R.drawable.food_bql;
		} else if (name.equals("chicken")) {
			food_mf = R.drawable.food_kj;
		} else if (name.equals("chips")) {
			food_mf = R.drawable.food_st;
		} else if (name.equals("egg")) {
			food_mf = R.drawable.food_jd;
		} else if (name.equals("hamburger")) {
			food_mf = R.drawable.food_hb;
		} else if (name.equals("cuke")) {
			food_mf = R.drawable.food_hg;
		} else if (name.equals("apple")) {
			food_mf = R.drawable.food_pg;
		}

		return food_mf;
	}

	/**
	 * 加载Chart
	 * 
	 */
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	private void initChart() {

		// JavaScript must be on both for the chart page and for the javascript: URLs that
		// UPDATE_CHART loads; JSinterface is exposed to the page as SmartWristJS.
		WebSettings webSettings = mSportTodayChart.getSettings();
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setJavaScriptEnabled(true);
		mSportTodayChart.addJavascriptInterface(new JSinterface(
				getSherlockActivity()), "SmartWristJS");
		mSportTodayChart.loadUrl("file:///android_asset/chart/sport_today_chart.html");

	}

	// runs on a worker thread: a later update refills the list only once it is measured
	private synchronized void setListViewHeightBasedOnChildren(ListView listView) {
		// 获取listview的适配器
		ListAdapter listAdapter = listView.getAdapter();
		// With nothing to measure, only the spinner is hidden; no height message is posted, so the
		// list keeps its current height.
		if (listAdapter == null || listAdapter.getCount() == 0) {
			mHandler.sendEmptyMessage(UPDATE_HIDE_DIALOG);
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// 计算子项View 的宽高
			if (listItem == null)
				continue;
			// measure(0, 0) passes unspecified size specs, so each row reports its natural height.
			listItem.measure(0, 0);
			// 统计所有子项的总高度
			totalHeight += listItem.getMeasuredHeight();
		}
		// The height travels in arg1 so the layout params are changed on the handler's thread.
		Message msg = mHandler.obtainMessage();
		msg.arg1 = totalHeight;
		msg.what = SportReviewContentFragment.UPDATE_LISTVIEWS_HEIGHT;
		mHandler.sendMessage(msg);
	}

	/**
	 * Totals and timeline first, then the hourly array; updateViews reads both.
	 */
	private void updateData() {
		calculateSportDataByTime(currentTime);
		calculateSportCaloricByTime();

	}

	/**
	 * Measurement, progress and chart run on a worker thread and post results through mHandler;
	 * the texts are set directly because this is called from the handler.
	 */
	private void updateViews() {
		new Thread(new Runnable() {
			@Override
			public void run() {

				updateSportTimeLineList();

				updateCircleProgress();
				updateChart();
			}
		}).start();
		updateTextViews();
	}

	/**
	 * 更新界面数据
	 */
	private void updateTextViews() {

		// A zero total leaves the previous text in place.
		if (totalCaloric!=0)
		{
			mTotalCalorieText.setText(String.format("%.1f", totalCaloric));
		}
		// Below 1000 the distance is shown as is with the mileage_result unit; otherwise in
		// thousands with the km unit, so 1534 shows "1.5".
		if (totalDistance < 1000) {
			combineString(String.format("%.1f", totalDistance),
					getSherlockActivity().getResources().getString(
							R.string.mileage_result),
					TextColorHeavy, TextColorLight, mSportMileage);

		} else {
			combineString(String.format("%.1f", totalDistance / 1000.0),
					getSherlockActivity().getResources().getString(
							R.string.mileage_result_km), TextColorHeavy,
					TextColorLight, mSportMileage);
		}
		combineString(totalStep + "", getSherlockActivity().getResources()
				.getString(R.string.foot_num), TextColorHeavy, TextColorLight,
				mSportFoot);

	}

	/**
	 * 更新圆形进度
	 */
	private void updateCircleProgress() {
		// Delivered after 100 ms; the handler uses this total both to animate the circle and to
		// pick a food.
		Message msg = Message.obtain();
		msg.what = SportReviewContentFragment.UPDATE_PROGRESS;
		msg.obj = totalCaloric;
		mHandler.sendMessageDelayed(msg, 100);

	}

	/**
	 * 更新Chart
	 */

	private void updateChart() {

		// With no activity at all, a single zero value is sent instead of the 24 hourly entries.
		if (totalCaloric == 0 && totalDistance == 0 && totalStep == 0) {
			Message msg = Message.obtain();
			msg.what = SportReviewContentFragment.UPDATE_CHART;
			float[] noCalorics = { 0 };
			msg.obj = getSportChartData(noCalorics);
			mHandler.sendMessage(msg);
		} else {
			Message msg = Message.obtain();
			msg.what = SportReviewContentFragment.UPDATE_CHART;
			msg.obj = getSportChartData(calorics);
			mHandler.sendMessage(msg);
		}

	}

	private void updateSportTimeLineList() {
		// 设置ListView的高度
		setListViewHeightBasedOnChildren(mSportTimeLineViews);
	}

	/**
	 * Groups consecutive rows with the same sportMode into one entry, skipping runs of mode 0;
	 * each entry sums step and caloric and spans the first to last row's time. The cursor is
	 * closed at the end.
	 */
	private synchronized void calculateSportTimeLineData(Cursor cursor) {

		if (cursor != null) {

			sportTimeLineList.clear();
			final int typeColum = cursor.getColumnIndex("sportMode");
			final int timeColum = cursor.getColumnIndex("time");
			final int stepColum = cursor.getColumnIndex("step");
			final int caloricColum = cursor.getColumnIndex("caloric");
			int Duration = 0;// 动作持续时间
			boolean isHasNext = false;
			int lastType = 0;
			if (cursor.moveToFirst()) {
				lastType = cursor.getInt(typeColum);
				isHasNext = true;
				while (isHasNext) {
					// Counts the run length in Duration and leaves the cursor on the next run's
					// first row, or past the end with isHasNext false; for modes 0,0,1,1,1,2,0 the
					// first run of two is skipped, then rows 2 to 4 give Duration 3 with the
					// cursor on row 5.
					do {
						Duration++;
					} while ((isHasNext = cursor.moveToNext())
							&& lastType == cursor.getInt(typeColum));
					if (lastType == 0) {
						if (!isHasNext)
							break;
						lastType = cursor.getInt(typeColum);
						Duration = 0;
						continue;
					}
					SportTimeLineInfo sportInfo = new SportTimeLineInfo();
					// Steps back to the run's first row, whose values start the sums.
					cursor.move(-Duration);
					String startTime = cursor.getString(timeColum);
					String endTime;
					endTime = startTime;
					int totalStep = cursor.getInt(stepColum);
					float totalCaloric = cursor.getFloat(caloricColum);
					// The first row is already counted; the loop condition moves the cursor before
					// testing Duration, so for rows 2 to 4 it adds rows 3 and 4 and stops on row
					// 5, where the next run begins.
					Duration--;
					while (cursor.moveToNext() && Duration > 0) {
						Duration--;
						totalStep += cursor.getInt(stepColum);
						totalCaloric += cursor.getFloat(caloricColum);
						endTime = cursor.getString(timeColum);
					}
					sportInfo.setCaloric(totalCaloric);
					sportInfo.setStep(totalStep);
					sportInfo.setSportMode(lastType);
					// 去掉8s
					startTime = TimeUtils.getLastTimeSec(startTime, 8);

					// Uses the text after the first space in each time, so times must contain a
					// space; the entry reads start part, a dash, end part.
					sportInfo.setDurationTime(startTime.split(" ")[1] + "-"
							+ endTime.split(" ")[1]);
					sportTimeLineList.add(sportInfo);

					if (isHasNext) {
						lastType = cursor.getInt(typeColum);
						Duration = 0;
					}
				}
			}
			mSportTimeLineAdapter.notifyDataSetChanged();
			cursor.close();
			// Reversed after all runs are built, so the last run in cursor order comes first.
			Collections.reverse(sportTimeLineList);
		}
	}

	public void calculateSportData() {
		calculateSportDataByTime(currentTime);
	}

	/**
	 * Slides a window over three consecutive times; when the middle one is more than 12 seconds
	 * from both neighbours, its time is passed to updateSportsTable. For rows t0 to t3, t2 checks
	 * (t0, t1, t2) and t3 checks (t1, t2, t3).
	 */
	private void filterActivieDatas(String date) {
		SqliteHelper sqliteHelper = SqliteHelper.peekInstance();
		Cursor cursor = sqliteHelper.querySportsTable(2, date);
		String timeX1 = null;
		String timeX2 = null;
		String timeX3 = null;
		int count = 0;
		if (cursor != null)
			while (cursor.moveToNext()) {
				switch (count % 3) {
				case 0:
					timeX1 = cursor.getString(cursor.getColumnIndex("time"));
					break;
				case 1:
					timeX2 = cursor.getString(cursor.getColumnIndex("time"));
					break;
				case 2:
					timeX3 = cursor.getString(cursor.getColumnIndex("time"));
					break;
				default:
					break;
				}
				// count stops at 2 after the third row, so each later row fills timeX3 and is
				// checked against the shifted pair.
				if (count == 2) {
					if (TimeUtils.getTimeOffsetSecond(timeX1, timeX2) > 12
							&& TimeUtils.getTimeOffsetSecond(timeX2, timeX3) > 12) {
						sqliteHelper.updateSportsTable(timeX2);
					}
					timeX1 = timeX2;
					timeX2 = timeX3;
				} else {
					count++;
				}

			}
		cursor.close();
	}

	private void calculateSportDataByTime(String date) {
		SqliteHelper sqliteHelper = SqliteHelper.peekInstance();

		// Reset so repeated refreshes do not add onto the previous totals.
		totalCaloric = 0;
		totalDistance = 0;
		totalStep = 0;
		Cursor cursor = sqliteHelper.querySportsTable(2, date);
		if (cursor != null) {

			while (cursor.moveToNext()) {
				totalCaloric += cursor.getFloat(cursor.getColumnIndex("caloric"));
				totalDistance += cursor.getFloat(cursor.getColumnIndex("distance"));
				totalStep += cursor.getInt(cursor.getColumnIndex("step"));
			}
			// The cursor is past its end here; calculateSportTimeLineData rewinds it with
			// moveToFirst and closes it.
			calculateSportTimeLineData(cursor);
		}

	}

	/**
	 * Runs one range query per hour and stores each hour's caloric sum in calorics.
	 */
	private void calculateSportCaloricByTime() {
		SqliteHelper sqliteHelper = SqliteHelper.peekInstance();

		int i = 0;
		float hourCaloric;
		StringBuilder time1 = new StringBuilder();
		StringBuilder time2 = new StringBuilder();
		while (i < 24) {
			i++;

			hourCaloric = 0;
			// For i = 1 the range is currentTime plus " 00" to " 01"; for i = 24 it is " 23" to "
			// 24".
			time1.append(currentTime + " " + String.format("%02d", (i - 1)));
			time2.append(currentTime + " " + String.format("%02d", (i)));

			Cursor cursor = sqliteHelper.querySportsTableRegion(2,
					time1.toString(), time2.toString());
			if (cursor != null) {
				while (cursor.moveToNext()) {
					hourCaloric += cursor
							.getFloat(cursor.getColumnIndex("caloric"));

				}
				cursor.close();

			}
			calorics[i - 1] = hourCaloric;
			// Cleared so the next hour's bounds are not appended to this hour's.
			time1.delete(0, time1.length());
			time2.delete(0, time2.length());
		}

	}

	/**
	 * Produces text like [{"name":"sportCalroic","color":"#1f7e92","value":[...]}] for the chart
	 * page, or null on JSONException.
	 */
	private String getSportChartData(float calorics[]) {

		try {

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("name", "sportCalroic");
			jsonObject.put("color", "#1f7e92");
			JSONArray jadata = new JSONArray();
			for (int i = 0; i < calorics.length; i++) {
				jadata.put(calorics[i]);
			}

			jsonObject.put("value", jadata);
			JSONArray jsonArray = new JSONArray();
			jsonArray.put(jsonObject);

			return jsonArray.toString();

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;

	}

	private void setCurrentTime(String time) {
		currentTime = time;
	}

	/**
	 * Only the value part is enlarged 1.5 times, coloured with textColor and made bold; the unit
	 * keeps the TextView's own style.
	 */
	private void combineString(String value, String unit, int textColor,
			int textColor2, TextView textView) {
		SpannableStringBuilder style = new SpannableStringBuilder(value + unit);

		style.setSpan(new RelativeSizeSpan(1.5f), 0, value.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		style.setSpan(new ForegroundColorSpan(textColor), 0, value.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0,
				value.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		textView.setText(style);
	}

	/**
	 * Mirror of combineString: the value after the label gets 1.2 times size, textColor2 and bold,
	 * and the label stays plain.
	 */
	private void combineStringOpposite(String label, String value, int textColor,
			int textColor2, TextView textView) {
		SpannableStringBuilder style = new SpannableStringBuilder(label + value);

		style.setSpan(new RelativeSizeSpan(1.2f), label.length(), label.length()
				+ value.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		style.setSpan(new ForegroundColorSpan(textColor2), label.length(),
				label.length() + value.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
				label.length(), label.length() + value.length(),
				Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		textView.setText(style);
	}

	/**
	 * 更新ProgressBar 设置最大，当前值
	 */
	private class UpdateBarProgress extends
			AsyncTask<Float, Integer, Void> {

		@Override
		protected Void doInBackground(Float... curCalories) {
			double desCount = 0;// 当前值
			// Maps calories against the goal onto 0 to 360 steps published about one per
			// millisecond; goal 500 and 250 calories give 180 steps, while 600 is capped at the
			// goal and gives 360.
			desCount = curCalories[0] % goalCaloric;
			if (curCalories[0] >= goalCaloric)
				desCount = goalCaloric;
			double totalNum = 360.0 / goalCaloric * desCount;

			for (int i = 0; i <= totalNum; i++) {
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
				publishProgress(i);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Runs on the UI thread, so the view may be touched here.
			mTasksCompletedView.setProgress(progress[0]);
		}

	}

	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case UPDATE_PROGRESS:
				UpdateBarProgress uBarProgress = new UpdateBarProgress();
				// 转动指针
				uBarProgress.execute((Float) msg.obj);
				// 更新食品
				updateConsume((Float) msg.obj);
				break;
			case UPDATE_CHART:
				// The JSON text contains only double quotes, so it fits inside the single-quoted
				// JavaScript string argument.
				mSportTodayChart.loadUrl("javascript:setContactInfo('" + msg.obj
						+ "')");
				break;
			case UPDATE_HIDE_DIALOG:
				hidePDialog();
				break;
			case UPDATE_VIEWS:
				// Shows the spinner, runs the database work on this thread, then starts the
				// worker.
				showPDialog();
				updateData();
				updateViews();
				break;
			case UPDATE_LISTVIEWS_HEIGHT:
				// Height is the sum of row heights plus one divider per gap: three rows of 100 px
				// with a 2 px divider give 304.
				ViewGroup.LayoutParams params = mSportTimeLineViews
						.getLayoutParams();
				// 设置高度
				params.height = msg.arg1
						+ (mSportTimeLineViews.getDividerHeight() * (mSportTimeLineViews
								.getAdapter().getCount() - 1));
				mSportTimeLineViews.setLayoutParams(params);
				// The spinner is hidden when the height is applied, or by UPDATE_HIDE_DIALOG when
				// the list is empty.
				hidePDialog();
				break;

			default:
				break;
			}

		}
	}

	@Override
	public void OnPushNotification() {

	}

	@Override
	public void OnDatasTransfered() {

		// Waits 500 ms before the refresh.
		mHandler.sendEmptyMessageDelayed(UPDATE_VIEWS, 500);

	}

	private void showPDialog() {
		// getSherlockActivity returns null once the fragment is detached, so both spinner methods
		// check it.
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgress(10000);
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
					true);
		}
	}

	private void hidePDialog() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(
					false);
		}
	}

	/**
	 * Builds a dialog that cannot be cancelled; the first back-key press is consumed by returning
	 * true, so it does not close the dialog.
	 */
	private void initProgressDialog() {
		mDataLoadDialog = new ProgressDialog(getSherlockActivity());
		mDataLoadDialog.setIndeterminate(true);
		mDataLoadDialog.setCancelable(false);
		mDataLoadDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialogInterface, int keyCode,
					KeyEvent keyEvent) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& keyEvent.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
	}

}
