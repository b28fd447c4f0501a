/*
 * Fills the sliding menu: a radio group whose selection swaps MainActivity's content to a fragment
 * taken from FragmentWareHouse, and a header with the signed-in user's name and avatar. Tapping
 * the name text opens UserLoginActivity for a result, and on return the header is refreshed and
 * the menu toggled. Each navigation helper checks that the host is a MainActivity before
 * switching.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.zalvazo.smartwristband.bitmapCache.ImageCacheLoader;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.StringUtils;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.mobile.view.MarqueeText;
import com.zalvazo.smartwristband.mobile.view.RoundedImageView;

/**
 * 滑动菜单的内容
 * 
 */
public class NavigateFrament extends OriginalFragment implements
		RadioGroup.OnCheckedChangeListener, View.OnClickListener {

	private View view;
	private RadioGroup mNavRadiogroup;
	private FragmentWareHouse mFragmentWareHouse;
	private RoundedImageView mIconImage;
	private MarqueeText mLoginButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.navigate, null);
		mIconImage = (RoundedImageView) view.findViewById(R.id.nav_touxiang);
		mLoginButton = (MarqueeText) view.findViewById(R.id.tv_login);
		mLoginButton.setOnClickListener(this);
		// The header is filled as soon as its views exist, before the activity is created.
		displayUserInfo();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mNavRadiogroup = (RadioGroup)view.findViewById(R.id.nav_radiogroup);
		mNavRadiogroup.setOnCheckedChangeListener(this);
		// The radio listener and the warehouse are both set in this method, so no selection
		// reaches the goto helpers before the warehouse exists.
		mFragmentWareHouse = FragmentWareHouse.getInstance(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tv_login:
			Intent intent = new Intent(hostActivity, UserLoginActivity.class);
			// Request code 1000 is matched in onActivityResult; StartMode 2 is passed for
			// UserLoginActivity to interpret.
			intent.putExtra("StartMode", 2);
			startActivityForResult(intent, 1000);
			break;
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup radiogroup, int checkId) {
		switch (checkId) {
		case R.id.rb_main:
			gotoMainFragment();
			break;
		case R.id.rb_target:
			gotoSportTargetFragment();
			break;
		case R.id.rb_tendency:
			gotoSportTendencyFragment();
			break;
		case R.id.rb_myapply:
			gotoMyApplayFragment();
			break;
		case R.id.rb_setting:
			gotoSettingFragment();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 显示用户信息
	 */
	public void displayUserInfo() {
		AppServerManager serverManager = AppServerManager.getInstance((AppApplication)hostActivity.getApplication());
		if(serverManager.isLogining()){
			// While logged in, the name text is disabled so it no longer opens the login screen; a
			// missing name shows as empty text.
			mLoginButton.setEnabled(false);
			//user name
			String username = AppConfig.getInstance(hostActivity).getConfig("user.name");
			//user head image
			String headIcon = AppConfig.getInstance(hostActivity).getConfig("user.headicon");
			if(StringUtils.isEmpty(username)){
				mLoginButton.setText("");
			}else{
				mLoginButton.setText(username);
			}
			// The avatar is loaded through the image cache, with fade-in off, only when a
			// head-icon value is stored; otherwise the current image is kept.
			if(!StringUtils.isEmpty(headIcon)){
				ImageCacheLoader.getInstance(hostActivity).setImageFadeIn(false);
	    		ImageCacheLoader.getInstance(hostActivity).loadImage(headIcon, mIconImage);
			}
		}else{
			// Logged out: the text becomes the login prompt and is clickable again, and the avatar
			// goes back to the default drawable.
			mLoginButton.setText(R.string.login);
			mLoginButton.setEnabled(true);
			mIconImage.setImageResource(R.drawable.bg_touxiang);
		}
	}

	private void gotoMainFragment() {
		Activity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			MainActivity mainAct = (MainActivity) activity;
			// The action bar's selected navigation tab picks the main page: index 0 shows the
			// sport review, any other index the sleep review.
			int index = mainAct.getSupportActionBar().getSelectedNavigationIndex();
			if (index == 0) {
				mainAct.switchFragment(mFragmentWareHouse.getSportReviewFragment());
			} else {
				mainAct.switchFragment(mFragmentWareHouse.getSleepReviewFragment());
			}
		}
	}

	private void gotoSportTargetFragment() {
		Activity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			MainActivity mainAct = (MainActivity) activity;

			mainAct.switchFragment(mFragmentWareHouse.getSportGoalFragment());
		}
	}

	private void gotoSportTendencyFragment() {
		Activity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			MainActivity mainAct = (MainActivity) activity;

			mainAct.switchFragment(mFragmentWareHouse.getSportTrendFragment());
		}
	}

	private void gotoMyApplayFragment() {
		Activity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			MainActivity mainAct = (MainActivity) activity;

			mainAct.switchFragment(mFragmentWareHouse.getMyApplicationFragment());
		}
	}

	private void gotoSettingFragment() {
		Activity activity = getActivity();
		if (activity != null && activity instanceof MainActivity) {
			MainActivity mainAct = (MainActivity) activity;
			mainAct.switchFragment(mFragmentWareHouse.getSettingsFragment());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is not checked, so the header is refreshed and the menu toggled whether
		// or not login succeeded.
		switch (requestCode) {
		case 1000:
			displayUserInfo();
			hostActivity.toggle();
			break;
		}
	}
}
