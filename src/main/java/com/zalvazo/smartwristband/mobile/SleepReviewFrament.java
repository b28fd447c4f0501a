/*
 * Shows a pager of daily sleep reviews for today and the nine days before it, and builds an
 * options menu with share, tips and jump-to-today actions. When the user shares, the selected
 * day's hourly sleep slots are read from the database one hour at a time and trimmed or widened
 * into one continuous run, possibly crossing into the previous or next day. Light and deep sleep
 * counts from the run's first time through its last hour are totalled, turned into hours and
 * minutes, and posted through a one-key share dialog. The tip icon's "new" state is read from the
 * application on attach and on push notifications.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.smartwristband.mobile.SleepReviewContentFragment.SleepTimeSlot;
import com.zalvazo.smartwristband.mobile.adapter.SleepReviewFragmentAdapter;
import com.zalvazo.smartwristband.mobile.common.OnDatasTransferListenner;
import com.zalvazo.smartwristband.mobile.common.TimeUtils;
import com.zalvazo.smartwristband.mobile.common.TitleTimePackage;
import com.zalvazo.smartwristband.mobile.data.mode.TipSuggestInfo;
import com.zalvazo.smartwristband.mobile.data.mode.TipsInfo;
import com.zalvazo.smartwristband.mobile.view.PageIndicator;
import com.zalvazo.smartwristband.mobile.view.TitlePageIndicator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered with the host activity as a data-transfer listener from attach until destroy; only
 * push notifications trigger any work.
 */
public class SleepReviewFrament extends OriginalFragment implements
		ViewPager.OnPageChangeListener, OnDatasTransferListenner {

	private final static String TimeFormatBase = "yyyy-MM-dd";
	private final static String TimeFormatDisplay = "E, MM月 dd";
	/**
	 * Keyed by days back from today (0 = today); insertion order is kept, and getSleepTimeSlot
	 * reads it through the reversed pager position.
	 */
	private Map<Integer, TitleTimePackage> mTimeTitles = new LinkedHashMap<Integer, TitleTimePackage>();
	private View rootView;

	private PageIndicator mIndicator;
	private ViewPager mPager;
	private SleepReviewFragmentAdapter mAdapter;
	/**
	 * Minimum count of an hourly sleep slot for that hour to be treated as
	 * sleep.
	 * */
	private static final int SLEEP_TIME_BASE = 8;

	/**
	 * Static, so every instance shares one flag; onPrepareOptionsMenu reads it to pick the tip
	 * icon.
	 */
	private static boolean mIsNewTipArravied = false;
	private TipsInfo mTipsInfo = null;
	private Drawable mNavTipIcon, mNavTipIconNew;

	private static final int MENU_SHARE = 2;
	private static final int MENU_IDEA = 3;
	private static final int MENU_TIME = 4;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Assigned first because initTimeTitles and checkTipInfo both read resources and the
		// application through hostActivity.
		hostActivity = (MainActivity) activity;
		// Adapter and titles are built here, before onCreateView attaches the adapter to the
		// pager.
		mAdapter = new SleepReviewFragmentAdapter(getChildFragmentManager());
		initTimeTitles();
		mAdapter.setTitles(mTimeTitles);
		checkTipInfo();
		hostActivity.addOnDatasTransferListener(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.sport_review_layout, null);
		mPager = (ViewPager) rootView.findViewById(R.id.ViewPager);
		mPager.setAdapter(mAdapter);
		mIndicator = (TitlePageIndicator) rootView
				.findViewById(R.id.TitleIndicator);
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(this);
		// Starts on the last page, which maps to key 0 (today).
		mIndicator.setCurrentItem(mAdapter.getCount() - 1);
		mNavTipIcon = getResources().getDrawable(R.drawable.selector_menu_idea);
		mNavTipIconNew = getResources().getDrawable(R.drawable.ic_idea_new);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		// full-screen touch mode
		hostActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		hostActivity.removeOnDatasTransferListener(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(Menu.NONE, MENU_SHARE, Menu.NONE, "share")
				.setIcon(R.drawable.share_selector)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_IDEA, Menu.NONE, "tips")
				.setIcon(R.drawable.selector_menu_idea)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		menu.add(Menu.NONE, MENU_TIME, Menu.NONE, "today")
		.setIcon(R.drawable.selector_menu_time)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (mIsNewTipArravied){
			menu.findItem(MENU_IDEA).setIcon(mNavTipIconNew);
		}
		else{
			menu.findItem(MENU_IDEA).setIcon(mNavTipIcon);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			hostActivity.toggle();
			break;
		case MENU_SHARE:
			getSleepTimeSlot();
			break;
		case MENU_IDEA:
			goTipFragment();
			break;
		case MENU_TIME:{
			// Jumps back to the last page, the one showing today.
			mIndicator.setCurrentItem(mAdapter.getCount() - 1);
			
		}
		break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// The first page gets full-screen touch mode and every other page gets margin mode.
		switch (position) {
		case 0:
			// full-screen touch mode
			hostActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
			break;
		default:
			// margin touch mode
			hostActivity.getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
			break;
		}

	}

	@Override
	public void OnDatasTransfered() {

	}

	@Override
	public void OnPushNotification() {
		checkTipInfo();
	}

	private void checkTipInfo() {
		AppApplication app = (AppApplication) hostActivity.getApplication();
		mIsNewTipArravied = app.isPushSleepTipsNew();
		// Forces onPrepareOptionsMenu to run again so the tip icon follows the new flag.
		hostActivity.invalidateOptionsMenu();
	}

	private void goTipFragment() {
		AppApplication app = (AppApplication) hostActivity.getApplication();
		// Clears both the shared static flag and the application's flag before opening the tips
		// screen.
		mIsNewTipArravied = false;
		app.setPushSleepTipsNew(mIsNewTipArravied);

		TipsFragment tipFragment = new TipsFragment();

		// Tips are built once from string resources and then reused for later openings.
		if (mTipsInfo == null) {
			mTipsInfo = new TipsInfo();
			mTipsInfo.setTips(new String[] { hostActivity.getResources()
					.getString(R.string.sport_hit) });
			TipSuggestInfo tipSuggest = new TipSuggestInfo();
			tipSuggest.setContent(new String[] { hostActivity.getResources()
					.getString(R.string.suggest_content) });
			tipSuggest.setPageCount(1);
			tipSuggest.setNextPage("");
			tipSuggest.setPrevPage("");
			mTipsInfo.setAdvise(tipSuggest);
		}
		Bundle bundle = new Bundle();
		bundle.putInt("TipType", 3);
		bundle.putSerializable("TipObject", mTipsInfo);
		tipFragment.setArguments(bundle);

		hostActivity.switchHomeAsUpFragment(tipFragment, true);

	}

	/**
	 * Fills keys 0 to 9: key 0 is labelled today, key 1 the day before, and keys 2 to 9 show the
	 * date in the display format; every entry keeps the base-format date for queries.
	 */
	private void initTimeTitles() {
		mTimeTitles.clear();

		mTimeTitles.put(
				0,
				new TitleTimePackage(TimeUtils.getLastDays(0, TimeFormatBase),
						hostActivity.getResources().getString(R.string.today)));
		mTimeTitles
				.put(1,
						new TitleTimePackage(TimeUtils.getLastDays(1,
								TimeFormatBase), hostActivity.getResources()
								.getString(R.string.lastday)));

		for (int i = 2; i < 10; i++) {
			mTimeTitles.put(i, new TitleTimePackage(TimeUtils.getLastDays(i,
					TimeFormatBase), TimeUtils.getLastDays(i, TimeFormatDisplay)));
		}

	}

	/**
	 * Filled by getSleepTimeSlot in hour order and read by calculateSleepDataByTime for its first
	 * sleep time and last hour.
	 */
	private List<SleepTimeSlot> mSleepTimeSlot = new ArrayList<SleepTimeSlot>();

	@SuppressWarnings("unused")
	private void getSleepTimeSlot() {
		SqliteHelper dbHelper = SqliteHelper.peekInstance();
		mSleepTimeSlot.clear();
		StringBuilder queryTimeString = new StringBuilder();
		TitleTimePackage currentData = null, lastdayData = null, nextdayData = null;
		String currentDay = null, lastDay = null, nextDay = null;

		// Pager pages run oldest to newest, so the key is reversed; with a count of 10, page 9
		// maps to key 0 and page 7 to key 2.
		int currentPosition = mAdapter.getCount() - mPager.getCurrentItem() - 1;
		currentData = mTimeTitles.get(currentPosition);
		currentDay = currentData.getTime();
		// lastDay is the key one higher (the day before) and nextDay the key one lower (the day
		// after); each is null at the ends of the range.
		if (currentPosition + 1 >= mAdapter.getCount()) {
			lastDay = null;
		} else {
			lastdayData = mTimeTitles.get(currentPosition + 1);
			lastDay = lastdayData.getTime();
		}

		if (currentPosition - 1 < 0) {

			nextDay = null;
		} else {
			nextdayData = mTimeTitles.get(currentPosition - 1);
			nextDay = nextdayData.getTime();
		}

		SleepTimeSlot sleepSlot = null;
		// Queries each hour as "yyyy-MM-dd HH"; hours above SLEEP_TIME_BASE are kept with their
		// hour as index.
		for (int index = 0; index < 24; index++) {
			queryTimeString.append(currentDay + " "
					+ String.format("%02d", index));
			sleepSlot = dbHelper.querySleepTableSleepSlot(
					2, queryTimeString.toString());

			if (sleepSlot != null) {
				if (sleepSlot.getCounts() > SLEEP_TIME_BASE) {
					sleepSlot.setIndex(index);
					mSleepTimeSlot.add(sleepSlot);
				} else {

					// A low hour with rows is kept only if the last entry is hour index - 1 and was
					// above the base, for example hour 5 after hours 2 to 4; once a run was found, the
					// scan then stops.
					if (index > 0 && mSleepTimeSlot.size() > 0) {
						SleepTimeSlot tempSlot = mSleepTimeSlot.get(mSleepTimeSlot.size() - 1);
						if (tempSlot.getIndex() == index - 1) {
							if (tempSlot.getCounts() > SLEEP_TIME_BASE && sleepSlot.getCounts() > 0) {
								sleepSlot.setIndex(index);
								mSleepTimeSlot.add(sleepSlot);
							}
						}

						break;
					}

				}
			}

			// The builder is reused for every query, so it must be emptied before the next hour is
			// appended.
			queryTimeString.delete(0, queryTimeString.length());
		}

		if (mSleepTimeSlot.size() > 0) { // 过了晚上八点，需要从隔天的前几个小时开始查看。
			if (nextDay != null) {
				// If the run ends at hour 23 above the base and the next day's hour 00 is also
				// above the base, entries are removed from the end backward until one at or below
				// the base has been removed.
				if (mSleepTimeSlot.get(mSleepTimeSlot.size() - 1).getIndex() == 23) {
					if (mSleepTimeSlot.get(mSleepTimeSlot.size() - 1)
							.getCounts() > SLEEP_TIME_BASE) {
						queryTimeString.append(nextDay + " "
								+ String.format("%02d", 0));
						sleepSlot = dbHelper.querySleepTableSleepSlot(
								2,
								queryTimeString.toString());
						if (sleepSlot != null
								&& sleepSlot.getCounts() > SLEEP_TIME_BASE) {
							for (int index = mSleepTimeSlot.size() - 1; index >= 0; index--) {
								if (mSleepTimeSlot.get(index).getCounts() <= SLEEP_TIME_BASE) {
									mSleepTimeSlot.remove(index);
									break;
								} else {
									mSleepTimeSlot.remove(index);
								}
							}

						}

						queryTimeString.delete(0, queryTimeString.length());
					}
				}

			}

			if (mSleepTimeSlot.size() > 0) {
				// A run starting after midnight gets the hour before it prepended when that hour
				// has any nonzero count, for example hour 1 before a run starting at hour 2.
				if (mSleepTimeSlot.get(0).getIndex() > 0) {
					queryTimeString.append(currentDay
							+ " "
							+ String.format("%02d", mSleepTimeSlot.get(0)
									.getIndex() - 1));
					sleepSlot = dbHelper.querySleepTableSleepSlot(
							2, queryTimeString.toString());
					if (sleepSlot != null && sleepSlot.getCounts() > 0) {
						sleepSlot.setIndex(mSleepTimeSlot.get(0).getIndex() - 1);
						mSleepTimeSlot.add(0, sleepSlot);
					}
					queryTimeString.delete(0, queryTimeString.length());
				} else { // 12点以前
					if (lastDay != null) {
						queryTimeString.delete(0, queryTimeString.length());
						// A run starting at hour 00 walks the previous day from hour 23 down to 1,
						// prepending each hour above the base and stopping at an hour without
						// rows.
						for (int index = 23; index > 0; index--) {
							queryTimeString.append(lastDay + " "
									+ String.format("%02d", index));
							sleepSlot = dbHelper.querySleepTableSleepSlot(
									2,
									queryTimeString.toString());
							if (sleepSlot == null || sleepSlot.getCounts() == 0) {
								break;
							}
							if (sleepSlot.getCounts() > SLEEP_TIME_BASE) {
								sleepSlot.setIndex(index);
								mSleepTimeSlot.add(0, sleepSlot);
							} else if (sleepSlot.getCounts() > 0) {
								sleepSlot.setIndex(index);
								mSleepTimeSlot.add(0, sleepSlot);
								Cursor mycursor = dbHelper.querySleepsTable(
										2,
										65535,
										sleepSlot.getTime());
								if (mycursor.moveToNext()) {
									sleepSlot.setSleeepTime(mycursor
											.getString(mycursor
													.getColumnIndex("time")));
								}
								mycursor.close();
								break;
							}

							queryTimeString.delete(0, queryTimeString.length());
						}

					}

				}
			}
		}

		// recount sleep time from the selected slots
		calculateSleepDataByTime();
	}

	/**
	 * Sums counts of kinds 1 and 2 from the first slot's sleep time to the end of the last slot's
	 * hour, then shares the total, or shows a toast when the list is empty or the total is zero.
	 */
	private void calculateSleepDataByTime() {
		long lightSleepTime = 0; // min
		long deepSleepTime = 0; // min

		SqliteHelper dbHelper = SqliteHelper.peekInstance();
		if (mSleepTimeSlot.size() > 0) {

			lightSleepTime = (long) dbHelper.queryTotalCountFromSleepTable(
					2, 1,
					mSleepTimeSlot.get(0).getSleepTime(), mSleepTimeSlot
							.get(mSleepTimeSlot.size() - 1).getTime() + ":59:59");
			deepSleepTime = (long) dbHelper.queryTotalCountFromSleepTable(
					2, 2,
					mSleepTimeSlot.get(0).getSleepTime(), mSleepTimeSlot
							.get(mSleepTimeSlot.size() - 1).getTime() + ":59:59");
			// Each counted row is taken as five minutes, giving the minute values noted on the
			// declarations.
			lightSleepTime *= 5;
			deepSleepTime *= 5;
		}

		// total minutes split into hours (deepSleepTime) and minutes (lightSleepTime)
		lightSleepTime = lightSleepTime + deepSleepTime;
		// Example: 30 light and 20 deep counts give 150 + 100 = 250 minutes, which becomes 4 here
		// and 10 in the next step.
		deepSleepTime = lightSleepTime / 60;
		lightSleepTime = lightSleepTime % 60;
		// Zero only when the total is zero, because the hours and minutes parts are both
		// non-negative.
		if (lightSleepTime + deepSleepTime == 0) {
			Toast.makeText(hostActivity, R.string.sleep_share_no_sport,
					Toast.LENGTH_SHORT).show();
		} else {
			// The share text is the selected day's display title, the share tip string, then
			// hours, "h", minutes and a closing apostrophe.
			showShare(true, null, mTimeTitles.get(
					mAdapter.getCount() - mPager.getCurrentItem() - 1)
					.getTimeDisplay()
					+ hostActivity.getResources().getString(R.string.sleep_share_tip)
					+ deepSleepTime
					+ "h" + lightSleepTime + "'" + "http://wristband.example");
		}

	}
	
	/**
	 * silent is passed straight to the share dialog; a null platform leaves the platform unset, so
	 * the dialog opens without choosing one.
	 */
	private void showShare(boolean silent, String platform, String share_content) {
		final OnekeyShare oks = new OnekeyShare();

		// 分享时Notification的图标和文字
		oks.setNotification(R.drawable.notification_logo, hostActivity.getResources()
				.getString(R.string.app_name));
		oks.setTitle(hostActivity.getResources().getString(R.string.evenote_title));
		oks.setTitleUrl("http://wristband.example");
		oks.setText(share_content);
		oks.setUrl("http://www.sharesdk.cn");
		oks.setSite(hostActivity.getResources().getString(R.string.app_name));
		oks.setSiteUrl("http://wristband.example");
		oks.setVenueName("Vigor");
		oks.setVenueDescription(hostActivity.getResources().getString(R.string.evenote_title));
		// 是否直接分享
		oks.setSilent(silent);
		// 指定分享平台，和slient一起使用可以直接分享到指定的平台
		if (platform != null) {
			oks.setPlatform(platform);
		}

		oks.show(hostActivity);
	}

}
