/*
 * Builds one day's sleep review from wristband records kept in SQLite. It picks the hours that
 * make up the night, splits the rows in that span into runs of one sleep mode, and fills a chart,
 * totals, a ring and a list of sleep periods. A reload starts as a delayed UPDATE_DATA message,
 * sent on resume or when MainActivity reports newly transferred data. MainHandler shows the action
 * bar spinner and starts a worker thread that fills mSleepTimeSlot, mSleepTimeLineList and
 * mSleepChartUnits, then posts UPDATE_VIEWS, which leads to UPDATE_CHART on the UI thread.
 * getSleepTimeSlot and showTable are both synchronized on the fragment, so a computation and a
 * chart pass do not overlap.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.smartwristband.mobile.adapter.SleepTimeLineAdapter;
import com.zalvazo.smartwristband.mobile.common.OnDatasTransferListenner;
import com.zalvazo.smartwristband.mobile.common.TimeUtils;
import com.zalvazo.smartwristband.mobile.data.mode.SleepTimeLineInfo;
import com.zalvazo.smartwristband.mobile.view.ChartView;
import com.zalvazo.smartwristband.mobile.view.TasksCompletedView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SleepReviewContentFragment extends SherlockFragment implements
		OnDatasTransferListenner {

	public static final boolean DEBUG = false;

	// 一小时内的睡眠记录数超过该值时，该小时视为睡眠时段
	private static final int SLEEP_TIME_BASE = 8;

	/**
	 * Message codes for MainHandler; UPDATE_LISTVIEWS_HEIGHT carries the summed item height in
	 * arg1.
	 */
	public static final int UPDATE_PROGRESS = 0;
	public static final int UPDATE_CHART = 1;
	public static final int UPDATE_DATA = 2;
	public static final int UPDATE_VIEWS = 3;
	public static final int UPDATE_LISTVIEWS_HEIGHT = 4;

	private ListView mSleepTimeLineViews;
	private TasksCompletedView mTasksCompletedView;
	private TextView mTotalSleepTimeView;
	private TextView mTotalLightTimeView;
	private TextView mTotalDeepTimeView;
	private LinearLayout sleep_table_linear;
	/**
	 * Read by calculateSleepDataByTime as start and stop times in pairs; the timeline adapter
	 * holds this same list, so refilling it changes what the ListView shows once
	 * notifyDataSetChanged is called.
	 */
	private List<String> mSleepTimes = new ArrayList<String>();
	/**
	 * Hour slots of the night in display order; slots from the previous day are put at the front
	 * with that day's hour as index, so indexes are not always increasing.
	 */
	private List<SleepTimeSlot> mSleepTimeSlot = new ArrayList<SleepTimeSlot>();
	/**
	 * One entry per database row in the night span, read by showTable.
	 */
	private List<SleepChartUnit> mSleepChartUnits = new ArrayList<SleepChartUnit>();
	private List<SleepTimeLineInfo> mSleepTimeLineList = new ArrayList<SleepTimeLineInfo>();
	private ChartView mChartView;
	/**
	 * Set once data has been transferred; from then on showTable leaves the chart where it is
	 * instead of attaching it again.
	 */
	private boolean mIsUpdate = false;

	/**
	 * Minutes, as summed by calculateSleepDataByTime; totalSleepTime is light plus deep.
	 */
	private long totalSleepTime;
	private long totalLightSleepTime;
	private long totalDeepSleepTime;

	/**
	 * Created in onAttach on the UI thread, so its messages are handled there.
	 */
	private MainHandler mHandler;
	private WebView mSleepTodayChart;

	private View rootView;

	private String currentTime;
	private String preDayTime;
	private String nextDayTime;
	// the hour from which this day's sleep runs on past midnight: it belongs to the next day's night
	private int mNightHour;

	/**
	 * Keeps the day string and its neighbours in fields; a null neighbour turns off the look into
	 * that day in getSleepTimeSlot and searchShortSleepTime.
	 */
	public static SleepReviewContentFragment newInstance(String currentTime,
			String minusOneDayTime, String plusOneDayTime) {
		SleepReviewContentFragment sleepReviewContentFragment = new SleepReviewContentFragment();
		sleepReviewContentFragment.setCurrentTime(currentTime);
		sleepReviewContentFragment.setPreDayTime(minusOneDayTime);
		sleepReviewContentFragment.setNextDayTime(plusOneDayTime);
		return sleepReviewContentFragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A Handler built with no looper binds to the calling thread's looper, the main one for
		// lifecycle callbacks; it must exist before onResume posts to it.
		mHandler = new MainHandler();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.sleep_review_content_layout, null);
		initViews();
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		((MainActivity) getSherlockActivity())
				.addOnDatasTransferListener(this);
		// Every resume reloads all data; while resumed, the listener lets OnDatasTransfered start
		// the same reload.
		mHandler.sendEmptyMessageDelayed(UPDATE_DATA, 600);
	}

	@Override
	public void onPause() {
		super.onPause();
		((MainActivity) getSherlockActivity())
				.removeOnDatasTransferListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {

		mTasksCompletedView = (TasksCompletedView) rootView
				.findViewById(R.id.tasksCompletedView);

		mTotalSleepTimeView = (TextView) rootView
				.findViewById(R.id.TotalSleepTime);

		mTotalLightTimeView = (TextView) rootView
				.findViewById(R.id.LightSleepTime);

		mTotalDeepTimeView = (TextView) rootView.findViewById(R.id.DeepSleepTime);

		sleep_table_linear = (LinearLayout) rootView
				.findViewById(R.id.sleep_table_linear);

		// Built in code and only added to sleep_table_linear in showTable.
		mChartView = new ChartView(getSherlockActivity()
				.getApplicationContext(), null);
		android.view.ViewGroup.LayoutParams mParams = sleep_table_linear
				.getLayoutParams();
		// 250 dp in pixels, e.g. density 2.0 gives 500 px; the params object is changed in place
		// and takes effect at the next layout pass.
		mParams.height = (int) (250 * getActivity().getResources()
				.getDisplayMetrics().density);
		Typeface font = Typeface.createFromAsset(this.getActivity().getAssets(), "font/Roboto-Bold.ttf"); 
		mTotalSleepTimeView.setTypeface(font);
		mSleepTimeLineViews = (ListView) rootView
				.findViewById(R.id.sleep_timeline_list);
		mSleepTimeLineViews.setDivider(null);
		// The adapter is given mSleepTimes itself, so later changes reach the ListView through
		// notifyDataSetChanged in updateSleepTimeLineList.
		SleepTimeLineAdapter mAdapter = new SleepTimeLineAdapter(
				getSherlockActivity(), mSleepTimes);
		mSleepTimeLineViews.setAdapter(mAdapter);

	}

	private void setCurrentTime(String time) {
		this.currentTime = time;
	}

	private void setPreDayTime(String time) {
		this.preDayTime = time;
	}

	private void setNextDayTime(String time) {
		this.nextDayTime = time;
	}

	private void showPDialog() {
		// The check covers a message that arrives after the fragment has been detached.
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

	private void calculateData() {
		// Database work runs off the UI thread; the views are only touched once UPDATE_VIEWS is
		// handled.
		new Thread(new Runnable() {
			@Override
			public void run() {
				getSleepTimeSlot();
				mHandler.sendEmptyMessage(UPDATE_VIEWS);
			}
		}).start();
	}

	// one computation at a time, and none while showTable reads its lists
	private synchronized void getSleepTimeSlot() {
		SqliteHelper mSql = SqliteHelper.peekInstance();
		// mNightHour starts at 24 so that, unless a night running into the next day is found,
		// every hour up to 23 stays open to searchShortSleepTime.
		mSleepTimeSlot.clear();
		mNightHour = 24;
		StringBuilder str = new StringBuilder();
		// First pass keeps each hour whose record count exceeds SLEEP_TIME_BASE, storing the hour
		// as index; the slot key is the day string, a space and the two-digit hour, e.g. hour 7
		// gives "<day> 07".
		for (int i = 0; i < 24; i++) {
			str.append(currentTime + " " + String.format("%02d", i));
			SleepTimeSlot tmpSlot = mSql.querySleepTableSleepSlot(
					2, str.toString());
			if (tmpSlot != null) {
				if (tmpSlot.getCounts() > SLEEP_TIME_BASE) {
					tmpSlot.setIndex(i);
					mSleepTimeSlot.add(tmpSlot);
				} else if (i > 0 && mSleepTimeSlot.size() > i - 1) {
					SleepTimeSlot tmPrelot = mSleepTimeSlot.get(i - 1);
					if (tmPrelot.getIndex() == i - 1
							&& tmPrelot.getCounts() > SLEEP_TIME_BASE
							&& tmpSlot.getCounts() > 0) {
						tmpSlot.setIndex(i);
						mSleepTimeSlot.add(tmpSlot);
					}
					break;
				}
			}
			str.delete(0, str.length());
		}
		if (mSleepTimeSlot.size() > 0) {
			// When the kept hours reach 23 with a strong count and the next day's 00 hour is
			// strong too, the sleep runs on past midnight and belongs to the next day's night, so
			// it is cut off here.
			if (nextDayTime != null
					&& mSleepTimeSlot.get(mSleepTimeSlot.size() - 1).getIndex() == 23
					&& mSleepTimeSlot.get(mSleepTimeSlot.size() - 1)
							.getCounts() > SLEEP_TIME_BASE) {
				str.append(nextDayTime + " " + String.format("%02d", 0));
				SleepTimeSlot tmpSlot = mSql.querySleepTableSleepSlot(
						2, str.toString());
				if (tmpSlot != null && tmpSlot.getCounts() > SLEEP_TIME_BASE) {
					// Walks back over the consecutive hours ending at 23, removing each and moving
					// mNightHour to its hour; e.g. kept 21, 22 and 23 gives mNightHour 21 with all
					// three removed. A weak hour in the run is removed too but ends the walk.
					for (int i = mSleepTimeSlot.size() - 1; i >= 0
							&& mSleepTimeSlot.get(i).getIndex() == mNightHour - 1; i--) {
						mNightHour = mSleepTimeSlot.get(i).getIndex();
						if (mSleepTimeSlot.get(i).getCounts() <= SLEEP_TIME_BASE) {
							mSleepTimeSlot.remove(i);
							break;
						}
						mSleepTimeSlot.remove(i);
					}
					// An hour with any records just before the removed run is also left to the
					// next day by lowering mNightHour once more, which keeps searchShortSleepTime
					// out of it; a slot already kept for it stays.
					if (mSql.querySleepTableSleepSlot(2, currentTime + " "
							+ String.format("%02d", mNightHour - 1)).getCounts() > 0)
						mNightHour--;
				}
				str.delete(0, str.length());
			}

			// Extends the start of the night: one hour back within the day when the series does
			// not start at 00, otherwise back into the previous evening.
			if (mSleepTimeSlot.size() > 0) {
				int seriesFirstIndex = mSleepTimeSlot.get(0).getIndex();
				if (seriesFirstIndex > 0) {
					str.append(currentTime + " "
							+ String.format("%02d", seriesFirstIndex - 1));
					SleepTimeSlot tmpSlot = mSql.querySleepTableSleepSlot(
							2, str.toString());
					if (tmpSlot != null && tmpSlot.getCounts() > 0) {
						tmpSlot.setIndex(seriesFirstIndex - 1);
						// The opening slot gets the time of the first raw record in that hour as
						// its sleep time.
						Cursor realTimeCursor = mSql.querySleepsTable(
								2, 65535,
								tmpSlot.getTime());
						if (realTimeCursor.moveToNext()) {
							tmpSlot.setSleeepTime(realTimeCursor.getString(realTimeCursor
									.getColumnIndex("time")));
						}
						realTimeCursor.close();
						mSleepTimeSlot.add(0, tmpSlot);
					}
					str.delete(0, str.length());
				} else {
					if (preDayTime != null) {
						str.delete(0, str.length());
						// Goes from the previous day's hour 23 down to 1, prepending strong hours,
						// stopping at the first empty hour, or after prepending the first weak but
						// non-empty hour, which also gets its raw start time; that day's hour 00
						// is never checked.
						for (int i = (24 - 1); i > 0; i--) {
							str.append(preDayTime + " "
									+ String.format("%02d", i));
							SleepTimeSlot tmpSlot = mSql.querySleepTableSleepSlot(
									2, str.toString());
							if (tmpSlot == null || tmpSlot.getCounts() == 0)
								break;

							if (tmpSlot.getCounts() > SLEEP_TIME_BASE) {
								tmpSlot.setIndex(i);
								mSleepTimeSlot.add(0, tmpSlot);
							} else if (tmpSlot.getCounts() > 0) {
								tmpSlot.setIndex(i);
								mSleepTimeSlot.add(0, tmpSlot);
								Cursor realTimeCursor = mSql.querySleepsTable(
										2, 65535,
										tmpSlot.getTime());
								if (realTimeCursor.moveToNext()) {
									tmpSlot.setSleeepTime(realTimeCursor
											.getString(realTimeCursor
													.getColumnIndex("time")));
								}
								realTimeCursor.close();
								break;
							}
							str.delete(0, str.length());
						}
					}
				}
			}
		}
		// Gap filling has to finish first, since the timeline and chart take their query span from
		// the first and last slot.
		searchShortSleepTime();

		calculateSleepTimeLineData();

		calculateSleepChartData();
	}

	/**
	 * Same run splitting as calculateSleepTimeLineData(), but for a given span and into a new
	 * list, so calculateSleepDataByTime can total each sleep period without touching
	 * mSleepTimeLineList.
	 */
	private List<SleepTimeLineInfo> calculateSleepTimeLineData(
			String startSleepTime, String stopSleepTime) {
		int offset = 0;
		List<SleepTimeLineInfo> datas = new ArrayList<SleepTimeLineInfo>();

		SqliteHelper mSql = SqliteHelper.peekInstance();
		Cursor cursor = mSql.queryTotalCountFromSleepTableCursor(
				2, 65535, startSleepTime,
				stopSleepTime);

		// Becomes false once the cursor has passed the last row.
		boolean hasData = true;
		if (cursor.moveToFirst()) {
			int type = cursor.getInt(cursor.getColumnIndex("sleepMode"));

			while (hasData) {
				// advance to the end of the run of rows with the same sleep mode
				do {
					// offset counts the rows of the current run; the loop leaves the cursor on the
					// first row of the next run, or past the end.
					offset++;
					if (!cursor.moveToNext()) {
						hasData = false;
						break;
					}
				} while (type == cursor.getInt(cursor
						.getColumnIndex("sleepMode")));

				// Mode 0 runs give no entry; the cursor already sits on the next run, so only type
				// and offset are reset.
				if (type == 0) {
					if (hasData) {
						type = cursor.getInt(cursor.getColumnIndex("sleepMode"));
						offset = 0;
						continue;
					}
					break;
				}

				SleepTimeLineInfo mData = new SleepTimeLineInfo();
				String firstTime = null;
				String endTime = null;
				// Rewinds to the run's first row, then steps forward offset - 1 rows to its last;
				// e.g. 3 rows at positions 0 to 2 before a new mode: offset is 3, move(-3) lands
				// on 0, endTime is read at 1 and 2, and the loop stops on 3, where the next run
				// starts.
				cursor.move(-offset);
				firstTime = cursor.getString(cursor.getColumnIndex("time"));
				endTime = cursor.getString(cursor.getColumnIndex("time"));
				offset--;
				while (cursor.moveToNext()) {
					if (offset > 0) {
						endTime = cursor.getString(cursor
								.getColumnIndex("time"));
						offset--;
					} else
						break;
				}
				mData.setSleepMode(type);
				// The start goes through TimeUtils.getLastTimeSec with 300 seconds, the spacing of
				// one chart sample, before the duration in minutes is taken.
				firstTime = TimeUtils.getLastTimeSec(firstTime, 300);
				mData.setSleepDurationTime(TimeUtils.getTimeOffsetMinute(
						firstTime, endTime));
				mData.setStartTime(firstTime);
				mData.setStopTime(endTime);
				datas.add(mData);
				// Past the end there is no row to read; the outer loop ends on hasData.
				if (hasData)
					type = cursor.getInt(cursor.getColumnIndex("sleepMode"));
				offset = 0;
			}
		}
		cursor.close();
		return datas;
	}

	/**
	 * Fills mSleepTimeLineList for the span from the first slot's hour at :00:00 to the last
	 * slot's hour at :59:59; with no slots the old list is left as it was.
	 */
	private void calculateSleepTimeLineData() {
		int offset = 0;
		SqliteHelper mSql = SqliteHelper.peekInstance();
		if (mSleepTimeSlot.size() == 0)
			return;
		
		mSleepTimeLineList.clear();

		String startSleepTime = mSleepTimeSlot.get(0).getSleepTime();
		String stopSleepTime = mSleepTimeSlot.get(mSleepTimeSlot.size() - 1)
				.getTime() + ":59:59";
		startSleepTime = mSleepTimeSlot.get(0).getTime() + ":00:00";

		Cursor cursor = mSql.queryTotalCountFromSleepTableCursor(
				2, 65535, startSleepTime,
				stopSleepTime);

		// The run splitting below matches the two-argument overload step for step.
		boolean hasData = true;
		if (cursor.moveToFirst()) {
			int type = cursor.getInt(cursor.getColumnIndex("sleepMode"));

			while (hasData) {
				// advance to the end of the run of rows with the same sleep mode
				do {
					offset++;
					if (!cursor.moveToNext()) {
						hasData = false;
						break;
					}
				} while (type == cursor.getInt(cursor
						.getColumnIndex("sleepMode")));

				if (type == 0) {
					if (hasData) {
						type = cursor.getInt(cursor.getColumnIndex("sleepMode"));
						offset = 0;
						continue;
					}
					break;
				}

				SleepTimeLineInfo mData = new SleepTimeLineInfo();
				String firstTime = null;
				String endTime = null;
				cursor.move(-offset);
				firstTime = cursor.getString(cursor.getColumnIndex("time"));
				endTime = cursor.getString(cursor.getColumnIndex("time"));
				offset--;
				while (cursor.moveToNext()) {
					if (offset > 0) {
						endTime = cursor.getString(cursor
								.getColumnIndex("time"));
						offset--;
					} else
						break;
				}
				mData.setSleepMode(type);
				firstTime = TimeUtils.getLastTimeSec(firstTime, 300);
				mData.setSleepDurationTime(TimeUtils.getTimeOffsetMinute(
						firstTime, endTime));
				mData.setStartTime(firstTime);
				mData.setStopTime(endTime);
				mSleepTimeLineList.add(mData);
				if (hasData)
					type = cursor.getInt(cursor.getColumnIndex("sleepMode"));
				offset = 0;
			}
		}
		
		cursor.close();
	}

	/**
	 * Adds every hour with any records around the kept series, so light or short sleep outside the
	 * strong hours still counts. Hours after the last slot up to mNightHour are added unless the
	 * last slot's sleep time contains nextDayTime, and hours before the first slot down to 00
	 * unless the first slot's contains preDayTime; with no series, every non-empty hour before
	 * mNightHour is taken.
	 */
	private void searchShortSleepTime() {
		StringBuilder str = new StringBuilder();
		SqliteHelper mSql = SqliteHelper.peekInstance();
		SleepTimeSlot tmpSlot;

		// A full set of 24 slots leaves nothing to fill.
		if (mSleepTimeSlot.size() < 24) {
			if (mSleepTimeSlot.size() > 0) {
				int lastSeriesIndex = mSleepTimeSlot.get(
						mSleepTimeSlot.size() - 1).getIndex();
				int firstSeriesIndex = mSleepTimeSlot.get(0).getIndex();

				if (nextDayTime == null
						|| mSleepTimeSlot
								.get(mSleepTimeSlot.size() - 1).getSleepTime()
								.contains(nextDayTime) == false) {
					for (int i = lastSeriesIndex + 1; i < mNightHour; i++) {
						str.append(currentTime + " "
								+ String.format("%02d", i));
						tmpSlot = mSql.querySleepTableSleepSlot(
								2, str.toString());
						if (tmpSlot != null && tmpSlot.getCounts() > 0) {
							tmpSlot.setIndex(i);
							mSleepTimeSlot.add(tmpSlot);
						}
						str.delete(0, str.length());
					}
				}

				if (preDayTime == null
						|| mSleepTimeSlot.get(0).getSleepTime()
								.contains(preDayTime) == false) {
					for (int i = firstSeriesIndex - 1; i >= 0; i--) {
						str.append(currentTime + " "
								+ String.format("%02d", i));
						tmpSlot = mSql.querySleepTableSleepSlot(
								2, str.toString());
						if (tmpSlot != null && tmpSlot.getCounts() > 0) {
							tmpSlot.setIndex(i);
							mSleepTimeSlot.add(0, tmpSlot);
						}
						str.delete(0, str.length());
					}
				}
			} else {
				str.delete(0, str.length());
				for (int i = 0; i < mNightHour; i++) {
					str.append(currentTime + " " + String.format("%02d", i));
					tmpSlot = mSql.querySleepTableSleepSlot(
							2, str.toString());
					if (tmpSlot != null && tmpSlot.getCounts() > 0) {
						// Only the first hour found gets its raw start time, since it opens the
						// series.
						if (mSleepTimeSlot.size() == 0) {
							Cursor realTimeCursor = mSql.querySleepsTable(
									2, 65535,
									tmpSlot.getTime());
							if (realTimeCursor.moveToNext()) {
								tmpSlot.setSleeepTime(realTimeCursor
										.getString(realTimeCursor
												.getColumnIndex("time")));
							}
							realTimeCursor.close();
						}
						tmpSlot.setIndex(i);
						mSleepTimeSlot.add(tmpSlot);
					}
					str.delete(0, str.length());
				}
			}
			// A lone slot holding a single record is dropped, leaving no night at all.
			if (mSleepTimeSlot.size() == 1
					&& mSleepTimeSlot.get(0).getCounts() == 1) {
				mSleepTimeSlot.remove(0);
			}
		}
	}

	/**
	 * mSleepTimes is read as (start, stop) pairs; with an odd count the last entry has no partner
	 * and is ignored. Mode 1 counts as light, mode 2 as deep, and other modes add nothing.
	 */
	private void calculateSleepDataByTime() {
		totalSleepTime = 0;
		totalLightSleepTime = 0;
		totalDeepSleepTime = 0;

		List<SleepTimeLineInfo> datas = null;
		for (int j = 0; j < mSleepTimes.size() / 2; j++) {
			datas = calculateSleepTimeLineData(mSleepTimes.get(j * 2),
					mSleepTimes.get(j * 2 + 1));
			if (datas != null) {
				for (SleepTimeLineInfo data : datas) {
					if (data.getSleepMode() == 1)
						totalLightSleepTime += data.getSleepDurationTime();
					else if (data.getSleepMode() == 2)
						totalDeepSleepTime += data.getSleepDurationTime();
				}
			}
		}
		totalSleepTime += totalDeepSleepTime + totalLightSleepTime;
	}

	/**
	 * Reads every row in the same span as the timeline, keeping each row's time and mode for the
	 * chart; with no slots the list stays empty.
	 */
	private void calculateSleepChartData() {
		SqliteHelper mSql = SqliteHelper.peekInstance();
		mSleepChartUnits.clear();
		
		int count = mSleepTimeSlot.size();
		
		if (count > 0) {
			String startSleepTime = mSleepTimeSlot.get(0).getSleepTime();
			String stopSleepTime = mSleepTimeSlot.get(mSleepTimeSlot.size() - 1)
					.getTime() + ":59:59";
			startSleepTime = mSleepTimeSlot.get(0).getTime() + ":00:00";
	
			Cursor cursor = mSql.queryTotalCountFromSleepTableCursor(2,
					65535, startSleepTime, stopSleepTime);
	
			while (cursor.moveToNext()) {
				SleepChartUnit unit = new SleepChartUnit();
				String time = cursor.getString(cursor.getColumnIndex("time"));
				int sleepMode = cursor.getInt(cursor.getColumnIndex("sleepMode"));
	
				unit.setTime(time);
				unit.setSleepMode(sleepMode);
				mSleepChartUnits.add(unit);
			}
	
			cursor.close();
		}
	}

	private void updateTextViews() {
		if (getSherlockActivity() == null) {
			return;
		}
		
		// Minutes split into hours and minutes, e.g. 450 gives "07" and "30", shown as 07h30'.
		long hour = totalSleepTime / 60;
		long min = totalSleepTime % 60;
		combineStringTotalSleep(String.format("%02d", hour),
				String.format("%02d", min), "h", "'",
				Color.rgb(0x7a, 0x7a, 0x7a), mTotalSleepTimeView);
		// Light and deep use no zero padding, e.g. 125 minutes reads 2h5'.
		combineStringOppositeSleep(getSherlockActivity().getResources()
				.getString(R.string.sleep_review_light_sleep), 
				totalLightSleepTime / 60 + "h"
					+ totalLightSleepTime % 60 + "'", 
					Color.rgb(0x00, 0xc8, 0xd5), 
					mTotalLightTimeView);
		combineStringOppositeSleep(getSherlockActivity().getResources()
				.getString(R.string.sleep_review_deep_sleep), 
				totalDeepSleepTime / 60 + "h"
					+ totalDeepSleepTime % 60 + "'", 
					Color.rgb(0x60, 0x9b, 0xce), 
					mTotalDeepTimeView);

	}

	private void updateChart() {
		Message msg = Message.obtain();
		msg.what = UPDATE_CHART;
		mHandler.sendMessage(msg);
	}

	private void updateProgressBar() {
		// With no sleep the ring is left as it is, which also keeps UpdateBarProgress from
		// dividing by a zero total.
		if (totalSleepTime != 0) {
			String color = "#609bce";
			mTasksCompletedView.setRingColor(color);
			new UpdateBarProgress().execute(Long.valueOf(totalLightSleepTime));
		}
	}

	/**
	 * Colours only the unit marks: for "07" and "30" the text is 07h30', and the spans cover "h"
	 * at 2 to 3 and the apostrophe at 5 to 6, while the digits keep the view's own colour.
	 */
	private void combineStringTotalSleep(String hour, String min,
			String hourS, String minS, int color, TextView totalSleepTime) {
		SpannableStringBuilder mStringBuilder = new SpannableStringBuilder(
				hour + hourS + min + minS);
		ForegroundColorSpan mSpanHour = new ForegroundColorSpan(color);
		ForegroundColorSpan mSpanMin = new ForegroundColorSpan(color);

		mStringBuilder.setSpan(mSpanHour, hour.length(),
				(hour + hourS).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		mStringBuilder.setSpan(mSpanMin, hour.length() + hourS.length()
				+ min.length(),
				(hour + hourS + min + minS).length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		totalSleepTime.setText(mStringBuilder);
	}

	/**
	 * The label keeps its style; the time part after it is drawn 1.4 times larger in the given
	 * colour.
	 */
	private void combineStringOppositeSleep(String type, String time, int color,
			TextView mView) {
		SpannableStringBuilder mStringBuilder = new SpannableStringBuilder(type
				+ time);
		RelativeSizeSpan sizeSpan_time = new RelativeSizeSpan(1.4f);
		ForegroundColorSpan mSpan = new ForegroundColorSpan(color);

		mStringBuilder.setSpan(sizeSpan_time, type.length(),
				(type + time).length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		mStringBuilder.setSpan(mSpan, type.length(), (type + time).length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		mView.setText(mStringBuilder);
	}

	private void updateSleepTimeLineList() {
		((SleepTimeLineAdapter) mSleepTimeLineViews.getAdapter()).notifyDataSetChanged();
		setListViewHeightBasedOnChildren(mSleepTimeLineViews);
	}

	/**
	 * Each item is built by the adapter and measured with measure(0, 0), i.e. with no size limit,
	 * and the heights are summed; an empty adapter leaves the height unchanged.
	 */
	private void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null || adapter.getCount() == 0) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0, len = adapter.getCount(); i < len; i++) {
			View listItem = adapter.getView(i, null, listView);
			if (listItem != null) {
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}
		}
		// the height is applied on the UI thread by MainHandler
		Message msg = mHandler.obtainMessage();
		msg.arg1 = totalHeight;
		msg.what = UPDATE_LISTVIEWS_HEIGHT;
		mHandler.sendMessage(msg);
	}

	private synchronized void showTable() {
		if (getSherlockActivity() == null) {
			return;
		}

		// one chart sample per 5 minutes
		int sampleRate = 5;
		int nKey = 0;

		// nKey is the span from the first to the last chart row in 5-minute samples, e.g. rows 30
		// minutes apart give 6, so data holds 7 samples.
		if (mSleepChartUnits.size() > 0)
			nKey = (int)TimeUtils.getOffsetTimes(mSleepChartUnits.get(0).getTime(),
					mSleepChartUnits.get(mSleepChartUnits.size() - 1).getTime()) / 1000 / 60 / sampleRate;
		final int traceCount = nKey;
		float lastMode = 0;
		float[] data = new float[traceCount + 1];
		// 4 marks a sample with no row; extractSleepTime reads runs of 4 as gaps between sleep
		// periods.
		for (int i = 0; i < data.length; i++) {
			data[i] = 4;
		}
		String[] str_time = new String[traceCount + 1];

		if (traceCount > 0) {
			for (int j = 0; j < mSleepChartUnits.size(); j++) {
				// Each row goes into the sample for its distance from the first row; rows within
				// the same 5 minutes overwrite each other, the last one winning.
				int index = (int)TimeUtils.getOffsetTimes(mSleepChartUnits.get(0).getTime(),
						mSleepChartUnits.get(j).getTime()) / 1000 / 60 / sampleRate;

				if (index > data.length || index < 0)
					break;

				data[index] = mSleepChartUnits.get(j).getSleepMode();
				// A sample that changes mode, or from index 2 on follows an empty sample, gets its
				// time passed through getLastTimeSec with 300 seconds; other samples keep the row
				// time. lastMode starts at 0, so a first row with a non-zero mode counts as a
				// change.
				if (lastMode != data[index]) {
					str_time[index] = TimeUtils.getLastTimeSec(mSleepChartUnits.get(j).getTime(), 300);
				} else {
					if (index > 1 && data[index - 1] == 4) {
						str_time[index] = TimeUtils.getLastTimeSec(mSleepChartUnits.get(j).getTime(), 300);
					} else {
						str_time[index] = mSleepChartUnits.get(j).getTime();
					}
				}
				lastMode = data[index];
			}
			mChartView.setData(data);
		}

		// The chart is attached only while mIsUpdate is false, after removing it from any parent,
		// because a view can have one parent only.
		if (str_time.length != 0) {
			mChartView.setTime(str_time);
			if (mIsUpdate == false) {
				if (mChartView.getParent() != null)
					((ViewGroup) mChartView.getParent())
							.removeView(mChartView);
				sleep_table_linear.addView(mChartView);
			}
			mChartView.invalidate();
			extractSleepTime(data, str_time);
		}

		return;
	}

	/**
	 * Turns samples into sleep periods: a period ends at the sample before three empty samples in
	 * a row (15 minutes) and the next begins at the first sample after them. E.g. data
	 * 1,2,4,4,4,1,2 gives times at samples 0, 1, 5 and 6, read as the pairs 0 to 1 and 5 to 6.
	 */
	private void extractSleepTime(float[] data, String[] str_time) {
		List<String> sleepTimes = new ArrayList<String>();
		mSleepTimes.clear();

		// With no time on the first sample, mSleepTimes stays empty and neither the totals nor the
		// list are refreshed.
		if (str_time[0] == null)
			return;
		else
			sleepTimes.add(str_time[0]);

		for (int i = 0; i < data.length; i++) {
			if (data[i] == 4) {
				if (i < data.length - 2 && data[i + 1] == 4
						&& data[i + 2] == 4) {
					// In a gap longer than three samples, later positions add the time of an empty
					// sample, which is null and skipped below.
					sleepTimes.add(str_time[i - 1]);
				}
			} else {
				if (i > 2 && data[i - 1] == 4 && data[i - 2] == 4 && data[i - 3] == 4) {
					sleepTimes.add(str_time[i]);
				}
			}
		}
		sleepTimes.add(str_time[str_time.length - 1]);

		// Nulls are skipped, and an entry is dropped when it is the same String object as the
		// entry before it, e.g. when the final sample also opened the last period.
		for (int i = 0; i < sleepTimes.size(); i++) {
			if (sleepTimes.get(i) == null)
				continue;
			if (i > 0) {
				if (sleepTimes.get(i) != sleepTimes.get(i - 1))
					mSleepTimes.add(sleepTimes.get(i));
			} else {
				mSleepTimes.add(sleepTimes.get(i));
			}
		}

		// Both steps read the mSleepTimes just built, on the UI thread and inside showTable's
		// lock.
		calculateSleepDataByTime();
		updateSleepTimeLineList();
	}

	/**
	 * Builds a JSON array with one object per chart row: "name" holds the time on the first and
	 * last rows and is empty between, "color" follows the mode (1, 2 or anything else), and
	 * "value" is the mode; returns null if building fails.
	 */
	private String getSportChartData(float[] data) {
		try {
			JSONArray jsonCalorys = new JSONArray();
			for (int i = 0; i < mSleepChartUnits.size(); i++) {
				JSONObject caloryUnit = new JSONObject();

				if (i == 0 || i == mSleepChartUnits.size() - 1) {
					caloryUnit.put("name", mSleepChartUnits.get(i).getTime());
				} else {
					caloryUnit.put("name", "");
				}

				if (mSleepChartUnits.get(i).getSleepMode() == 1) {
					caloryUnit.put("color", "#FEB236");
				} else if (mSleepChartUnits.get(i).getSleepMode() == 2) {
					caloryUnit.put("color", "#AEE1F1");
				} else {
					caloryUnit.put("color", "#609bce");
				}
				caloryUnit.put("value", mSleepChartUnits.get(i).getSleepMode());
				jsonCalorys.put(caloryUnit);
			}

			return jsonCalorys.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	public void OnPushNotification() {

	}

	/**
	 * Called by MainActivity after a transfer; the reload follows the same path as onResume, with
	 * mIsUpdate set so the chart is not attached again.
	 */
	@Override
	public void OnDatasTransfered() {
		mIsUpdate = true;
		mHandler.sendEmptyMessageDelayed(UPDATE_DATA, 600);
	}

	private class MainHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// UPDATE_DATA starts the worker, UPDATE_VIEWS comes back from it and posts
			// UPDATE_CHART, and UPDATE_CHART redraws.
			switch (msg.what) {
			case UPDATE_CHART:
				showTable();
				updateTextViews();
				updateProgressBar();
				break;
			case UPDATE_DATA:
				showPDialog();
				calculateData();
				break;
			case UPDATE_VIEWS:
				updateChart();
				hidePDialog();
				break;
			case UPDATE_LISTVIEWS_HEIGHT:
				ViewGroup.LayoutParams params = mSleepTimeLineViews
						.getLayoutParams();
				// The divider height is added once per gap between items, count - 1 times.
				params.height = msg.arg1
						+ (mSleepTimeLineViews.getDividerHeight() * (mSleepTimeLineViews
								.getAdapter().getCount() - 1));
				mSleepTimeLineViews.setLayoutParams(params);
				break;
			}
		}
	}

	/**
	 * Animates the ring to the light-sleep share of 360 steps, e.g. 120 light of 480 total minutes
	 * gives 90, publishing 0 to 90 with a 1 ms pause each; onProgressUpdate applies each value on
	 * the UI thread.
	 */
	private class UpdateBarProgress extends AsyncTask<Long, Integer, Void> {
		@Override
		protected Void doInBackground(Long... params) {
			long sleepTime = params[0];
			double step = sleepTime * 360.0 / totalSleepTime;
			for (int i = 0; i <= step; i++) {
				try {
					// An interrupted pause is ignored and the count goes on.
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
				publishProgress(i);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			mTasksCompletedView.setProgress(progress[0]);
		}
	}

	/**
	 * One hour of records: time is the hour returned by the query, counts the number of records in
	 * it, index the hour number set by the scanning code, and sleepTime the time of a raw record,
	 * set by this class only on a slot placed at the front of the series.
	 */
	public class SleepTimeSlot {

		private String time;
		private int counts;
		private int index;
		private String sleepTime;

		public SleepTimeSlot(String time, int counts) {
			super();
			this.time = time;
			this.counts = counts;
		}

		public SleepTimeSlot() {
			super();
		}

		public void setIndex(int index) {
			this.index = index;
		}

		public void setTime(String time) {
			this.time = time;
		}

		public void setSleeepTime(String sleeptime) {
			this.sleepTime = sleeptime;
		}

		public void setCounts(int counts) {
			this.counts = counts;
		}

		public String getTime() {
			return time;
		}

		public String getSleepTime() {
			return sleepTime;
		}

		public int getCounts() {
			return counts;
		}

		public int getIndex() {
			return index;
		}

		@Override
		public String toString() {
			return "SleepTimeSlot [time=" + time + ", sleepTime=" + sleepTime
					+ ", counts=" + counts + ", index=" + index + "]";
		}

	}

	/**
	 * One database row of the night span: its time and sleep mode.
	 */
	private class SleepChartUnit {
		private int sleepMode;
		private String time;

		public int getSleepMode() {
			return sleepMode;
		}

		public void setSleepMode(int sleepMode) {
			this.sleepMode = sleepMode;
		}

		public String getTime() {
			return time;
		}

		public void setTime(String time) {
			this.time = time;
		}

		@Override
		public String toString() {
			return "SleepChartUnit [sleepMode=" + sleepMode + ", time=" + time
					+ "]";
		}
	}
}
