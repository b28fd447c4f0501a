/*
 * Lets the user send written feedback together with a contact number. A send item in the action
 * bar checks both fields and, when both hold text, shows the loading bar and posts them through
 * AppServerManager.userFeedback. The server callback hides the bar and reports success or failure
 * with a toast.
 */
package com.zalvazo.smartwristband.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwristband.mobile.data.mode.ResultInfo;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.mobile.view.LoadingBar;

public class FeedbackFragment extends CustomFragment{
	private static final int MENU_TIME 				= 3;
	private View			mRootView;
	private LoadingBar		mLoadingBar				= null;
	private EditText		mFeedbackInfo 			= null;
	private EditText		mFeedbackPhone			= null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.feedback_layout, null);
		initView();
		
		// The title views were found in CustomFragment.onCreate, which runs before this method, so
		// setting the title here works.
		setTitle(R.string.feedback, 180);
		
		return mRootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// onOptionsItemSelected matches the item id MENU_TIME to start sending.
		menu.add(0, MENU_TIME, 0,"idea").setTitle(R.string.send).setIcon(R.drawable.send_selector).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_TIME:
			commitContact();
			break;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The bar is hidden on pause even while a request is still waiting for its reply.
		hideLoading();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		mFeedbackInfo = (EditText) mRootView.findViewById(R.id.feedback_edit);
		mFeedbackPhone = (EditText) mRootView.findViewById(R.id.feedback_edit_contact);
		mLoadingBar = (LoadingBar) mRootView.findViewById(R.id.feedback_loading);
		mLoadingBar.setText(getResources().getString(R.string.feedback_commiting));
	}
	
	private void commitContact(){
		// Only an exactly empty field is rejected, so text made of spaces counts as filled. The
		// feedback text is checked before the phone, and only the phone field takes focus.
		if(mFeedbackInfo.getText().toString().equals("")){
			showToast(R.string.feedback_commit_noinfo);
		}else if(mFeedbackPhone.getText().toString().equals("")){
			showToast(R.string.feedback_commit_nophone);
			mFeedbackPhone.requestFocus();
		}else{
			showLoading();
		}
	}
	
	/**
	 * Besides showing the bar, this method sends the request, passing the phone first and the
	 * feedback text second.
	 */
	private void showLoading(){
		mLoadingBar.setVisibility(View.VISIBLE);
		AppServerManager appServerManager = AppServerManager.getInstance((AppApplication)getActivity().getApplication());
		appServerManager.userFeedback(
				mFeedbackPhone.getText().toString(), 
				mFeedbackInfo.getText().toString(),
				new AppServerManager.PostDataCallback(){

					@Override
					public void PostDataSucc(Object datas) {
						hideLoading();
						showToast(R.string.feedback_ok);
					}

					@Override
					public void PostDataError(ResultInfo resultInfo) {
						hideLoading();
						showToast(R.string.feedback_err);
					}
					
				});
	}
	
	private void hideLoading(){
		mLoadingBar.setVisibility(View.GONE);
	}
	
	private void showToast(int resId){
		// the host, not getActivity(): the reply may come after the user left this screen
		Toast.makeText(hostActivity, resId, Toast.LENGTH_SHORT).show();
	}
}
