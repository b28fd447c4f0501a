/*
 * Scans for a Bluetooth LE device and saves the first one found as the remote device. onResume
 * starts the animations and a short CustomTimer; when it times out, the LE scan starts along with
 * a second timer of SCAN_TIMEOUT. The first scan result stops the scan, stores the device address
 * and name in AppConfig, leaves the screen and switches the bottom panel to its sync layout. If the
 * second timer times out first, the scan stops and a timeout message appears. onPause cancels any
 * pending timer, stops an active scan and restores the bottom panel hidden in onCreate and onResume.
 */
package com.zalvazo.smartwristband.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvazo.smartwristband.ble.SmartBleHandler;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.CustomTimer;
import com.zalvazo.smartwristband.mobile.common.CustomTimerCallback;

public class DevicesConnectFragment extends CustomFragment {
	private View rootView;
	private ImageView mImageViewUp;
	private ImageView mImageViewBottom;
	private TextView mDevices_sacn_text;

	private AnimationDrawable animationDrawableUp;
	private AnimationDrawable animationDrawableBottom;

	private BluetoothAdapter mBluetoothAdapter;

	/**
	 * Set from startLeScan's result, so it stays false when the scan could not start. onPause
	 * reads it to decide whether a scan needs stopping.
	 */
	private boolean isScaning;
	
	private CustomTimer		mDeviceScanTimer;
	private CustomTimer		mScanProcessTimer;
	private final int SCAN_TIMEOUT = 10;
	private static final boolean DEBUG = false;
	
	private CustomTimerCallback mPgScanCallback = new CustomTimerCallback() {
		@Override
		public void onTimeout() {
			// Shows the timeout text, freezes the lower animation on its static image and stops
			// the scan, all on the UI thread.
			hostActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("Test", "onTimeout");
					mDevices_sacn_text.setText(R.string.ble_scan_timeout);
					showImageViewBottom(false);

					scanBleDevices(false);
					isScaning = false;
				}
			});
		}

		@Override
		public void onTick(int lastTime) {
		}
	};
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hostActivity.setBottomPanelVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.device_scan_connect_layout,null);
		mImageViewUp = (ImageView) rootView.findViewById(R.id.devices_sacn_bg_up);
		mImageViewBottom = (ImageView) rootView.findViewById(R.id.devices_sacn_bg_down);
		mDevices_sacn_text = (TextView) rootView.findViewById(R.id.devices_sacn_text);
		setTitle(R.string.device_connect_scan);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
	}
	

	@Override
	public void onResume() {
		super.onResume();
		hostActivity.setBottomPanelVisibility(View.GONE);
		
		showImageViewUp(true);
		showImageViewBottom(true);
		mDevices_sacn_text.setText(R.string.ble_scaning);
		// The adapter is fetched on every resume, before the start timer can fire, because
		// startScan and stopScan both use it.
		mBluetoothAdapter = SmartBleHandler.peekInstance().getBluetoothAdapter();
		// The scan begins only when this timer times out. The timer then clears its own field, so
		// onPause finds nothing to stop.
		mScanProcessTimer = new CustomTimer(null, 3, new CustomTimerCallback() {
			@Override
			protected void onTick(int lastTime) {
			}
			@Override
			protected void onTimeout() {
				startScan();
				mScanProcessTimer = null;
			}
		});
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		showImageViewUp(false);
		showImageViewBottom(false);
		// First a scan that has not started yet is cancelled, then a running one is stopped, so
		// neither timer nor scan continues after pause.
		if(mScanProcessTimer != null){
    		mScanProcessTimer.stop();
    		mScanProcessTimer = null;
    	}
		if (isScaning) {
			stopScan();
		}
		hostActivity.setBottomPanelVisibility(View.VISIBLE);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The drawable is reset from the resource on every call, and the fresh frame animation is then
	 * started or stopped.
	 */
	private void showImageViewUp(boolean isShow) {
		mImageViewUp.setImageResource(R.drawable.scan_devices_anim);
		animationDrawableUp = (AnimationDrawable) mImageViewUp.getDrawable();

		if (isShow) {
			animationDrawableUp.start();
		} else {
			animationDrawableUp.stop();
		}
	}

	private void showImageViewBottom(boolean isShow) {
		mImageViewBottom.setImageResource(R.drawable.sync_process_anim);
		animationDrawableBottom = (AnimationDrawable) mImageViewBottom.getDrawable();

		if (isShow) {
			animationDrawableBottom.start();
		} else {
			animationDrawableBottom.stop();
			// When stopped, the halted animation frame is replaced by a static picture.
			mImageViewBottom.setImageResource(R.drawable.tb_q1_03);
		}
	}

	@SuppressLint("NewApi")
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			final String name = device.getName();
			final String address = device.getAddress();
			hostActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Only the first result is taken: it ends the scan, and later ones are dropped.
					if (!isScaning) {
						return;
					}
					stopScan();
					Toast.makeText(getSherlockActivity(),hostActivity.getResources().getString(R.string.ble_find_device) + name, Toast.LENGTH_SHORT).show();
					hostActivity.getSupportFragmentManager().popBackStack();
					AppConfig.getInstance(getSherlockActivity()).setConfig("remote.ble.address",address);
					AppConfig.getInstance(getSherlockActivity()).setConfig("remote.ble.name",name);
					hostActivity.setBottomPanelShowSyncLayout();
				}
			});
		}
	};
	
	private void scanBleDevices(final boolean enable) {
		if (enable) {
			isScaning = mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			isScaning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
	
	private void startScan(){
		// Each scan gets a new timeout timer of SCAN_TIMEOUT (10). When it expires,
		// mPgScanCallback ends the scan unless onPause has already stopped the timer.
		mDeviceScanTimer = new CustomTimer(null, SCAN_TIMEOUT, mPgScanCallback);
		scanBleDevices(true);
	}
	
	private void stopScan(){
		if (mDeviceScanTimer != null) {
			mDeviceScanTimer.stop();
			mDeviceScanTimer = null;
		}
		scanBleDevices(false);
	
	}
}
