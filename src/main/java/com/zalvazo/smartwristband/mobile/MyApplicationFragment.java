/*
 * Runs the "my application" screen inside MainActivity: a time-sync switch, buttons opening the
 * sport-type and instructions pages, and an unbind button for the paired wristband. The action-bar
 * send item starts a BLE connection through the SmartBleHandler singleton with this fragment as
 * its listener. The listener callbacks then show a progress dialog, write the clock once services
 * are discovered, and store success in AppConfig under "application_time_sync". That flag and the
 * stored device address decide whether the switch can be toggled, and unbinding clears both. The
 * listener is detached in onPause, unless a sync is still running, so callbacks stop once the
 * screen leaves.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.zalvazo.smartwristband.ble.SmartBleHandler;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.StringUtils;
import com.zalvazo.smartwristband.mobile.view.Switch;

public class MyApplicationFragment extends OriginalFragment implements View.OnClickListener,SmartBleHandler.OnBleDeviceStateListener{
	
	private View rootView;
	private Switch switch_syn;
	private Button btn_sport_type;
	private Button btn_instructions;
	private Button btn_unconnect;
	/**
	 * Action-bar item id matched in onOptionsItemSelected to start a time sync.
	 */
	private static final int MENU_SAVE = Menu.FIRST + 10;   //数据同步
	private ProgressDialog mSyncProgressDialog;             //数据同步时显示的加载对话框
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast means this fragment can only attach to a MainActivity; any other host throws
		// ClassCastException.
		hostActivity = (MainActivity)activity;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.my_apply, null);
		initView();
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initSwitchButton();
		hostActivity.setActionBarTitlePadding(0);
		hostActivity.setActionBarTitle(R.string.myapply);
		initProgressDialog();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The bottom panel stays hidden from resume until onDestroy restores it; pausing alone
		// does not bring it back.
		hostActivity.setBottomPanelVisibility(View.GONE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// peekInstance can return null when no handler exists, so it is checked before the
		// listener is cleared. A time sync still running keeps it, so its callbacks hide the
		// progress dialog and store the result.
		if(SmartBleHandler.peekInstance() != null && !mSyncProgressDialog.isShowing()){
			SmartBleHandler.peekInstance().setOnBleDeviceStateListener(null);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		hostActivity.setBottomPanelVisibility(View.VISIBLE);
	}
	
	public void initView(){
		switch_syn = (Switch)rootView.findViewById(R.id.switch_syn);
		btn_sport_type = (Button)rootView.findViewById(R.id.btn_sport_type);
		btn_instructions = (Button)rootView.findViewById(R.id.btn_instructions);
		btn_unconnect = (Button)rootView.findViewById(R.id.btn_unconnect);
		btn_sport_type.setOnClickListener(this);
		btn_instructions.setOnClickListener(this);
		btn_unconnect.setOnClickListener(this);
	}
	
	private void initSwitchButton() {
		String syn = AppConfig.getInstance(hostActivity).getConfig("application_time_sync");
		// A missing or zero flag means no sync has succeeded, so the switch starts off and stays
		// toggleable; any other number means a sync already happened, so it is shown on and
		// locked.
		if(StringUtils.isEmpty(syn) || "0".equals(syn)){
			switch_syn.setTrackResource(R.drawable.bg_no);
			switch_syn.setChecked(false);
			switch_syn.setEnabled(true);
		}else{
			switch_syn.setChecked(true);
			switch_syn.setEnabled(false);
			switch_syn.setTrackResource(R.drawable.bg_yes);
		}
		String mac = AppConfig.getInstance(hostActivity).getConfig("remote.ble.address");
		// Without a stored device address there is nothing to sync with, so the switch is disabled
		// in either case.
		if(StringUtils.isEmpty(mac)){
			switch_syn.setEnabled(false);
		}
		switch_syn.setThumbResource(R.drawable.bg_thumb);
		// Toggling only swaps the track drawable; nothing is sent until the send menu item is
		// pressed.
		switch_syn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	if (isChecked) {
					switch_syn.setTrackResource(R.drawable.bg_yes);
				} else {
					switch_syn.setTrackResource(R.drawable.bg_no);
				}
			}
		});
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sport_type:
			hostActivity.switchHomeAsUpFragment(new SportTypeFragment(), true);
			break;
		case R.id.btn_instructions:
			hostActivity.switchHomeAsUpFragment(new InstructionsFragment(), true);
			break;
		case R.id.btn_unconnect:
			disconnectDevicesDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(Menu.NONE, MENU_SAVE, 0, "save")
				.setTitle(R.string.send)
				.setIcon(R.drawable.save_selector)
				.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM);
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SAVE:
			syncTimeToDevice();
			break;
		case android.R.id.home:
			hostActivity.toggle();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * 同步时间
	 */
	private void syncTimeToDevice() {
		String syn = AppConfig.getInstance(hostActivity).getConfig("application_time_sync");
		// A sync starts only when the switch is on and no flag is stored; otherwise the menu press
		// does nothing. The rest runs through the listener callbacks, beginning with startConnect.
		if(switch_syn.isChecked() && StringUtils.isEmpty(syn)){
			if(SmartBleHandler.peekInstance() != null){
				SmartBleHandler.peekInstance().setOnBleDeviceStateListener(this);
				SmartBleHandler.peekInstance().connectGATT();
			}else{
				// No handler instance is taken to mean BLE is unsupported.
				Toast.makeText(hostActivity, R.string.ble_no_support, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 与蓝牙解除绑定提示框
	 */
	private void disconnectDevicesDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
		builder.setMessage(R.string.app_ble_disconnect);
		builder.setNegativeButton(R.string.app_exit_confirm_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//弹出提示信息
				String mac = AppConfig.getInstance(hostActivity).getConfig("remote.ble.address");
				// The success toast appears only if a device was bound, but the name, address and
				// sync flag are removed either way and the switch is reset to off.
				if(!StringUtils.isEmpty(mac)){
					Toast.makeText(hostActivity, R.string.unconnect_succ, Toast.LENGTH_SHORT).show();
				}
				AppConfig.getInstance(hostActivity).removeConfig("remote.ble.name");
				AppConfig.getInstance(hostActivity).removeConfig("remote.ble.address");
				AppConfig.getInstance(hostActivity).removeConfig("application_time_sync");
				switch_syn.setChecked(false);
				switch_syn.setTrackResource(R.drawable.bg_no);
				hostActivity.setBottomPanelShowSyncLayout();
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(R.string.app_exit_confirm_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Swallowing the first back press, together with setCancelable(false), keeps the
				// dialog up until a button is chosen.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
					return true;
				}
				return false;
			}
		});
		
		builder.setCancelable(false);
		builder.create().show();
	}

	private void showPDialog(){
		// Both helpers check the showing state, so repeated callbacks never show or dismiss the
		// dialog twice.
		if(mSyncProgressDialog != null && !mSyncProgressDialog.isShowing()){
			mSyncProgressDialog.show();
		}
	}
	
	private void hidePDialog(){
		if(mSyncProgressDialog != null && mSyncProgressDialog.isShowing()){
			mSyncProgressDialog.dismiss();
		}
	}
	
	/**
	 * 初始化数据同步对话框
	 */
	private void initProgressDialog() {
		mSyncProgressDialog = new ProgressDialog(hostActivity);
        mSyncProgressDialog.setMessage(hostActivity.getResources().getString(R.string.sync_datas_please_wait));
		mSyncProgressDialog.setIndeterminate(true);
		mSyncProgressDialog.setCancelable(false);
		
		mSyncProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// As with the unbind dialog, back is swallowed so the spinner stays until a
				// connection callback hides it.
				if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
					return true;
				}
				return false;
			}
		});
	}
	
	@Override
	public void startConnect() {
		showPDialog();
	}

	@Override
	public void ConnectTimeout() {
		hidePDialog();
		// On timeout the switch goes back off, so the user must turn it on again before the next
		// send.
		switch_syn.setTrackResource(R.drawable.bg_no);
		switch_syn.setChecked(false);
	}

	@Override
	public void DeviceConnected() {
	}

	@Override
	public void primaryServiceDiscover() {
		// The clock is written once primary services are discovered; the write's completion
		// arrives in gattWriteSucc.
		SmartBleHandler.peekInstance().setClockToDevice();
	}

	@Override
	public void gattInternalErr() {
		// An internal GATT error only hides the spinner; the switch stays on, so send can be
		// retried.
		hidePDialog();
	}

	@Override
	public void gattWriteSucc(int states) {
		hidePDialog();
		Toast.makeText(hostActivity, "gatt write succ", Toast.LENGTH_SHORT).show();
		SmartBleHandler.peekInstance().disConnectGATTServer();
		// Storing the time in ms, as a data sync does, gives the panel its last sync, makes
		// initSwitchButton show the switch on and locked, and makes syncTimeToDevice skip further
		// syncs until unbinding removes the flag.
		AppConfig.getInstance(hostActivity).setConfig("application_time_sync", String.valueOf(System.currentTimeMillis()));
	}

	@Override
	public void gattReadSucc(byte[] data, int states) {
	}

	@Override
	public void gattNotification(byte[] data, int states) {
	}

	@Override
	public void gattDescriptionWirte(int states) {
	}
}
