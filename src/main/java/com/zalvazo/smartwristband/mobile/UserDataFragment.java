/*
 * Edits the user's sex, birth date, height and weight, and saves them in three steps: a BLE write
 * to the wristband, then a server upload, then local config. Values start from AppConfig in
 * initDatas, change through the date and wheel dialogs, and are kept in the mUserBorn*,
 * mUserHeight and mUserWeight fields. The save menu item registers this fragment as the BLE
 * listener and connects. primaryServiceDiscover writes to the device, gattWriteSucc disconnects
 * and submits to the server, and only the server's success callback writes the config. The
 * progress dialog is shown on startConnect and hidden on a timeout, a GATT error or either server
 * result.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;
import com.zalvazo.smartwristband.ble.SmartBleHandler;
import com.zalvazo.smartwristband.mobile.adapter.ArrayWheelAdapter;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.StringUtils;
import com.zalvazo.smartwristband.mobile.common.TimeUtils;
import com.zalvazo.smartwristband.mobile.data.mode.ResultInfo;
import com.zalvazo.smartwristband.mobile.data.mode.UserInformation;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.mobile.view.RoundedImageView;
import com.zalvazo.smartwristband.mobile.view.WheelView;

/**
 * The fields below, not the text views, are what get written to the device, the server and the
 * config; the labels only mirror them.
 */
public class UserDataFragment extends CustomFragment implements View.OnClickListener,
		SmartBleHandler.OnBleDeviceStateListener {

	private View mRootView;
	private RadioGroup mSexRadioGroup;
	private View mUserBornDateView;
	private View mUserHeightView;
	private View mUserWeightView;

	private TextView mUserBornText;
	private TextView mUserHeightText;
	private TextView mUserWeightText;

	/**
	 * Fallback birth date, used when "user.born.date" is empty or doesn't split into three parts;
	 * the month is 1-based here, unlike DatePicker's 0-based month.
	 */
	private int mUserBornYear = 1949;
	private int mUserBornMonthOfYear = 10;
	private int mUserBornDayOfMonth = 1;

	/**
	 * Height in cm and weight in kg; the wheel picker can only produce 0 to 299.
	 */
	private int mUserHeight = 170;
	private int mUserWeight = 65;
	private ProgressDialog mSyncProgressDialog;
	private RoundedImageView mNavTouxiang;
	private TextView mUserDataName;

	/**
	 * Item id of the save action, matched in onOptionsItemSelected.
	 */
	private static final int MENU_TIME = 3;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.user_data_layout, null);
		// Created here so it exists before any BLE callback calls showPDialog or hidePDialog.
		initProgressDialog();
		return mRootView;
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Selecting this item starts the chain of BLE write, then server submit, then config save.
		menu.add(Menu.NONE, MENU_TIME, Menu.NONE, "idea").setTitle(R.string.send)
				.setIcon(R.drawable.save_selector).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TIME:
			// With no BLE handler only a toast appears and nothing is written to the device,
			// server or config.
			if (SmartBleHandler.peekInstance() != null) {
				// Start ble connect to GATTServer to Discover service make sure
				// are Ble operations
				SmartBleHandler.peekInstance().setOnBleDeviceStateListener(this);
				SmartBleHandler.peekInstance().connectGATT();
			} else {
				Toast.makeText(hostActivity, R.string.ble_no_support, Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.user_title, 160);
		// initViews must come first because initDatas writes into the views it looks up.
		initViews();
		initDatas();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (SmartBleHandler.peekInstance() != null && !mSyncProgressDialog.isShowing()) {
			// After unregistering, later BLE events no longer reach this fragment; a save still
			// running keeps it, so it goes on to the device write and the server step.
			SmartBleHandler.peekInstance().setOnBleDeviceStateListener(null);
		}
	}

	/**
	 * init view
	 */
	private void initViews() {
		mSexRadioGroup = (RadioGroup) mRootView.findViewById(R.id.radio);
		mUserBornDateView = mRootView.findViewById(R.id.linear_birthday);
		mUserHeightView = mRootView.findViewById(R.id.linear_height_result);

		mUserWeightView = mRootView.findViewById(R.id.linear_weight_result);

		mUserBornText = (TextView) mRootView.findViewById(R.id.tv_birthday_time);

		mUserHeightText = (TextView) mRootView.findViewById(R.id.tv_height_result);

		mUserWeightText = (TextView) mRootView.findViewById(R.id.tv_weight_result);

		RadioButton buttonMan = (RadioButton) mRootView.findViewById(R.id.radio_man);
		RadioButton buttonWoman = (RadioButton) mRootView.findViewById(R.id.radio_woman);
		mNavTouxiang = (RoundedImageView) mRootView.findViewById(R.id.nav_touxiang);
		mUserDataName = (TextView) mRootView.findViewById(R.id.user_data_name);

		buttonMan.setEnabled(true);
		buttonWoman.setEnabled(true);

		// Only these three rows get click handlers; sex is read from the radio group each time
		// getUserSex is called.
		mUserBornDateView.setOnClickListener(this);
		mUserHeightView.setOnClickListener(this);
		mUserWeightView.setOnClickListener(this);
	}

	/**
	 * init datas
	 */
	private void initDatas() {

		AppConfig appConfig = AppConfig.getInstance(getActivity());
		AppServerManager appServerManager = AppServerManager
				.getInstance((AppApplication) getActivity().getApplication());
		int userSex = 0;
		// The stored form is "year/month/day" with a 1-based month, so "1990/5/20" gives 1990, 5
		// and 20; a non-numeric part makes parseInt throw NumberFormatException.
		if (!StringUtils.isEmpty(appConfig.getConfig("user.born.date"))) {
			String[] dates = appConfig.getConfig("user.born.date").split("/");
			if (dates != null && dates.length == 3) {
				mUserBornYear = Integer.parseInt(dates[0]);
				mUserBornMonthOfYear = Integer.parseInt(dates[1]);
				mUserBornDayOfMonth = Integer.parseInt(dates[2]);
			}
		}
		if (!StringUtils.isEmpty(appConfig.getConfig("user.height"))) {
			// saveInfoToConf stores these as plain decimal strings.
			mUserHeight = Integer.parseInt(appConfig.getConfig("user.height"));
		}
		if (!StringUtils.isEmpty(appConfig.getConfig("user.weight"))) {
			mUserWeight = Integer.parseInt(appConfig.getConfig("user.weight"));
		}
		if (!StringUtils.isEmpty(appConfig.getConfig("user.sex"))) {
			// 1 is man and 2 is woman, matching getUserSex; 0 leaves no button checked by this
			// code.
			userSex = Integer.parseInt(appConfig.getConfig("user.sex"));
		}
		// The head icon and name are only shown when the server manager reports a login.
		if (appServerManager.isLogining()) {
			if (!StringUtils.isEmpty(appConfig.getConfig("user.headicon"))) {
                                ImageCacheLoader.getInstance(hostActivity).setImageFadeIn(false);
				ImageCacheLoader.getInstance(hostActivity).loadImage(appConfig.getConfig("user.headicon"),
						mNavTouxiang);
			}
			if (!StringUtils.isEmpty(AppConfig.getInstance(hostActivity).getConfig("user.name"))) {
				mUserDataName
						.setText(AppConfig.getInstance(hostActivity).getConfig("user.name"));
			}
		}
		// init sex
		if (userSex == 1) {
			mSexRadioGroup.check(R.id.radio_man);
		} else if (userSex == 2) {
			mSexRadioGroup.check(R.id.radio_woman);
		}
		mUserBornText.setText(new StringBuilder().append(mUserBornYear).append("/").append(mUserBornMonthOfYear)
				.append("/").append(mUserBornDayOfMonth));
		// The "cm" and "kg" suffixes matter because onClick strips them to parse the current value
		// back out of the label.
		mUserHeightText.setText(new StringBuilder().append(mUserHeight).append("cm"));
		mUserWeightText.setText(new StringBuilder().append(mUserWeight).append("kg"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear_birthday:
			// DatePickerDialog takes a 0-based month, so a stored 10 opens on index 9; onDateSet
			// adds 1 back before storing it.
			DatePickerDialog dateDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// DatePicker months are counted from 0
					monthOfYear = monthOfYear + 1;
					mUserBornText.setText(new StringBuilder().append(year).append("/").append(monthOfYear)
							.append("/").append(dayOfMonth));

					// Only the fields change here; nothing is saved until the save action's chain
					// completes.
					mUserBornYear = year;
					mUserBornMonthOfYear = monthOfYear;
					mUserBornDayOfMonth = dayOfMonth;
				}
			}, mUserBornYear, mUserBornMonthOfYear - 1, mUserBornDayOfMonth);
			dateDialog.show();
			break;
		case R.id.linear_height_result:
			// Reads the current value back from the label, so "170cm" becomes 170, which presets
			// the three wheels.
			showPickerDialog(R.string.set_height_title, mUserHeightText,
					Integer.parseInt(mUserHeightText.getText().toString().replace("cm", "")));
			break;
		case R.id.linear_weight_result:
			showPickerDialog(R.string.set_weight_title, mUserWeightText,
					Integer.parseInt(mUserWeightText.getText().toString().replace("kg", "")));
			break;
		default:
			break;
		}
	}
	
	/**
	 * @return 1 for man, 2 for woman, 0 if none is checked
	 */
	private int getUserSex(){
		// Evaluated on each call, so the device write and the server submit each see the selection
		// at that moment.
		return mSexRadioGroup.getCheckedRadioButtonId() == R.id.radio_man?1:
			mSexRadioGroup.getCheckedRadioButtonId() == R.id.radio_woman?2:0;
	}
	/**
	 * save to conf files
	 */
	private void saveInfoToConf(){
		AppConfig appConfig = AppConfig.getInstance(getActivity());
		// Uses the same keys and slash format that initDatas parses, so the values come back when
		// the screen reopens.
		appConfig.setConfig("user.born.date", new StringBuilder().append(mUserBornYear).append("/")
				.append(mUserBornMonthOfYear).append("/").append(mUserBornDayOfMonth).toString());
		appConfig.setConfig("user.height", String.valueOf(mUserHeight));
		appConfig.setConfig("user.weight", String.valueOf(mUserWeight));
		appConfig.setConfig("user.sex", String.valueOf(getUserSex()));
	}

	/**
	 * show picker dialog
	 * 
	 * @param titleResId
	 * @param text
	 */
	public void showPickerDialog(final int titleResId, final TextView text, int index) {

		// Gets the hundreds, tens and units digits appended once, when Confirm is pressed.
		final StringBuilder sb = new StringBuilder();
		// The hundreds wheel offers only 0 to 2, which caps the result at 299.
		final String[] hundreds = { "0 ", "1 ", "2 " };
		final String[] Item = { "0 ", "1 ", "2 ", "3 ", "4 ", "5 ", "6 ", "7 ", "8 ", "9 " };

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		AlertDialog dialog = builder.create();
		dialog.setTitle(titleResId);
		View view_dialog = LayoutInflater.from(getActivity()).inflate(R.layout.data_dialog, null);

		final WheelView catalogWheel = (WheelView) view_dialog.findViewById(R.id.wheel);
		final WheelView catalogWheel1 = (WheelView) view_dialog.findViewById(R.id.wheel1);
		final WheelView catalogWheel2 = (WheelView) view_dialog.findViewById(R.id.wheel2);

		catalogWheel.setIsRoll(true);
		catalogWheel1.setIsRoll(true);
		catalogWheel2.setIsRoll(true);

		// Confirm sits in the negative-button slot and Cancel in the neutral slot; only Confirm
		// changes any value.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						sb.append(catalogWheel.getCurrentItem());
						sb.append(catalogWheel1.getCurrentItem());
						sb.append(catalogWheel2.getCurrentItem());
						
						// With wheels at 1, 7 and 5 the string is "175", giving 175; "065" parses
						// to 65. The title id decides whether the number is a height or a weight.
						int index = Integer.parseInt(sb.toString());
						if (titleResId == R.string.set_height_title) {
							text.setText(new StringBuilder().append(index).append("cm"));
							mUserHeight = index;
						} else if (titleResId == R.string.set_weight_title) {
							text.setText(new StringBuilder().append(index).append("kg"));
							mUserWeight = index;
						}
					}
				});

		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		catalogWheel.setVisibleItems(5);
		catalogWheel1.setVisibleItems(5);
		catalogWheel2.setVisibleItems(5);

		// Only the tens and units wheels wrap around; the hundreds wheel stops at its ends.
		catalogWheel1.setCyclic(true);
		catalogWheel2.setCyclic(true);

		catalogWheel.setAdapter(new ArrayWheelAdapter<String>(hundreds));
		catalogWheel1.setAdapter(new ArrayWheelAdapter<String>(Item));
		catalogWheel2.setAdapter(new ArrayWheelAdapter<String>(Item));

		// Splits the current value into wheel positions: 65 gives 0, 6 and 5.
		catalogWheel.setCurrentItem(index / 100);
		catalogWheel1.setCurrentItem(index / 10 % 10);
		catalogWheel2.setCurrentItem(index % 10);

		dialog.setView(view_dialog);
		// The dialog cannot be dismissed by Back or by touching outside, only through its buttons.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * show sync data dialog
	 */
	private void showPDialog() {
		// The showing checks make repeated show or hide calls harmless, since several callbacks
		// may hide the dialog.
		if (mSyncProgressDialog != null && !mSyncProgressDialog.isShowing()) {
			mSyncProgressDialog.show();
		}
	}

	/**
	 * hide sync data dialog
	 */
	private void hidePDialog() {
		if (mSyncProgressDialog != null && mSyncProgressDialog.isShowing()) {
			mSyncProgressDialog.dismiss();
		}
	}

	/**
	 * init ProgressDialog;
	 */
	private void initProgressDialog() {
		mSyncProgressDialog = new ProgressDialog(hostActivity);
		mSyncProgressDialog.setMessage(hostActivity.getResources().getString(R.string.sync_datas_please_wait));
		mSyncProgressDialog.setIndeterminate(true);
		mSyncProgressDialog.setCancelable(false);
		mSyncProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(android.content.DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consuming the first Back press keeps the user from leaving the dialog while the
				// device and server sync runs.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					return true;
				}
				return false;
			}
		});
	}

	private void sumbimtUserInfo() {
		AppServerManager appServerManager = AppServerManager
				.getInstance((AppApplication) hostActivity.getApplication());
		UserInformation userInfor = new UserInformation();
		userInfor.setUid((new StringBuilder().append(appServerManager.getUserId())).toString());
		// Age is only the current year minus the birth year; month and day are ignored.
		// primaryServiceDiscover uses the same rule.
		userInfor.setAge(TimeUtils.getCurrentYear() - mUserBornYear);
		userInfor.setSex(getUserSex());
		userInfor.setHeight(mUserHeight);
		userInfor.setWeight(mUserWeight);
		// Nickname and head icon come from config as they are, not from this screen.
		userInfor.setNickname(AppConfig.getInstance(hostActivity).getConfig("user.name"));
		userInfor.setHeadIcon(AppConfig.getInstance(hostActivity).getConfig("user.headicon"));
		userInfor.setBornDate(new StringBuilder().append(mUserBornYear).append("/").append(mUserBornMonthOfYear)
				.append("/").append(mUserBornDayOfMonth).toString());
		// Config is written only on success; on error the device already holds the new values, but
		// the config keeps the old ones.
		appServerManager.submitUserInformation(userInfor, new AppServerManager.PostDataCallback() {

			@Override
			public void PostDataSucc(Object datas) {
				hidePDialog();
				saveInfoToConf();
			}

			@Override
			public void PostDataError(ResultInfo result) {
				hidePDialog();
			}

		});
	}

	@Override
	public void startConnect() {
		// The dialog stays up through connection, discovery, the device write and the server
		// submit.
		showPDialog();
	}

	@Override
	public void ConnectTimeout() {
		hidePDialog();
	}
	
	/**
	 * Nothing happens on connection; the device write waits for service discovery.
	 */
	@Override
	public void DeviceConnected() {
	}
	
	/**
	 * Sends the current sex, age, height and weight from the fields to the wristband once its
	 * services are found.
	 */
	@Override
	public void primaryServiceDiscover() {
		//Write all info to the Device 
		SmartBleHandler.peekInstance().setUserInfoToDevice(getUserSex(), TimeUtils.getCurrentYear() - mUserBornYear, mUserHeight, mUserWeight);
	}

	@Override
	public void gattInternalErr() {
		hidePDialog();
	}

	@Override
	public void gattWriteSucc(int states) {
		//! Release connection and disconnect connect
		Toast.makeText(hostActivity, "gatt write succ", Toast.LENGTH_SHORT).show();
		// Disconnects before the server submit; the progress dialog stays until a server callback
		// hides it.
		SmartBleHandler.peekInstance().disConnectGATTServer();
		sumbimtUserInfo();
	}

	@Override
	public void gattNotification(byte[] data, int states) {
              //! Nothing to do in this 
		
	}

	@Override
	public void gattReadSucc(byte[] data, int states) {
              //! Nothing to do in this
		
	}

	@Override
	public void gattDescriptionWirte(int states) {
             //! Nothing to do in this	
	}
}
