/*
 * Builds the app's main screen: a sliding side menu, an action bar whose drop-down list switches
 * between two review screens, and a bottom panel whose sync image starts a Bluetooth LE scan or
 * data read. onCreate wires these up in a fixed order: fragments, panel, menu, action bar,
 * database, algorithm, upgrade check, BLE, upload alarms, push receiver. onDestroy tears down the
 * receiver, the alarms and the BLE handler. Fragments call back into the activity to swap the main
 * content, push sub-screens onto the back stack, set a centred title and register listeners that
 * are told when data arrives or a matching push message comes in. Back goes to a registered
 * fragment handler first, then closes the panel, then opens the menu, and only then asks to exit.
 */
package com.zalvazo.smartwristband.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Window;
import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;
import com.google.code.microlog4android.config.PropertyConfigurator;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.zalvazo.smartwristband.alg.SmartWristAlg;
import com.zalvazo.smartwristband.ble.SmartBleHandler;
import com.zalvazo.smartwristband.dataUpload.AlarmTaskManager;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.smartwristband.jpush.PushCategory;
import com.zalvazo.smartwristband.mobile.adapter.NavListAdapter;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.AppUtils;
import com.zalvazo.smartwristband.mobile.common.CustomFragmentOnKeyDown;
import com.zalvazo.smartwristband.mobile.common.CustomTimer;
import com.zalvazo.smartwristband.mobile.common.OnDatasTransferListenner;
import com.zalvazo.smartwristband.mobile.common.StringUtils;
import com.zalvazo.smartwristband.mobile.upgrade.AppUpgrade;
import com.zalvazo.smartwristband.mobile.view.Panel;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the list-navigation callback, so the action bar drop-down that reDisplayActionBar
 * installs drives onNavigationItemSelected.
 */
public class MainActivity extends SlidingFragmentActivity implements
		ActionBar.OnNavigationListener {

	public static final boolean DEBUG_LOG = false;
	private static final boolean DEBUG = true;
	public static final Logger logger = LoggerFactory.getLogger();

	/**
	 * Placed into left_view_frame by initSlidMenu, so it is set only after onCreate has run that
	 * step.
	 */
	public NavigateFrament mNavigateFrament;

	private NavListAdapter mNavAdapter;

	private String[] mNavTitles;

	private int[] mNavIcons;

	private AppApplication mAppApplication;

	private Button mDeviceConnectButton;

	private FragmentWareHouse mFragmentWareHouse;

	/**
	 * Set by fragments through setCustomFragmentListener and asked first when Back is released;
	 * while null, Back goes straight to exitConfirmDialog.
	 */
	private CustomFragmentOnKeyDown mCustomFragmentListener;

	/**
	 * Assigned only when the centred-title custom view is installed, in switchFragment or
	 * popHomeAsUpFragment; setActionBarTitle skips its update while this is null.
	 */
	private TextView mTitleView;

	private Panel bottomPanel;

	/**
	 * Assigned only when the device reports LE support, which is why every use in this class first
	 * checks isDeviceBleSupport.
	 */
	private SmartBleHandler mSmartBleHandler;

	public ImageView mSyncProcessBar;

	public TextView mSync_process_text;

	private TextView mSync_process_lastsync_text;

	private AnimationDrawable animationDrawable;

	/**
	 * Listeners are called in the order they were added, and the same one can be added twice.
	 * Removing a listener from inside its own callback would throw
	 * ConcurrentModificationException, because notification walks this list with a for-each loop.
	 */
	private List<OnDatasTransferListenner> mOnDatasTransferListenners = new ArrayList<OnDatasTransferListenner>();

	private CustomTimer mReadTimer;
	private static final int READ_TIME_OUT = 20;

	// MISFIT ALG 相关
	private SmartWristAlg mSmartWristAlg;

	// /////////极光推送///////////

	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	/**
	 * Intent extra names; this class reads only KEY_EXTRAS, inside MessageReceiver.
	 */
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	/**
	 * Created and registered by registerMessageReceiver at the end of onCreate and unregistered in
	 * onDestroy.
	 */
	private MessageReceiver mMessageReceiver;

	// /////////极光推送///////////

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// No saved fragments are restored: a pushed screen needs the title bar set below, and the
		// main content is chosen again below anyway, so a re-created activity starts as a new one.
		super.onCreate(null);

		// 启动进度条
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		// Window features must be requested before the content view is set, so the
		// progress-feature request has to stay above this call.
		setContentView(R.layout.main_slidemenu_layout);

		// Paired with ShareSDK.stopSDK in onDestroy.
		ShareSDK.initSDK(this);

		// logger配置
		PropertyConfigurator.getConfigurator(this).configure();

		// context共用
		mAppApplication = (AppApplication) getApplication();

		// onNavigationItemSelected, reached through the list navigation set up in initActionBar,
		// reads mFragmentWareHouse, so initDatas must run before initActionBar. initPanel comes
		// before initSlidMenu so bottomPanel is set before the menu's open listener can use it.
		initDatas();
		initPanel();
		initSlidMenu();
		initActionBar();
		initDb();

		// 初始化算法//
		initAlg();

		// 软件升级检测
		checkUpgrade();
		// 判断蓝牙功能//
		initBle();

		// //启动定时闹钟上传//
		initAlarmTasks();

		// /////////////////极光推送//////////////////////
		registerMessageReceiver();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with JPushInterface.onResume below, so the push library sees every pause and
		// resume of this activity.
		JPushInterface.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}

	private void initAlg() {
		mSmartWristAlg = new SmartWristAlg();
	}

	private void initBle() {
		// Use this check to determine whether BLE is supported on the device.
		// Then you can selectively disable BLE-related features.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(getApplicationContext(), R.string.ble_no_support,
					Toast.LENGTH_SHORT).show();
			// Without LE support mSmartBleHandler stays null and the app keeps running; the toast
			// is the only notice.
			mAppApplication.setDeviceBleSupport(false);
		} else {
			mSmartBleHandler = SmartBleHandler.getInstance(this);
			mAppApplication.setDeviceBleSupport(true);
		}
	}

	private void initAlarmTasks() {
		// stopAlarmTasks, called from onDestroy, stops the upload process on the same singleton.
		AlarmTaskManager alarmTask = AlarmTaskManager.getInstance(this);
		alarmTask.startAlarmUploadProcess();
	}

	private void stopAlarmTasks() {
		AlarmTaskManager alarmTask = AlarmTaskManager.getInstance(this);
		alarmTask.stopAlarmUploadProcess();
	}

	/**
	 * 预加载Fragment
	 */
	private void initDatas() {
		// Supplies the sport and sleep review fragments that onNavigationItemSelected shows.
		mFragmentWareHouse = FragmentWareHouse
				.getInstance(getApplicationContext());
	}

	/**
	 * 初始化slidMenu
	 */
	private void initSlidMenu() {

		SlidingMenu slidingMenu = getSlidingMenu();

		slidingMenu.setMode(SlidingMenu.LEFT);

		setBehindContentView(R.layout.left_slidemenu_layout);

		slidingMenu.setSlidingEnabled(true);
		slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);

		getSupportActionBar().setHomeButtonEnabled(true);

		mNavigateFrament = new NavigateFrament();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.left_view_frame, mNavigateFrament).commit();

		slidingMenu
				.setBehindOffsetRes(R.dimen.slidingmenu_offset);// /Default offset
																// from right
		slidingMenu.setBehindScrollScale(0.4F);// /Default scale is .333F
		slidingMenu.setFadeDegree(0.35F); // Default fading is 0.0f
		slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
		slidingMenu.setShadowDrawable(R.drawable.shadow);

		// Opening the menu closes the bottom panel with animation, so the panel is not left open
		// under the menu.
		slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				if (bottomPanel.isOpen()) {
					bottomPanel.setOpen(false, true);
				}
			}
		});
	}

	/**
	 * 配置ActionBar
	 */
	private void initActionBar() {
		// Drop-down position 0 shows the sport review and position 1 the sleep review (see
		// onNavigationItemSelected), so the WorkMode titles and the two icons must stay in that
		// order.
		mNavTitles = getResources().getStringArray(R.array.WorkMode);
		mNavIcons = new int[] { R.drawable.ic_sport, R.drawable.ic_sleep };
		mNavAdapter = new NavListAdapter(getSupportActionBar().getThemedContext(), mNavTitles, mNavIcons);

		// 设置导航栏Logo
		getSupportActionBar().setLogo(R.drawable.ic_menu);

		// Also called from switchFragment to return from standard mode to list mode.
		reDisplayActionBar();
	}

	/**
	 * Fades over 500 ms and does nothing while bottomPanel is null. When hiding, GONE is set only
	 * after the fade ends. When showing, alpha is reset to 0 and the listener cleared, so an
	 * earlier hide's end callback cannot set GONE again. animate() needs API 12, hence the lint
	 * suppression.
	 */
	@SuppressLint("NewApi")
	public void setBottomPanelVisibility(int flag) {
		if (bottomPanel != null) {
			if (flag == View.GONE) {
				bottomPanel.animate().alpha(0.0f).setDuration(500)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								bottomPanel.setVisibility(View.GONE);
							}
						});
			} else {
				bottomPanel.setAlpha(0.0f);
				bottomPanel.setVisibility(View.VISIBLE);
				bottomPanel.animate().alpha(1.0f).setDuration(500)
						.setListener(null);
			}
		}
	}

	/**
	 * On true the frame animation runs. On false it halts and rewinds; this branch does nothing
	 * before initPanel has set animationDrawable.
	 */
	public void showSyncProcessBar(boolean flag) {
		if (flag) {
			animationDrawable.start();
		} else {
			if (animationDrawable != null) {
				animationDrawable.stop();
				animationDrawable.selectDrawable(0); // to first pic and stop
			}
		}
	}

	public void setBottomPanelShowSyncLayout() {
		AppConfig ac = AppConfig.getInstance(this);
		// An empty stored remote.ble.address means no device address is known: show the no-device
		// note and hide the last-sync line. Otherwise show the sync prompt and the line.
		if (StringUtils.isEmpty(ac.getConfig("remote.ble.address"))) {
			mSync_process_text.setText(R.string.sync_no_devices);

			mSync_process_lastsync_text.setVisibility(View.GONE);
		} else {
			mSync_process_text.setText(R.string.sync_note);

			mSync_process_lastsync_text.setVisibility(View.VISIBLE);
		}
	}

	private void showLastSyncTime() {
		AppConfig ac = AppConfig.getInstance(this);
		// No stored sync time yet, so a fixed "no sync" note is shown instead of an elapsed time.
		if (StringUtils.isEmpty(ac.getConfig("application_time_sync"))) {
			mSync_process_lastsync_text.setText(R.string.last_sync_note_no);
		} else {
			String showStr, lastStr;
			long nowTime = System.currentTimeMillis();
			// The stored value is epoch milliseconds, since it is subtracted from
			// currentTimeMillis. A value that is not a number makes Long.parseLong throw
			// NumberFormatException.
			long lastTime = Long.parseLong(ac
					.getConfig("application_time_sync"));

			// Elapsed whole minutes, truncated by integer division; for example, 150,000 ms gives
			// 2.
			long differTime = (nowTime - lastTime) / 1000 / 60;

			// Covers 0 and 1 minute, and also negative differences when the clock is behind the
			// stored time; the empty unit makes the bold span empty.
			if (differTime <= 1) {
				showStr = getResources().getString(
						R.string.last_sync_note_just);
				lastStr = "";
			} else if (differTime < 60) { // mins
				showStr = String.valueOf(differTime);
				lastStr = getResources().getString(R.string.last_sync_note_fen);
			} else if (differTime < 60 * 24) { // hours
				// For example, 90 minutes falls here and gives 90 / 60 = 1 with the hour unit.
				showStr = String.valueOf(differTime / 60);
				lastStr = getResources().getString(R.string.last_sync_note_shi);
			} else { // days
				// For example, 3000 minutes gives 3000 / 60 / 24 = 2 with the day unit.
				showStr = String.valueOf(differTime / 60 / 24);
				lastStr = getResources()
						.getString(R.string.last_sync_note_day);
			}

			// 将上文字符串与下文字符串组合（上文不变字体，下文加粗变大）
			combineLastSyncString(
					getResources().getString(R.string.last_sync_note), showStr,
					lastStr, mSync_process_lastsync_text);
		}
	}

	private void combineLastSyncString(String note, String value, String unit,
			TextView showView) {
		// Only the value part, from note.length() to note.length() + value.length(), is bold and
		// 1.2 times larger. For an 11-character note and value "25", the spans cover 11 to 13; an
		// empty value makes them zero-length, so the whole text is plain.
		SpannableStringBuilder style = new SpannableStringBuilder(note + value
				+ unit);

		// 设置字体
		style.setSpan(new StyleSpan(android.graphics.Typeface.BOLD),
				note.length(), note.length() + value.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		// 设置字体大小
		style.setSpan(new RelativeSizeSpan(1.2f), note.length(),
				note.length() + value.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

		showView.setText(style);
	}

	public Panel getBottomPanel() {
		return bottomPanel;
	}

	private void initPanel() {
		bottomPanel = (Panel) findViewById(R.id.bottomPanel);
		mSyncProcessBar = (ImageView) findViewById(R.id.sync_process_bar);
		mDeviceConnectButton = (Button) findViewById(R.id.misfit_connect);
		mSync_process_text = (TextView) findViewById(R.id.sync_process_text);
		mSync_process_lastsync_text = (TextView) findViewById(R.id.sync_process_lastsync_text);
		// The cast below requires sync_process_anim to be an animation-list drawable; stopping it
		// at once leaves the bar idle until a sync starts.
		mSyncProcessBar.setImageResource(R.drawable.sync_process_anim);
		animationDrawable = (AnimationDrawable) mSyncProcessBar.getDrawable();
		animationDrawable.stop();
		setBottomPanelShowSyncLayout();

		final AppConfig appConfig = AppConfig.getInstance(this);

		// With no stored device address a tap starts a scan; otherwise it asks the handler for
		// health data. Without LE support it only shows a toast.
		mSyncProcessBar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mAppApplication.isDeviceBleSupport()) {
					Toast.makeText(getApplicationContext(),
							R.string.ble_no_support, Toast.LENGTH_SHORT).show();
					return;
				}
				if (StringUtils.isEmpty(appConfig
						.getConfig("remote.ble.address"))) {
					mSync_process_text.setText(R.string.ble_scaning);
					// Blocks a second scan while one runs; onPanelOpened makes the bar clickable
					// again.
					mSyncProcessBar.setClickable(false);

					if (mAppApplication.isDeviceBleSupport()) {
						mSmartBleHandler.startScan();
					}
				} else { // 手环同步数据
					mSync_process_text.setText(R.string.sync_going);
					// 开始读取蓝牙数据//
					if (mAppApplication.isDeviceBleSupport()) {
						if (mSmartBleHandler.isBleServiceRunning()) {
							// The bar is disabled only when the BLE service is running, so the
							// user can tap again if the read could not start.
							mSyncProcessBar.setClickable(false);
						}
						mSmartBleHandler.getHealthDatas();
					}
				}
			}
		});

		bottomPanel.setOnPanelListener(new Panel.OnPanelListener() {
			@Override
			public void onPanelOpened(Panel panel) {
				// Each opening recomputes the elapsed-time text and re-enables the sync bar.
				showLastSyncTime();

				mSyncProcessBar.setClickable(true);
			}

			@Override
			public void onPanelClosed(Panel panel) {
				if (mAppApplication.isDeviceBleSupport()) {
					// Unless the GATT state is normal, closing the panel stops data reception, and
					// a connection still in progress also stops the sync animation.
					if (mSmartBleHandler.getBleGATTConnectState() != SmartBleHandler.GATT_CONNECT_NORMAL) {
						if (mSmartBleHandler.getBleGATTConnectState() == SmartBleHandler.GATT_CONNECT_CONNECTING) {
							showSyncProcessBar(false);
						}
						mSmartBleHandler.stopHealthDatasRecevice();
					}
				}

				setBottomPanelShowSyncLayout();
			}
		});

		// With the BLE service running, the button closes the panel and pushes
		// DevicesConnectFragment onto the back stack; otherwise it asks the user to enable
		// Bluetooth.
		mDeviceConnectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mAppApplication.isDeviceBleSupport()) {
					if (mSmartBleHandler.isBleServiceRunning()) {
						bottomPanel.setOpen(false, true);
						switchHomeAsUpFragment(new DevicesConnectFragment(),
								true);
					} else {
						systemBleAdapterDisabled();
					}
				}
			}
		});

		// The panel starts open, without animation.
		bottomPanel.setOpen(true, false);
	}

	private void initDb() {
		SqliteHelper dbHandler = SqliteHelper.getInstance(this);
		dbHandler.filterDb();
	}

	/**
	 * Auto upgrade check when timer
	 */
	private void checkUpgrade() {
		// The connection is checked once, in onCreate; with no network, no upgrade check is
		// scheduled for this activity instance.
		if (!AppUtils.isNetworkConnected(this))
			return;

		Timer mUpgradeTimer = new Timer();
		// Runs once, 15 seconds later, on the Timer's own background thread, not the main thread.
		mUpgradeTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				AppUpgrade.getInstance(getApplicationContext())
						.onBootVersionCheck();
				mUpgradeTimer.cancel(); // its one task is done: end its thread
			}
		}, 15 * 1000);
	}

	/**
	 * Hides the title and reinstalls list navigation with the same adapter and this activity as
	 * the callback.
	 */
	public void reDisplayActionBar() {
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		getSupportActionBar().setNavigationMode(
				ActionBar.NAVIGATION_MODE_LIST);

		getSupportActionBar().setListNavigationCallbacks(mNavAdapter, this);
	}

	public void setCustomFragmentListener(
			CustomFragmentOnKeyDown customFragmentOnKeyDown) {
		this.mCustomFragmentListener = customFragmentOnKeyDown;
	}

	/**
	 * Fragment主界面替换处理
	 * 
	 * @param fragment
	 */
	private void changeMainFramentContent(SherlockFragment fragment) {
		// Replaces the main content without adding to the back stack. commitAllowingStateLoss lets
		// this run even after state is saved, but such a change is lost if the activity is
		// re-created.
		FragmentTransaction displayframgent = getSupportFragmentManager()
				.beginTransaction();
		displayframgent.replace(R.id.main_content_frame, fragment);

		displayframgent.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		displayframgent.commitAllowingStateLoss();
	}

	/**
	 * 压入栈处理
	 * 
	 * @param fragment
	 */
	private void addFragmentToBack(SherlockFragment fragment, boolean animation) {
		// The four animations are enter, exit, pop-enter and pop-exit. A plain commit throws
		// IllegalStateException if called after onSaveInstanceState.
		FragmentTransaction displayframgent = getSupportFragmentManager()
				.beginTransaction();
		if (animation) {
			displayframgent.setCustomAnimations(R.anim.push_left_in,
					R.anim.push_left_out, R.anim.pop_push_left_in,
					R.anim.pop_push_left_out);
		}
		displayframgent.replace(R.id.main_content_frame, fragment);
		displayframgent.addToBackStack(null); // Add the transaction to the back
												// stack so the user can
												// navigate back
		displayframgent.commit();
	}

	/**
	 * 先还原回去
	 */
	public void popHomeAsUpFragment(SherlockFragment fragment) {

		// Restores the action bar after going back to the given fragment. Review screens get list
		// navigation back if it was lost. Trend, application and settings screens get the
		// centred-title custom view again, and mTitleView is looked up anew because
		// switchHomeAsUpFragment replaced that view. Any other fragment leaves the bar unchanged.
		if (fragment instanceof SportReviewFrament
				|| fragment instanceof SleepReviewFrament) {
			if (getSupportActionBar().getNavigationMode() != ActionBar.NAVIGATION_MODE_LIST) {
				getSupportActionBar().setDisplayShowCustomEnabled(false);
				getSupportActionBar().setNavigationMode(
						ActionBar.NAVIGATION_MODE_LIST);
				getSupportActionBar().setDisplayShowTitleEnabled(false);
				getSupportActionBar().setDisplayShowHomeEnabled(true);
			}
		} else if (fragment instanceof SportTrendFragment
				|| fragment instanceof SportTrendFragment
				|| fragment instanceof MyApplicationFragment
				|| fragment instanceof SettingsFragment) {
			getSupportActionBar().setDisplayShowHomeEnabled(true);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setCustomView(
					R.layout.action_bar_title_center_layout);
			mTitleView = (TextView) findViewById(R.id.action_bar_title);
		}
	}

	/**
	 * 栈处理
	 * 
	 * @param fragment
	 */
	public void switchHomeAsUpFragment(SherlockFragment fragment,
			boolean animation) {

		// Leaving list mode turns on standard navigation and custom views before the sub-screen's
		// custom layout is installed.
		if (!(getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST)) {
			getSupportActionBar().getCustomView().getId();
		} else {
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
		}

		// Hides title and home icon, installs action_bar_custom_layout, then pushes the fragment
		// so Back returns to the previous screen; popHomeAsUpFragment restores the bar afterwards.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);

		getSupportActionBar().setCustomView(R.layout.action_bar_custom_layout);
		addFragmentToBack(fragment, animation);
	}

	/**
	 * Fragment切换处理
	 * 
	 * @param fragment
	 */
	public void switchFragment(SherlockFragment fragment) {

		// Review screens need list navigation; every other screen uses a centred title in standard
		// mode. The bar is changed only when the mode must switch, so otherwise mTitleView keeps
		// the view found earlier.
		if (fragment instanceof SportReviewFrament
				|| fragment instanceof SleepReviewFrament) {
			if (!(getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST)) {
				getSupportActionBar().setDisplayShowCustomEnabled(false);
				reDisplayActionBar();
			}
		} else if (getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setNavigationMode(
					ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setCustomView(
					R.layout.action_bar_title_center_layout);
			mTitleView = (TextView) findViewById(R.id.action_bar_title);
		}

		changeMainFramentContent(fragment);

		// Handler() binds to the calling thread's looper, so switchFragment must be called on the
		// main thread; the menu closes 50 ms after the replace is requested.
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				getSlidingMenu().showContent();
			}
		}, 50);
	}

	public void setActionBarTitle(int resId) {
		if (mTitleView != null) {
			mTitleView.setText(resId);
		}
	}

	/**
	 * Changes only the right padding and keeps the other three sides. It requires mTitleView to be
	 * set, or it throws NullPointerException.
	 */
	public void setActionBarTitlePadding(int padding) {
		mTitleView.setPadding(mTitleView.getPaddingLeft(),
				mTitleView.getPaddingTop(), padding,
				mTitleView.getPaddingBottom());
	}

	public void addOnDatasTransferListener(
			OnDatasTransferListenner onDatasTransferListenner) {
		// Null is ignored here and in removeOnDatasTransferListener, so the notify loops never
		// meet a null listener.
		if (onDatasTransferListenner != null) {
			mOnDatasTransferListenners.add(onDatasTransferListenner);
		}
	}

	public void removeOnDatasTransferListener(
			OnDatasTransferListenner onDatasTransferListenner) {
		if (onDatasTransferListenner != null) {
			mOnDatasTransferListenners.remove(onDatasTransferListenner);
		}
	}

	public void notifyDatasTransfered() {
		for (OnDatasTransferListenner item : mOnDatasTransferListenners) {
			item.OnDatasTransfered();
		}
	}

	// 极光推送参数刷新
	public void notifyPushNotification() {
		// Reached from MessageReceiver when a push message's extras match a known category.
		for (OnDatasTransferListenner item : mOnDatasTransferListenners) {
			item.OnPushNotification();
		}
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {

		// Position 0 shows the sport review and 1 the sleep review. Any other position changes
		// nothing but is still reported as handled by returning true.
		switch (itemPosition) {
		case 0:
			changeMainFramentContent(mFragmentWareHouse.getSportReviewFragment());
			break;
		case 1:
			changeMainFramentContent(mFragmentWareHouse.getSleepReviewFragment());
			break;
		default:
			break;
		}
		return true;
	}

	private void BleNoSupportDialog() {
		// Not cancelable, and the first Back press is swallowed, so the confirm button, which
		// finishes the activity, is the way to close it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.device_ble_no_support);
		builder.setPositiveButton(R.string.device_ble_no_support_confirm,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) { // 屏蔽返回键
					return true;
				} else {
					return false;
				}
			}

		});
		builder.setCancelable(false);
		builder.create().show();
	}

	public void syncDatasErrorDialog(final String resStr) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(resStr);
		builder.setNegativeButton(R.string.app_exit_confirm_ok,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		builder.setPositiveButton(R.string.sync_datas_err_feedback,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 崩溃日志反馈
						CrashHandler handler = CrashHandler.getInstance();
						try {
							handler.storeErrInfoToDisk(
									mAppApplication.getAndroidId() + "##"
											+ resStr, "_ble");

						} catch (Exception e) {
							e.printStackTrace();
						}
						dialog.dismiss();
					}

				});

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) { // 屏蔽返回键
					return true;
				} else {
					return false;
				}
			}

		});
		builder.setCancelable(false);
		builder.create().show();
	}

	private void systemBleAdapterDisabled() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.ble_disabled);
		// The negative button, labelled as a check, asks the handler to check the adapter again
		// after dismissing; the positive button only dismisses.
		builder.setNegativeButton(R.string.ble_enabled_check,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (mAppApplication.isDeviceBleSupport()) {
							mSmartBleHandler.checkBleAdapterEnabled();
						}
					}
				});
		builder.setPositiveButton(R.string.app_exit_confirm_cancel,
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) { // 屏蔽返回键
					return true;
				} else {
					return false;
				}
			}
		});
		builder.setCancelable(false);
		builder.create().show();
	}

	/**
	 * AppExit dialog
	 */
	private void exitConfirmDialog() {

		if (bottomPanel.isOpen()) {
			bottomPanel.setOpen(false, true);
			return;
		}

		// With the menu closed, Back opens it instead of exiting. From the main content with the
		// panel open, the exit dialog therefore needs three presses: close panel, open menu, ask.
		if (!getSlidingMenu().isMenuShowing()) {
			toggle();
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.app_exit_confirm_message);
		builder.setTitle(R.string.app_exit_confirm);

		builder.setNegativeButton(R.string.app_exit_confirm_ok,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}

				});

		builder.setPositiveButton(R.string.app_exit_confirm_cancel,
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	// 点击导航返回键处理
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (mCustomFragmentListener == null) {
				exitConfirmDialog();
				return true;
			} else {
				// A fragment handler that returns true has consumed Back; the event then goes on
				// to super.onKeyUp.
				if (!mCustomFragmentListener.onKeyDown(keyCode, event)) {
					exitConfirmDialog();
					return true;
				}
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ShareSDK.stopSDK(this);

		// Balances the registerReceiver call made in onCreate.
		unregisterReceiver(mMessageReceiver);

		stopAlarmTasks();

		if (mAppApplication.isDeviceBleSupport()) {
			mSmartBleHandler.onAppExit();
		}
	}

	// /////////////////////////////////////////////////////////////////////////////////////
	// ///////////////////////////////JPUSH服务///////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Priority matters only for ordered broadcasts; being registered in code, the receiver
		// gets broadcasts only while this activity is alive.
		filter.setPriority(1000);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	/**
	 * A non-static inner class, so it can call notifyPushNotification on this activity. Only
	 * messages whose extras pass PushCategory.containKeyWords reach the listeners.
	 */
	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String extras = intent.getStringExtra(KEY_EXTRAS);
				if (PushCategory.containKeyWords(extras)) {
					notifyPushNotification();
				}
			}
		}
	}
}
