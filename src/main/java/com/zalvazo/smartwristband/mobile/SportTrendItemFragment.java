/*
 * Draws two calorie trend charts from daily totals in the sports table: one over the last seven
 * days, and one with an entry per day up to the current month's length. It also builds the same
 * totals as JSON, coloured by the calorie goal. onResume reloads the goal, rebuilds both date maps
 * and then draws both charts. Every chart, title and JSON method reads those maps. MainHandler can
 * redraw a chart later, and the @JavascriptInterface methods give a web page titles and screen
 * sizes.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.StringUtils;
import com.zalvazo.smartwristband.mobile.common.TimeUtils;
import com.zalvazo.smartwristband.mobile.common.TitleTimePackage;
import com.zalvazo.smartwristband.mobile.view.ChartViewTrend;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SportTrendItemFragment extends SherlockFragment implements
		View.OnClickListener {
	/**
	 * TimeFormatBase dates are the keys passed to the database query; TimeFormatDisplay gives the
	 * week labels, and TimeCurrentMonth the month title returned to JavaScript.
	 */
	private static final String TimeFormatBase = "yyyy-MM-dd";
	private static final String TimeFormatDisplay = "MM.dd";
	private static final String TimeCurrentMonth = "yyyy-MM";
	private static final int UPDATE_WEEK_CHART = 1;
	private static final int UPDATE_MONTH_CHART = 2;
	private TextView sportWeekText;
	private TextView sportMonthText;
	private MainHandler mHandler;
	private View view;
	private float mGoalCaloric;
	private LinearLayout week_chart;
	private LinearLayout month_chart;
	private TextView sport_month;
	private TextView sport_week;
	/**
	 * Both maps are keyed 0, 1, 2 and so on, and are read with get(i) by key, not by position, so
	 * the keys must run contiguously from 0.
	 */
	private Map<Integer, TitleTimePackage> mTimeWeeks = new LinkedHashMap<Integer, TitleTimePackage>();
	private Map<Integer, TitleTimePackage> mTimeMonths = new LinkedHashMap<Integer, TitleTimePackage>();

	/**
	 * It is created in onAttach without a Looper argument, so it delivers on the main thread,
	 * where onAttach runs and chart views may be touched.
	 */
	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// the page may have been left while its data was read
			if (getActivity() == null)
				return;
			switch (msg.what) {
			case UPDATE_WEEK_CHART:
				initSportWeekChart1();
				break;
			case UPDATE_MONTH_CHART:
				initSportMonthChart1();
				// Only the month message ends the progress indicator; with the delays used below,
				// it is the later of the two.
				hidePDialog();
				break;
			}
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mHandler = new MainHandler();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.sport_trend_item_layout, null);
		sportWeekText = (TextView) view.findViewById(R.id.tv_sport_day);
		sportMonthText = (TextView) view.findViewById(R.id.tv_sport_month);
		sport_month = (TextView) view.findViewById(R.id.sport_month);
		sport_week = (TextView) view.findViewById(R.id.sport_week);
		week_chart = (LinearLayout) view.findViewById(R.id.linear_sport_week);
		month_chart = (LinearLayout) view.findViewById(R.id.linear_sport_month);

		sportWeekText.setOnClickListener(this);
		sportMonthText.setOnClickListener(this);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		String targetCal = AppConfig.getInstance(getSherlockActivity())
				.getConfig("application_goal_caloric");
		// A missing or empty goal counts as 0, so every positive total then gets the above-goal
		// colour; a non-numeric value makes parseFloat throw NumberFormatException.
		if (StringUtils.isEmpty(targetCal)) {
			mGoalCaloric = 0.0f;
		} else {
			mGoalCaloric = Float.parseFloat(targetCal);
		}
		// Both chart methods read the maps, so the maps are rebuilt before drawing; rebuilding on
		// each resume picks up a new day or month.
		initTimeTitles();
		initTimeMonthTitles();
		sportWeekText.setVisibility(View.GONE);
		sportMonthText.setVisibility(View.GONE);
		initSportMonthChart1();
		initSportWeekChart1();
	}

	/**
	 * A new chart replaces whatever the container held, so repeated calls never stack charts.
	 * Labels are the 1-based index in two digits (index 0 gives "01") and values are cast to int,
	 * so 123.7 is plotted as 123.
	 */
	public void initSportMonthChart1() {
		ChartViewTrend chart = new ChartViewTrend(getActivity()
				.getApplicationContext());
		String[] month_date = new String[mTimeMonths.size()];
		float[] month_index = new float[mTimeMonths.size()];
		for (int i = 0; i < mTimeMonths.size(); i++) {
			TitleTimePackage tt = mTimeMonths.get(i);
			month_date[i] = String.format("%02d", (i + 1));
			month_index[i] = (int) SqliteHelper.peekInstance()
					.queryTotalValuesFromTable(2, "sports",
							tt.getTime(), "caloric");
		}
		chart.setData(month_index, month_date);
		month_chart.removeAllViews();
		month_chart.addView(chart);
		// With yyyy-MM-dd dates, dropping the last three characters strips "-dd" and leaves the
		// year and month; the size check keeps get(0) from returning null.
		if (mTimeMonths.size() > 0) {
			sport_month.setText(getString(R.string.sport_month_trend) + "("
					+ mTimeMonths.get(0).getTime()
							.substring(0, mTimeMonths.get(0).getTime().length() - 3)
					+ ")");
		}
	}

	/**
	 * The arrays are filled from the back: with seven entries, key 0 lands in slot 6 and key 6 in
	 * slot 0, so the chart and the title both run from key 6's date to key 0's.
	 */
	public void initSportWeekChart1() {
		ChartViewTrend chart = new ChartViewTrend(getActivity()
				.getApplicationContext());
		String[] week_date = new String[mTimeWeeks.size()];
		float[] week_index = new float[mTimeWeeks.size()];
		for (int i = 0; i < mTimeWeeks.size(); i++) {
			TitleTimePackage tt = mTimeWeeks.get(i);
			week_date[mTimeWeeks.size() - i - 1] = tt.getTimeDisplay();
			week_index[mTimeWeeks.size() - i - 1] = SqliteHelper
					.peekInstance().queryTotalValuesFromTable(2,
							"sports", tt.getTime(), "caloric");

		}
		chart.setData(week_index, week_date);
		week_chart.removeAllViews();
		week_chart.addView(chart);
		if (mTimeMonths.size() > 0) {
			sport_week.setText(getString(R.string.sport_week_trend) + "("
					+ mTimeWeeks.get(mTimeWeeks.size() - 1).getTimeDisplay()
					+ " - " + mTimeWeeks.get(0).getTimeDisplay() + ")");
		}
	}

	/**
	 * Needs a non-empty week map, since get would otherwise return null and the call would throw.
	 */
	@JavascriptInterface
	public String getWeekTitle() {
		return ("  (" + mTimeWeeks.get(mTimeWeeks.size() - 1).getTimeDisplay() + "-"
				+ mTimeWeeks.get(0).getTimeDisplay() + ")");
	}

	@JavascriptInterface
	public String getMonthTitle() {
		return ("  (" + TimeUtils.getCurrentMonth(TimeCurrentMonth) + ")");
	}

	// screen width in dp, minus the given padding
	@JavascriptInterface
	public int getW(int paddingPixel) {
		// Example: a 1080-pixel-wide screen at density 3.0 is 360 dp, so getW(20) returns 340; the
		// padding is subtracted without conversion.
		DisplayMetrics dm = getSherlockActivity().getResources().getDisplayMetrics();

		return (px2dip(dm.widthPixels) - paddingPixel);
	}

	/**
	 * Returns the smaller of the pixel height and h, with no dp conversion: on a 1920-pixel
	 * screen, getH(800) gives 800 and getH(2400) gives 1920.
	 */
	@JavascriptInterface
	public int getH(int h) {
		DisplayMetrics dm = getSherlockActivity().getResources().getDisplayMetrics();

		int height = dm.heightPixels;
		if (height > h) {
			height = h;
		}
		return height;
	}

	/**
	 * Adding 0.5 before the int cast rounds positive input to the nearest dp: 1080 / 2.625 =
	 * 411.43, plus 0.5 gives 411.
	 */
	public int px2dip(float px) {
		float scale = getSherlockActivity().getResources().getDisplayMetrics().density;
		return (int) (px / scale + 0.5f);
	}

	private void showPDialog() {
		if (getSherlockActivity() != null) {
			getSherlockActivity().setSupportProgress(10000);
			getSherlockActivity()
					.setSupportProgressBarIndeterminateVisibility(true);
		}
	}

	private void hidePDialog() {
		if (getSherlockActivity() != null) {
			getSherlockActivity()
					.setSupportProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * The week redraw waits 500 ms and the month redraw 800 ms, so when both are posted together
	 * the week chart is redrawn first.
	 */
	private void updateSportWeekChart(String daydata) {
		Message msg = Message.obtain();
		msg.what = UPDATE_WEEK_CHART;
		msg.obj = daydata;
		mHandler.sendMessageDelayed(msg, 500);
	}

	private void updateSportMonthChart(String monthdata) {
		Message msg = Message.obtain();
		msg.what = UPDATE_MONTH_CHART;
		msg.obj = monthdata;
		mHandler.sendMessageDelayed(msg, 800);
	}

	/**
	 * Days in the current month by the device clock, e.g. 29 in a leap-year February; this sets
	 * how many entries initTimeMonthTitles makes.
	 */
	public int getDayNum() {
		return Calendar.getInstance().getActualMaximum(Calendar.DATE);
	}

	/**
	 * Walks keys 6 down to 0, in the week chart's order. All seven keys must exist: a missing one
	 * gives a null package and a NullPointerException, which the JSONException catch does not
	 * stop.
	 */
	public String getSportWeekData() {
		JSONArray jsonArray = new JSONArray();
		for (int i = 6; i >= 0; i--) {
			try {
				TitleTimePackage tt = mTimeWeeks.get(i);
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("name", tt.getTimeDisplay());

				float ac = SqliteHelper.peekInstance()
						.queryTotalValuesFromTable(2, "sports",
								tt.getTime(), "caloric");

				// One decimal in the default locale: 87.26 becomes "87.3", and some locales write
				// a comma instead.
				jsonObject.put("value", String.format("%.1f", ac));
				// Above the goal gets the first colour, exactly zero the second, and anything
				// else, including a total equal to the goal, the third.
				if (ac > mGoalCaloric) {
					jsonObject.put("color", "#AEE1F1");
				} else if (ac == 0) {
					jsonObject.put("color", "#666666");
				} else {
					jsonObject.put("color", "#FEB236");
				}

				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return jsonArray.toString();
	}

	/**
	 * Same shape as getSportWeekData, over every month key in order; only even keys are labelled,
	 * so names run 1, blank, 3, blank, 5.
	 */
	public String getData() {
		JSONArray jsonArray = new JSONArray();
		for (int i = 0; i < mTimeMonths.size(); i++) {
			try {
				TitleTimePackage tt = mTimeMonths.get(i);
				JSONObject jsonObject = new JSONObject();
				if (i % 2 == 0) {
					jsonObject.put("name", i + 1);
				} else {
					jsonObject.put("name", " ");
				}

				float ac = SqliteHelper.peekInstance()
						.queryTotalValuesFromTable(2, "sports",
								tt.getTime(), "caloric");

				jsonObject.put("value", String.format("%.1f", ac));
				if (ac > mGoalCaloric) {
					jsonObject.put("color", "#AEE1F1");
				} else if (ac == 0) {
					jsonObject.put("color", "#666666");
				} else {
					jsonObject.put("color", "#FEB236");
				}

				jsonArray.put(jsonObject);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray.toString();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		default:
			break;
		}
	}

	private void initTimeTitles() {
		mTimeWeeks.clear();
		for (int i = 0; i < 7; i++) {
			mTimeWeeks.put(new Integer(i), new TitleTimePackage(TimeUtils
					.getLastDays(i, TimeFormatBase), TimeUtils.getLastDays(i,
					TimeFormatDisplay)));
		}
	}

	private void initTimeMonthTitles() {
		// After a 31-day month, a 30-day month would otherwise keep a stale key 30 and chart 31
		// entries.
		mTimeMonths.clear();
		for (int i = 0; i < getDayNum(); i++) {
			mTimeMonths.put(new Integer(i), new TitleTimePackage(TimeUtils
					.getDaysByDayOfMonth(i, TimeFormatBase), i + ""));
		}
	}
}
