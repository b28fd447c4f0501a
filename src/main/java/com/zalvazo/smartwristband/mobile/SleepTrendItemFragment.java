/*
 * Shows sleep trends for a list of recent days and for each day of the current month, as two
 * charts. onResume rebuilds both maps of day titles and starts a loading thread. For each day,
 * that thread reads hourly sleep slots through SqliteHelper, trims or extends them across
 * neighbouring days, and stores light and deep totals in that day's map entry. The thread then
 * posts a week message to MainHandler. The handler draws the week chart, posts the month message,
 * and finally draws the month chart and hides the progress indicator. The maps and mSleepTimeSlot
 * are shared with the loading thread, which holds the fragment's lock while it uses them.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.smartwristband.mobile.SleepReviewContentFragment.SleepTimeSlot;
import com.zalvazo.smartwristband.mobile.common.TimeUtils;
import com.zalvazo.smartwristband.mobile.common.TitleTimePackage;
import com.zalvazo.smartwristband.mobile.view.ChartViewTrend;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepTrendItemFragment extends SherlockFragment implements View.OnClickListener {

	private static final String TimeFormatDisplay = "MM.dd";
	private static final String TimeFormatBase = "yyyy-MM-dd";
	private static final String TimeCurrentMonth = "yyyy-MM";
	/**
	 * An hour whose slot count exceeds this threshold counts as sleep; an hour at or below it is
	 * kept only directly after such an hour.
	 */
	private static final int SLEEP_TIME_BASE = 8;

	/**
	 * Created in onAttach, on the main thread, so the messages sent from the loading thread are
	 * handled on that thread's looper.
	 */
	private MainHandler mHandler;

	private static final int UPDATE_WEEK_CHART = 1;
	private static final int UPDATE_MONTH_CHART = 2;
	private LinearLayout sleep_week;
	private LinearLayout sleep_month;
	private View view;
	/**
	 * Keys are the integers 0 to 6 and are read like array indexes, so every key in that range
	 * must exist before the loading thread or the charts run.
	 */
	private Map<Integer, TitleTimePackage> mTimeWeeks = new LinkedHashMap<Integer, TitleTimePackage>();
	/**
	 * Keys run from 0 to the number of days in the current month minus one.
	 */
	private Map<Integer, TitleTimePackage> mTimeMonths = new LinkedHashMap<Integer, TitleTimePackage>();
	/**
	 * Scratch list for a single day, cleared by getSleepTimeSlot and read by
	 * calculateSleepDataByTime right after, so only one day may be processed at a time.
	 */
	private List<SleepTimeSlot> mSleepTimeSlot = new ArrayList<SleepTimeSlot>();
	private float mGoalCaloric;
	private TextView sleepWeek;
	private TextView sleepMonth;
	private TextView sleepWeekText;
	private TextView sleepMonthText;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mHandler = new MainHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.sport_trend_item_layout, null);

		sleepWeekText = (TextView) view.findViewById(R.id.tv_sport_day);
		sleepMonthText = (TextView) view.findViewById(R.id.tv_sport_month);
		sleepWeek = (TextView) view.findViewById(R.id.sport_week);
		sleepMonth = (TextView) view.findViewById(R.id.sport_month);

		sleep_week = (LinearLayout) view.findViewById(R.id.linear_sport_week);
		sleep_month = (LinearLayout) view.findViewById(R.id.linear_sport_month);

		sleepWeekText.setOnClickListener(this);
		sleepMonthText.setOnClickListener(this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// an earlier loading thread may still read the maps: they are refilled once it is done
		synchronized (this) {
			initTimeTitles();
			initTimeMonthTitles();
		}
		sleepWeekText.setVisibility(View.GONE);
		sleepMonthText.setVisibility(View.GONE);
		// Runs after the maps are rebuilt, because the loading thread reads their keys and times.
		initDatas();
	}

	public void initsleepWeekChart() {

		ChartViewTrend chart = new ChartViewTrend(getActivity().getApplicationContext());

		int size = mTimeWeeks.size();
		float[] lightSleep = new float[size];
		float[] deepSleep = new float[size];
		String[] date = new String[size];

		// Reverses the order: with 7 entries, key 0 lands at position 6 and key 6 at position 0.
		for (int i = 0; i < size; i++) {
			lightSleep[size - i - 1] = mTimeWeeks.get(i).getTotalLightSleepTime();
			deepSleep[size - i - 1] = mTimeWeeks.get(i).getTotalDeepSleepTime();
			date[size - i - 1] = mTimeWeeks.get(i).getTimeDisplay();
		}

		chart.setData(lightSleep, deepSleep, date);

		sleep_week.removeAllViews();
		sleep_week.addView(chart);

		if (mTimeMonths.size() > 0 && mTimeMonths.size() > 0) {
			// The title spans the display text of the last key to that of key 0, matching the
			// chart's left-to-right order.
			String str = getString(R.string.week_trend) + "("
					+ mTimeWeeks.get(mTimeWeeks.size() - 1).getTimeDisplay() + " - " + mTimeWeeks.get(0).getTimeDisplay()
					+ ")";
			sleepWeek.setText(str);
		}

	}

	public void initsleepMonthChart() {

		ChartViewTrend chart = new ChartViewTrend(getActivity().getApplicationContext());
		Log.i("test", "  mTimeMonths.size() :  " + mTimeMonths.size());

		float[] lightSleep = new float[mTimeMonths.size()];
		float[] deepSleep = new float[mTimeMonths.size()];
		String[] date = new String[mTimeMonths.size()];

		for (int i = 0; i < mTimeMonths.size(); i++) {
			lightSleep[i] = mTimeMonths.get(i).getTotalLightSleepTime();
			deepSleep[i] = mTimeMonths.get(i).getTotalDeepSleepTime();
			// Month display values hold the zero-based day index, so adding 1 and padding gives
			// the label: index 0 becomes "01" and index 9 becomes "10".
			date[i] = String.format("%02d", Integer.parseInt(mTimeMonths.get(i).getTimeDisplay()) + 1);
		}

		chart.setData(lightSleep, deepSleep, date);

		sleep_month.removeAllViews();
		sleep_month.addView(chart);

		if (mTimeMonths.size() > 0) {
			String str = getString(R.string.month_trend) + "("
					+ mTimeMonths.get(0).getTime().substring(0, mTimeMonths.get(0).getTime().length() - 3) + ")";
			sleepMonth.setText(str);
		}
	}

	private void initDatas() {
		showPDialog();

		new Thread(new Runnable() {

			@Override
			public void run() {
				// one loading thread at a time: each fills mSleepTimeSlot and the maps' totals
				synchronized (SleepTrendItemFragment.this) {
					// Walks i from 6 down to 0, so key 6 - i runs from 0 to 6; the totals are
					// written back to that same key by calculateSleepDataByTime.
					for (int i = 6; i >= 0; i--) {
						String currentTime = mTimeWeeks.get(6 - i).getTime();
						String nextTime = null;
						// For the week, the neighbouring next day is the key one lower; key 0 has
						// none.
						if (i == mTimeWeeks.size() - 1) {
							nextTime = null;
						} else {
							nextTime = mTimeWeeks.get(6 - i - 1).getTime();
						}

						String preTime = null;
						// The previous day is the key one higher; key 6 has none.
						if ((6 - i) == 6) {
							preTime = null;
						} else {
							preTime = mTimeWeeks.get(6 - i + 1).getTime();
						}

						getSleepTimeSlot(1, i, currentTime, nextTime, preTime);
					}

					// For the month, the next day is key i + 1 and the previous day is key i - 1;
					// the last and first keys lack one of them.
					for (int i = 0; i < mTimeMonths.size(); i++) {
						String currentTime = mTimeMonths.get(i).getTime();
						String nextTime = null;
						if (i == mTimeMonths.size() - 1) {
							nextTime = null;
						} else {
							nextTime = mTimeMonths.get(i + 1).getTime();
						}
						String preTime = null;
						if (i == 0) {
							preTime = null;
						} else {
							preTime = mTimeMonths.get(i - 1).getTime();
						}

						getSleepTimeSlot(2, i, currentTime, nextTime, preTime);
					}

					// Only the week message is posted here; the month chart follows from the
					// handler once the week chart is drawn.
					updatesleepWeekChart(getSleepWeekData());
				}
			}
		}).start();
	}

	/**
	 * Builds two series: the first holds light totals and the second deep totals, each listing
	 * keys 6 down to 0.
	 */
	public String getSleepWeekData() {

		JSONArray jsonArray = new JSONArray();
		for (int i = 1; i >= 0; i--) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("name", "01");

				if (i == 0) {
					jsonObject.put("color", "#4f81bd");
				} else {
					jsonObject.put("color", "#bd4d4a");
				}

				JSONArray jadata = new JSONArray();
				for (int j = 0; j < 7; j++) {
					if (i == 1) {
						jadata.put(mTimeWeeks.get(6 - j).getTotalLightSleepTime());
					} else {
						jadata.put(mTimeWeeks.get(6 - j).getTotalDeepSleepTime());
					}
				}

				jsonObject.put("value", jadata);
				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray.toString();
	}

	/**
	 * Same two-series layout as the week data, but listing every month key in ascending order.
	 */
	public String getSleepMonthData() {
		JSONArray jsonArray = new JSONArray();
		for (int i = 1; i >= 0; i--) {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("name", "01");
				if (i == 0) {
					jsonObject.put("color", "#4f81bd");
				} else {
					jsonObject.put("color", "#bd4d4a");
				}
				JSONArray jadata = new JSONArray();
				for (int j = 0; j < mTimeMonths.size(); j++) {
					if (i == 1) {
						jadata.put(mTimeMonths.get(j).getTotalLightSleepTime());
					} else {
						jadata.put(mTimeMonths.get(j).getTotalDeepSleepTime());
					}
				}
				jsonObject.put("value", jadata);
				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray.toString();
	}

	
	@JavascriptInterface
	public String getWeekTitle() {

		// Spans the display text of key 6 down to key 0, like the week chart title.
		return "  (" + mTimeWeeks.get(mTimeWeeks.size() - 1).getTimeDisplay() + "-"
				+ mTimeWeeks.get(0).getTimeDisplay() + ")";
	}

	@JavascriptInterface
	public String getMonthTitle() {

		return "  (" + TimeUtils.getCurrentMonth(TimeCurrentMonth) + ")";

	}

	@JavascriptInterface
	public String getWeekLabels(int key) {

		return mTimeWeeks.get(mTimeWeeks.size() - key - 1).getTimeDisplay();
	}

	@JavascriptInterface
	public String getMonthLabels(int key) {

		// Labels only even indexes: key 0 gives "1", key 1 gives an empty string and key 2 gives
		// "3".
		return (key % 2 == 0 ? (key + 1) + "" : "");
	}

	@JavascriptInterface
	public int getMonthLabelsSize() {

		return mTimeMonths.size();
	}

	@JavascriptInterface
	public int getW(int key) {

		// Screen width in dp minus key; for example, 1080 px at density 3 gives 360, and key 20
		// gives 340.
		return px2dip(this.getSherlockActivity().getResources().getDisplayMetrics().widthPixels) - key;
	}

	@JavascriptInterface
	public int getH(int key) {

		int heightPixels = this.getSherlockActivity().getResources().getDisplayMetrics().heightPixels;

		// Returns the smaller of key and the screen height, both in pixels.
		return ((heightPixels > key) ? key : heightPixels);
	}

	public int px2dip(float pxValue) {
		final float scale = this.getSherlockActivity().getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest integer: 1080 / 3 = 360.0 gives 360.
		return (int) (pxValue / scale + 0.5f);
	}

	private void showPDialog() {
		// The fragment can be detached while loading, so the activity is checked first.
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgress(10000);
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	private void hidePDialog() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	private void updatesleepWeekChart(String json) {
		Message msg = Message.obtain();
		msg.what = UPDATE_WEEK_CHART;
		msg.obj = json;
		// A zero delay still queues the message, so chart code runs on the handler's thread and
		// not on the loading thread.
		mHandler.sendMessageDelayed(msg, 0);
	}

	private void updatesleepMonthChart(String json) {
		Message msg = Message.obtain();
		msg.what = UPDATE_MONTH_CHART;
		msg.obj = json;
		mHandler.sendMessageDelayed(msg, 0);
	}

	public int getDayNum() {
		Calendar calendar = Calendar.getInstance();
		// For example, 28 for February in a non-leap year and 31 for January.
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_sport_day:

			break;
		case R.id.tv_sport_month:

			break;
		}
	}

	private void initTimeTitles() {
		mTimeWeeks.clear();
		for (int i = 0; i < 7; i++) {
			// Each entry pairs a yyyy-MM-dd time with an MM.dd display text from
			// TimeUtils.getLastDays for offset i.
			mTimeWeeks.put(i, new TitleTimePackage(TimeUtils.getLastDays(i, TimeFormatBase), TimeUtils
					.getLastDays(i, TimeFormatDisplay)));
		}
	}

	private void initTimeMonthTitles() {
		mTimeMonths.clear();
		for (int i = 0; i < getDayNum(); i++) {
			// The display value is the bare index, which initsleepMonthChart parses back and adds
			// 1 to.
			mTimeMonths.put(i, new TitleTimePackage(TimeUtils.getDaysByDayOfMonth(i, TimeFormatBase), i + ""));
		}
	}

	// Collects the hourly sleep slots of one day, trimming or extending them across the
	// neighbouring days, then stores the resulting sleep totals for that day.
	private void getSleepTimeSlot(int type, int index, String currentTime, String nextDayTime, String preDayTime) {
		boolean isFind = false;
		SqliteHelper sqliteHelper = SqliteHelper.peekInstance();
		// Cleared first so that one day's slots never carry into the next day.
		mSleepTimeSlot.clear();
		StringBuilder builder = new StringBuilder();
		SleepTimeSlot sleepTimeSlot;
		for (int i = 0; i < 24; i++) {
			// The query key is the day's time followed by a two-digit hour, such as the day plus "
			// 07".
			builder.append(currentTime + " " + String.format("%02d", i));
			sleepTimeSlot = sqliteHelper.querySleepTableSleepSlot(2, builder.toString());
			if (sleepTimeSlot != null) {
				if (sleepTimeSlot.getCounts() > SLEEP_TIME_BASE) {
					sleepTimeSlot.setIndex(i);
					mSleepTimeSlot.add(sleepTimeSlot);
				} else {
					// A low hour is kept only right after an accepted hour above the threshold,
					// and only if its count is nonzero. Counts of 12 at 03 and 5 at 04 keep hour
					// 04, but 5 at 06 with nothing kept at 05 is dropped.
					if (i > 0) {
						if (mSleepTimeSlot.size() > 0) {
							SleepTimeSlot preSlot = mSleepTimeSlot.get(mSleepTimeSlot.size() - 1);

							isFind = (preSlot.getIndex() == (i - 1) && preSlot.getCounts() > SLEEP_TIME_BASE
									&& sleepTimeSlot.getCounts() > 0);
							if (isFind) {
								sleepTimeSlot.setIndex(i);
								mSleepTimeSlot.add(sleepTimeSlot);
							}
						}
					}
				}
			}
			builder.delete(0, builder.length());
		}

		if (mSleepTimeSlot.size() > 0) {
			if (nextDayTime != null) {
				// When sleep runs through hour 23 and hour 00 of the next day is also above the
				// threshold, the run belongs to the next day and is removed here.
				if (mSleepTimeSlot.get(mSleepTimeSlot.size() - 1).getIndex() == 23) {
					if (mSleepTimeSlot.get(mSleepTimeSlot.size() - 1).getCounts() > SLEEP_TIME_BASE) {
						builder.append(nextDayTime + " " + String.format("%02d", 0));
						sleepTimeSlot = sqliteHelper.querySleepTableSleepSlot(2,
								builder.toString());
						if (sleepTimeSlot != null && sleepTimeSlot.getCounts() > SLEEP_TIME_BASE) {
							// Walks back over consecutive hours ending at 23. For example, 21, 22
							// and 23 all above the threshold are all removed. A low-count hour is
							// removed too, but it stops the walk.
							for (int x = mSleepTimeSlot.size() - 1, hour = 23; x >= 0
									&& mSleepTimeSlot.get(x).getIndex() == hour; x--, hour--) {
								if (mSleepTimeSlot.get(x).getCounts() <= SLEEP_TIME_BASE) {
									mSleepTimeSlot.remove(x);
									break;
								}
								mSleepTimeSlot.remove(x);
							}
						}
					}
				}
				builder.delete(0, builder.length());
			}
		}
		if (mSleepTimeSlot.size() > 0) {
			// If the first slot starts after midnight, the hour before it is prepended when its
			// count is nonzero, and its sleep time is read from the first row of querySleepsTable.
			if (mSleepTimeSlot.get(0).getIndex() > 0) {
				builder.append(currentTime + " " + String.format("%02d", mSleepTimeSlot.get(0).getIndex() - 1));
				sleepTimeSlot = sqliteHelper.querySleepTableSleepSlot(2, builder.toString());
				if (sleepTimeSlot != null && sleepTimeSlot.getCounts() > 0) {
					sleepTimeSlot.setIndex(mSleepTimeSlot.get(0).getIndex() - 1);

					Cursor cursor = sqliteHelper.querySleepsTable(2,
							65535, sleepTimeSlot.getTime());
					if (cursor.moveToNext()) {
						sleepTimeSlot.setSleeepTime(cursor.getString(cursor.getColumnIndex("time")));
					}
					cursor.close();
					mSleepTimeSlot.add(0, sleepTimeSlot);
				}
				builder.delete(0, builder.length());
			} else {
				if (preDayTime != null) {
					builder.delete(0, builder.length());
					// If sleep starts at hour 0, the previous day is walked back from hour 23.
					// Hours above the threshold are prepended; the first low nonzero hour is
					// prepended with its sleep time and ends the walk, as does a missing or zero
					// hour.
					for (int i = 23; i > 0; i--) {
						builder.append(preDayTime + " " + String.format("%02d", i));
						sleepTimeSlot = sqliteHelper.querySleepTableSleepSlot(2,
								builder.toString());
						if (sleepTimeSlot != null && sleepTimeSlot.getCounts() != 0) {
							if (sleepTimeSlot.getCounts() > SLEEP_TIME_BASE) {
								sleepTimeSlot.setIndex(i);
								mSleepTimeSlot.add(0, sleepTimeSlot);

							} else {
								if (sleepTimeSlot.getCounts() > 0) {
									sleepTimeSlot.setIndex(i);
									mSleepTimeSlot.add(0, sleepTimeSlot);
									Cursor cursor = sqliteHelper.querySleepsTable(2,
											65535, sleepTimeSlot.getTime());
									if (cursor.moveToNext()) {
										sleepTimeSlot.setSleeepTime(cursor.getString(cursor.getColumnIndex("time")));
									}
									cursor.close();
									break;
								}
							}
						} else {
							break;
						}
						builder.delete(0, builder.length());
					}
				}
			}
		}

		calculateSleepDataByTime(type, index);

	}

	private void calculateSleepDataByTime(int type, int index) {
		SqliteHelper sqliteHelper = SqliteHelper.peekInstance();
		long deepTime = 0;
		long lightTime = 0;
		if (mSleepTimeSlot.size() > 0) {
			String strTimeStart = mSleepTimeSlot.get(0).getSleepTime();
			// The range spans whole hours, from the first slot's :00:00 to the last slot's :59:59.
			String strTimeEnd = mSleepTimeSlot.get(mSleepTimeSlot.size() - 1).getTime() + ":59:59";

			String startTime = mSleepTimeSlot.get(0).getTime() + ":00:00";
			// Each count is scaled by 5; for example, 24 matching rows give 120.
			lightTime = 5L * (long) sqliteHelper.queryTotalCountFromSleepTable(2,
					1, startTime, strTimeEnd);
			deepTime = 5L * (long) sqliteHelper.queryTotalCountFromSleepTable(2, 2,
					startTime, strTimeEnd);

		}

		// An empty slot list leaves both totals at 0, which overwrite the day's entry; week totals
		// go to key 6 - index to match the key initDatas read.
		if (type == 1) {
			mTimeWeeks.get(6 - index).setTotalDeepSleepTime(deepTime);
			mTimeWeeks.get(6 - index).setTotalLightSleepTime(lightTime);
		} else {
			mTimeMonths.get(index).setTotalDeepSleepTime(deepTime);
			mTimeMonths.get(index).setTotalLightSleepTime(lightTime);
		}
	}

	private class MainHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// the page may have been left while its data was read
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case UPDATE_WEEK_CHART:
				initsleepWeekChart();
				// Chains the month load after the week chart, so the month chart is drawn only
				// after the week chart.
				updatesleepMonthChart(getSleepMonthData());
				break;

			case UPDATE_MONTH_CHART:

				initsleepMonthChart();
				// The progress indicator is hidden only here, after both charts are drawn.
				hidePDialog();
				break;
			}
		}
	}

}
