/*
 * Collects a newly registered user's birth date, height, weight and sex, prefills them from saved
 * config, and posts them to the app server. onCreate reads the "Uid" extra and builds the action
 * bar, then runs initViews before initDatas, because initDatas writes into the views that
 * initViews looks up. The date picker and the digit-wheel dialog write their results into the
 * shared m-fields and the row labels. Those fields feed both the server request and the config
 * save. The send menu item starts submitUserInfo, and the screen finishes whether the post
 * succeeds or fails.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwristband.mobile.adapter.ArrayWheelAdapter;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.StringUtils;
import com.zalvazo.smartwristband.mobile.common.TimeUtils;
import com.zalvazo.smartwristband.mobile.data.mode.ResultInfo;
import com.zalvazo.smartwristband.mobile.data.mode.UserInformation;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.mobile.view.LoadingBar;
import com.zalvazo.smartwristband.mobile.view.WheelView;

public class UserRegisterInformationActivity extends SherlockFragmentActivity
		implements View.OnClickListener {
	
	private RadioGroup mSexRadioGroup;
	private View mUserBornDateView;
	private View mUserHeightView;
	private View mUserWeightView;
	private TextView mUserBornText;
	private TextView mUserHeightText;
	private TextView mUserWeightText;
	
	/**
	 * Defaults used when config has no saved value; the month is kept 1 to 12, unlike the 0-based
	 * month DatePicker uses.
	 */
	private int mUserBornYear = 1949;
	private int mUserBornMonthOfYear = 10;
	private int mUserBornDayOfMonth = 1;
	private int mUserHeight = 170;
	private int mUserWeight = 65;
	
	private LoadingBar mLoadingBar = null;
	
	/**
	 * Stays -1 when the starting intent carries no "Uid" extra, and submitUserInfo then closes the
	 * screen without posting.
	 */
	private int mUserId = -1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mUserId = getIntent().getIntExtra("Uid", -1);
		//set custom title
		initActionBar();
        setContentView(R.layout.user_data_layout);
        initViews();
        initDatas();
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 21 is the id onOptionsItemSelected matches to trigger submission.
		menu.add(Menu.NONE, 21, Menu.NONE, "idea")
		.setTitle(R.string.send)
		.setIcon(R.drawable.save_selector)
		.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()){
			case 21:
				submitUserInfo();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void initActionBar(){
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(R.layout.action_bar_custom_layout);
		
		TextView titleText = (TextView) findViewById(R.id.text_title);
		// Replaces only the left padding with 80 pixels and keeps the other three paddings as they
		// are.
		titleText.setPadding(80, titleText.getPaddingTop(), titleText.getPaddingRight(),
				titleText.getPaddingBottom());
		titleText.setText(R.string.user_title);
		(findViewById(R.id.image_back)).setVisibility(View.GONE);
	}
	
	private void initViews(){
		mSexRadioGroup = (RadioGroup)findViewById(R.id.radio);
		mUserBornDateView = findViewById(R.id.linear_birthday);
		mUserHeightView = findViewById(R.id.linear_height_result);
		mUserWeightView = findViewById(R.id.linear_weight_result);
		mUserBornText = (TextView)findViewById(R.id.tv_birthday_time);
		mUserHeightText = (TextView)findViewById(R.id.tv_height_result);
		mUserWeightText = (TextView)findViewById(R.id.tv_weight_result);
		
		mUserBornDateView.setOnClickListener(this);
		mUserHeightView.setOnClickListener(this);
		mUserWeightView.setOnClickListener(this);
	}
	
	private void initDatas(){
		AppConfig config = AppConfig.getInstance(this);
		String value;
		int sex = 0;
		// Config keeps the date as "year/month/day"; a value that does not split into exactly
		// three parts leaves the defaults in place.
		if (!StringUtils.isEmpty((value = config.getConfig("user.born.date")))){
			String [] data = value.split("/");
			if (data != null && data.length == 3){
				mUserBornYear = Integer.parseInt(data[0]);
				mUserBornMonthOfYear = Integer.parseInt(data[1]);
				mUserBornDayOfMonth = Integer.parseInt(data[2]);
			}
		}
		if (!StringUtils.isEmpty((value = config.getConfig("user.height")))){
			mUserHeight = Integer.parseInt(value);
		}
		if (!StringUtils.isEmpty((value = config.getConfig("user.weight")))){
			mUserWeight = Integer.parseInt(value);
		}
		if (!StringUtils.isEmpty((value = config.getConfig("user.sex")))){
			sex = Integer.parseInt(value);
		}
		// Sex code 1 selects the man button and 2 the woman button; any other code leaves the
		// group's layout default.
		if (sex == 1){
			mSexRadioGroup.check(R.id.radio_man);
		} else if (sex == 2){
			mSexRadioGroup.check(R.id.radio_woman);
		}
		// Labels are built from the fields so they match what would be submitted, e.g. "170cm" and
		// "65kg" with the defaults.
		mUserBornText.setText(new StringBuilder()
		.append(mUserBornYear).append("/")
		.append(mUserBornMonthOfYear).append("/")
		.append(mUserBornDayOfMonth));
		mUserHeightText.setText(new StringBuilder()
			.append(mUserHeight).append("cm"));
		mUserWeightText.setText(new StringBuilder()
			.append(mUserWeight).append("kg"));
	}
	
	/**
	 * Inverse of the mapping used in initDatas: no checked button yields 0.
	 */
	private int getUserSex(){
		return mSexRadioGroup.getCheckedRadioButtonId() == R.id.radio_man ? 1 :
			(mSexRadioGroup.getCheckedRadioButtonId() == R.id.radio_woman ? 2 : 0);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear_birthday:
			// Passes month minus 1 because DatePicker months are 0-based, and the callback adds 1
			// back, so a stored 10 opens the picker at index 9.
			DatePickerDialog dialog = new DatePickerDialog(UserRegisterInformationActivity.this,
					new DatePickerDialog.OnDateSetListener() {
				
						@Override
						public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
							int month = monthOfYear + 1;
							mUserBornText.setText(new StringBuilder().append(year).append("/")
									.append(month).append("/")
									.append(dayOfMonth));
							mUserBornYear = year;
							mUserBornMonthOfYear = month;
							mUserBornDayOfMonth = dayOfMonth;
						}
					}, mUserBornYear, (mUserBornMonthOfYear - 1), mUserBornDayOfMonth);
			dialog.show();
			break;

		case R.id.linear_height_result:
			// The current value comes from the label with "cm" stripped, e.g. "170cm" gives 170,
			// so the label must keep exactly that suffix format.
			showPickerDialog(R.string.set_height_title, mUserHeightText,
					Integer.parseInt(mUserHeightText.getText().toString().replace("cm", "")));
			break;
		case R.id.linear_weight_result:
			showPickerDialog(R.string.set_weight_title, mUserWeightText,
					Integer.parseInt(mUserWeightText.getText().toString().replace("kg", "")));
			break;
		}
	}
	
	/**
	 * Only called after a successful post, so the local config never holds values the server
	 * rejected.
	 */
	private void saveInfoToConf(){
		AppConfig config = AppConfig.getInstance(this);
		config.setConfig("user.born.date", new StringBuilder()
			.append(mUserBornYear).append("/")
			.append(mUserBornMonthOfYear).append("/")
			.append(mUserBornDayOfMonth).toString());
		config.setConfig("user.height", String.valueOf(mUserHeight));
		config.setConfig("user.weight", String.valueOf(mUserWeight));
		config.setConfig("user.sex", String.valueOf(getUserSex()));
	}
	
	/**
	 * Edits a number from 0 to 299 with three wheels for hundreds, tens and units; the first wheel
	 * offers only 0 to 2. The title id decides whether the confirmed number updates height or
	 * weight.
	 */
	public void showPickerDialog(final int titleId, final TextView text , int value) {
		final WheelView catalogWheel, catalogWheel1, catalogWheel2;
		final StringBuilder sb = new StringBuilder();
		String [] array1 = new String[] {
				"0 ","1 ","2 "
		};
		String [] array2 = new String[] {
				"0 ","1 ","2 ","3 ","4 ","5 ",
				"6 ","7 ","8 ","9 "
		};
		final AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setTitle(titleId);
		View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.data_dialog,null);
		catalogWheel = (WheelView)view.findViewById(R.id.wheel);
		catalogWheel1 = (WheelView)view.findViewById(R.id.wheel1);
		catalogWheel2 = (WheelView)view.findViewById(R.id.wheel2);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Joins the three wheel indices as digits, e.g. indices 0, 6, 5 give
						// "065", which parseInt reads as 65.
						sb.append(catalogWheel.getCurrentItem())
						.append(catalogWheel1.getCurrentItem())
						.append(catalogWheel2.getCurrentItem());
						int value = Integer.parseInt(sb.toString());
						
						if (titleId == R.string.set_height_title){
							text.setText(new StringBuilder().append(value).append("cm"));
							mUserHeight = value;
						} else if (titleId == R.string.set_weight_title){
							text.setText(new StringBuilder().append(value).append("kg"));
							mUserWeight = value;
						}
					}
				});
		
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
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
		catalogWheel.setAdapter(new ArrayWheelAdapter<String>(array1));
		catalogWheel1.setAdapter(new ArrayWheelAdapter<String>(array2));
		catalogWheel2.setAdapter(new ArrayWheelAdapter<String>(array2));
		// Splits the starting value into digits, e.g. 170 gives wheel positions 1, 7 and 0.
		catalogWheel.setCurrentItem(value / 100);
		catalogWheel1.setCurrentItem(value / 10 % 10);
		catalogWheel2.setCurrentItem(value % 10);
		catalogWheel.setIsRoll(true);
		catalogWheel1.setIsRoll(true);
		catalogWheel2.setIsRoll(true);
		dialog.setView(view);
		// Not cancelable, so the dialog closes only through the confirm or cancel buttons.
		dialog.setCancelable(false);
		dialog.show();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Creates the loading dialog for id 0 and stores its LoadingBar. showLoading depends on
		// this, because mLoadingBar is set only once showDialog(0) has created the dialog.
		Dialog dialog = new Dialog(this, R.style.LoginDialogTheme);
		dialog.setContentView(R.layout.login_bar_layout);
		dialog.setCancelable(false);
		mLoadingBar = (LoadingBar)dialog.findViewById(R.id.login_loading_bar);
		return dialog;
	}
	
	private void showLoading(int strId){
		// showDialog must come first, since on the first call it runs onCreateDialog, which
		// assigns mLoadingBar before setText uses it.
		showDialog(0);
		mLoadingBar.setText(getResources().getString(strId));
	}
	
	private void hideLoading(){
		// Dismisses without removing, so the same dialog and LoadingBar are reused the next time
		// showLoading runs.
		dismissDialog(0);
		mLoadingBar.setText("");
	}
	
	private void submitUserInfo(){
		AppServerManager dm = AppServerManager.getInstance((AppApplication)getApplication());
		if (mUserId == -1){
			finish();
			return;
		}
		
		UserInformation userInfor = new UserInformation();
		userInfor.setUid(new StringBuilder(String.valueOf(mUserId)).toString());
		// Age is the current year minus the birth year, whether or not the birthday has passed
		// this year.
		userInfor.setAge(TimeUtils.getCurrentYear() - mUserBornYear);
		userInfor.setSex(getUserSex());
		userInfor.setHeight(mUserHeight);
		userInfor.setWeight(mUserWeight);
		// Nickname and head icon are passed through unchanged from the starting intent's extras.
		userInfor.setNickname(getIntent().getStringExtra("NickName"));
		userInfor.setHeadIcon(getIntent().getStringExtra("HeadIcon"));
		userInfor.setBornDate(new StringBuilder().append(mUserBornYear).append("/")
				.append(mUserBornMonthOfYear).append("/").append(mUserBornDayOfMonth).toString());
		
		showLoading(R.string.login_info_submit);
		// On success the entered values are saved to config before finishing. On error the screen
		// also finishes but skips the save, so config keeps its earlier values.
		dm.submitUserInformation(userInfor, new AppServerManager.PostDataCallback() {
			@Override
			public void PostDataSucc(Object datas) {
				hideLoading();
				saveInfoToConf();
				finish();
			}
			
			@Override
			public void PostDataError(ResultInfo result) {
				hideLoading();
				finish();
			}
		});
	}
}
