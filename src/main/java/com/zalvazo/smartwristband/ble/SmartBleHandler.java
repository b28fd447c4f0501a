/*
 * Drives the app's Bluetooth LE link to one wristband as a process-wide singleton tied to
 * MainActivity. It binds BluetoothLeService when the adapter is on, connects to the address saved
 * in AppConfig, discovers the primary service, and then reads and writes that service's
 * characteristics. Results from the service come back as Messages on mBtLeServiceHandler, which
 * updates mBleGATTConnectState and forwards each event to the registered OnBleDeviceStateListener.
 * A connect starts a timeout timer; if it expires, one LE rescan for the same address and one more
 * connect are tried before the failure is reported, with mConnectFlag tracking that step. A
 * separate name-based scan finds a new device and stores its address and name, while the
 * characteristic methods need getPrimaryService to have succeeded first because they use
 * mBluetoothGattService and mBleGatt.
 */
package com.zalvazo.smartwristband.ble;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.zalvazo.smartwristband.mobile.MainActivity;
import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.CustomTimer;
import com.zalvazo.smartwristband.mobile.common.CustomTimerCallback;
import com.zalvazo.smartwristband.mobile.common.StringUtils;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

@TargetApi(18)
public class SmartBleHandler {
	/**
	 * Gates most of the "Test" log lines; several Log.i calls below log regardless of it.
	 */
	private static final boolean DEBUG = true;
	/**
	 * Exact advertised name that mLeScanCallback accepts; devices with any other name, or no name,
	 * are ignored by the first-time scan.
	 */
	private static final String DEVICE_NAME = "LY-A05";	
	/**
	 * Request code sent with the system prompt that asks the user to turn Bluetooth on.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	/**
	 * Owns the dialogs, views and service binding used throughout; the singleton keeps the first
	 * MainActivity passed to getInstance for its whole life.
	 */
	private MainActivity mContext = null;
	private static SmartBleHandler mInstance = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private IntentFilter mBluetoothBroacastFilter = null;
	/**
	 * Set as soon as bindService returns true, which is before onServiceConnected delivers
	 * mBluetoothLeService, so a true value does not mean the service field is already non-null.
	 */
	private boolean mIsBleServiceRunning = false;
	/**
	 * Holds GATT_CONNECT_* values, but gattConnectHandler also stores the raw profile state from
	 * BluetoothManager, whose disconnected, connecting and connected codes are 0, 1 and 2, so the
	 * two sets line up; a disconnecting state (3) can also be stored.
	 */
	private int mBleGATTConnectState = 0;
	private BluetoothLeService mBluetoothLeService = null;
	/**
	 * Set by discoverServices and used for every characteristic read and write afterwards.
	 */
	private BluetoothGatt mBleGatt = null;
	/**
	 * Primary service found by getPrimaryService; null until discovery succeeds, and every
	 * characteristic method dereferences it directly.
	 */
	private BluetoothGattService mBluetoothGattService = null;
	private OnBleDeviceStateListener mOnBleDeviceStateListener = null;
	/**
	 * Runs the health-data sync started by getHealthDatas and aborted by stopHealthDatasRecevice.
	 */
	private BleDataTransfer mBleDataTransfer = null;
	/**
	 * Kept here and forwarded straight to the service by setBleDeviceDataNotification.
	 */
	private BluetoothLeService.BleDeviceDataNotification mBleDeviceDataNotification = null;
	
	//connect
	public static final int GATT_CONNECT_NORMAL = 0;
	public static final int GATT_CONNECT_CONNECTING = 1;
	public static final int GATT_CONNECT_CONNECTED = 2;
	
	//sync
	private CustomTimer mGattConnectTimer = null;
	/**
	 * Count handed to CustomTimer for each connect attempt; the retry connect in mBleHandler
	 * reuses the same value.
	 */
	private final int GATT_CONNECT_TIMEOUT = 10;
	
	/**
	 * Runs when no connect message stopped the timer in time. With mConnectFlag at CONNECT_RESCAN
	 * it tears down the GATT and schedules message 100, which starts the same-address rescan; any
	 * other flag means the retry has already been used, so the failure is reported and the state
	 * reset.
	 */
	private CustomTimerCallback gattConnectTimerCallback = new CustomTimerCallback() {
		@Override
		protected void onTimeout() {
			// Only acts when the link is not connected; a connected state here leaves everything
			// as is.
			if (mBleGATTConnectState != GATT_CONNECT_CONNECTED) {
				Log.i("Test", "ble gatt connect timeout");
				// Posted with runOnUiThread so the dialog and listener calls run on the UI thread.
				mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (mConnectFlag == CONNECT_RESCAN){
							Log.i("Test", "-----> gattConnectTimerCallback rescan");
							BluetoothGatt bluegatt = mBluetoothLeService.getBluetoothGatt();
							if (bluegatt != null) {
								bluegatt.disconnect();
								bluegatt.close();
							}
							// Waits 100 ms, after the disconnect and close above, before
							// mBleHandler case 100 begins the rescan.
							mBleHandler.sendEmptyMessageDelayed(100, 100);
						}else{
							mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_datas_err));
							if (mOnBleDeviceStateListener != null){
								mOnBleDeviceStateListener.ConnectTimeout();
							}
							
							// Reset so that connectGATTServer accepts a fresh attempt instead of
							// taking its tear-down branch.
							mBleGATTConnectState = GATT_CONNECT_NORMAL;
							BluetoothGatt bluegatt = mBluetoothLeService.getBluetoothGatt();
							if (bluegatt != null) {
								bluegatt.disconnect();
								bluegatt.close();
							}
						}
					}
				});
			}
		}

		@Override
		protected void onTick(int secondsUntilFinished) {
		}
	};
	
	/**
	 * Keeps the service binding in step with the adapter: STATE_OFF stops and unbinds the service,
	 * STATE_ON binds it.
	 */
	private BroadcastReceiver localBluetoothAdapterStatesReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
				// 蓝牙管理器返回状态
				int curState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				if (DEBUG)
					Log.i("Test", "BluetoothAdapter.ACTION_STATE_CHANGED --> " + curState);
				switch(curState){
				//蓝牙关闭
				case BluetoothAdapter.STATE_OFF:	
					BleAdapterOff();
					break;
				case BluetoothAdapter.STATE_ON:
					BleAdapterOn();
					break;
				}
				
			}else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)){
				int curState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
				if (DEBUG)
					Log.i("Test", "BluetoothDevice.ACTION_BOND_STATE_CHANGED --> " + curState);
				// Both a completed bond and a removed bond re-run the bind path, and each call
				// issues bindService again.
				if ((curState == BluetoothDevice.BOND_BONDED) || (curState == BluetoothDevice.BOND_NONE)){
					BleAdapterOn();
				}
			}
		}
	};

	/**
	 * mBluetoothLeService is only usable after onServiceConnected runs; it then receives
	 * mBtLeServiceHandler so GATT callbacks reach this class. If initialize fails, the whole
	 * activity is finished.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBluetoothLeService = null;
			Toast.makeText(mContext.getApplicationContext(), "BluetoothLeService disconnected",
					Toast.LENGTH_SHORT).show();
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Toast.makeText(mContext.getApplicationContext(), "Unable to initialize BluetoothLeService", Toast.LENGTH_SHORT).show();
				mContext.finish();
			} else {
				mBluetoothLeService.setActivityHandler(mBtLeServiceHandler);
			}
		}
	};
	
	/**
	 * Tracks the timeout retry: CONNECT_RESCAN is set when a connect starts, CONNECT_RECONNECT
	 * once the rescan sees the stored address, and CONNECT_NORMAL when the retry connect is issued
	 * or the rescan times out; a successful connect leaves the flag as it was.
	 */
	private static final int CONNECT_NORMAL = 0;
	private static final int CONNECT_RESCAN = 1;
	private static final int CONNECT_RECONNECT = 2;
	private int mConnectFlag = CONNECT_NORMAL;
	
	/**
	 * Receives the Messages posted by BluetoothLeService; their Bundles carry the "STATUS" key
	 * and, for reads, "VALUE".
	 */
	private Handler mBtLeServiceHandler = new Handler() {

		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			switch (msg.what) {

			// characteristic changed
			case BluetoothLeService.GATT_NOTIFY_MSG:
				if (DEBUG)
					Log.i("Test", "onGattNotify");
				break;

			// characteristic write
			case BluetoothLeService.GATT_WRITE_MSG:
				if (DEBUG)
					Log.i("Test", "onGattWrite ");
				// Any non-success write status drops the link: the raw GATT is disconnected,
				// disConnectGATTServer then resets or closes according to the manager's view of
				// the connection, and the listener gets gattInternalErr.
				if (b.getInt("STATUS") !=  BluetoothGatt.GATT_SUCCESS){
					Toast.makeText(mContext.getApplicationContext(), mContext.getResources().getString(R.string.sync_no_datas_err), Toast.LENGTH_SHORT).show();
					
					BluetoothGatt bleGatt = mBluetoothLeService.getBluetoothGatt();
					if (bleGatt != null) {
						bleGatt.disconnect();
					}
					disConnectGATTServer();
					if (mOnBleDeviceStateListener != null){
						mOnBleDeviceStateListener.gattInternalErr();
					}
				}else{
					if (mOnBleDeviceStateListener != null){
						mOnBleDeviceStateListener.gattWriteSucc(b.getInt("STATUS"));
					}
				}
				break;

			// characteristic read
			case BluetoothLeService.GATT_READ_MSG:
				// Same failure handling as a write; on success the bytes in "VALUE" go to
				// gattReadSucc, which is how readDataSign and readDataBaseStates deliver their
				// results.
				if (b.getInt("STATUS") !=  BluetoothGatt.GATT_SUCCESS){
                   Toast.makeText(mContext.getApplicationContext(), mContext.getResources().getString(R.string.sync_no_datas_err), Toast.LENGTH_SHORT).show();
					
					BluetoothGatt bleGatt = mBluetoothLeService.getBluetoothGatt();
					if (bleGatt != null) {
						bleGatt.disconnect();
					}
					disConnectGATTServer();
					if (mOnBleDeviceStateListener != null){
						mOnBleDeviceStateListener.gattInternalErr();
					}
				}else{
					if (mOnBleDeviceStateListener != null){
						mOnBleDeviceStateListener.gattReadSucc(b.getByteArray("VALUE"), b.getInt("STATUS"));
					}
				}
				break;

			// descriptor write
			case BluetoothLeService.GATT_DESCRIPTOR_WRITE:
				// Forwarded as is, including non-success statuses; unlike reads and writes, a
				// failed descriptor write does not drop the link.
				if (mOnBleDeviceStateListener != null){
					mOnBleDeviceStateListener.gattDescriptionWirte(b.getInt("STATUS"));
				}
				break;

			// services discovered
			case BluetoothLeService.GATT_READY_MSG:
				if (DEBUG)
					Log.i("Test", "onServicesDiscovered");
				// Service discovery started by discoverServices ends here, and its status decides
				// whether the primary service is looked up.
				getPrimaryService(b.getInt("STATUS"));
				break;
				
			// gatt connect
			case BluetoothLeService.GATT_CONNECT_MSG:
				gattConnectHandler(msg);
				break;	
				
			// gatt disconnect
			case BluetoothLeService.GATT_DISCONNECT_MSG:
				if (DEBUG) 
					Log.i("Test", "onGattDisconnect");
				// Resets the state, closes the service's GATT and drops the pending timeout, so a
				// late timeout cannot start a rescan for a link that is already gone.
				mBleGATTConnectState = GATT_CONNECT_NORMAL;
				mBluetoothLeService.close();
				//cancel timer
				if (mGattConnectTimer != null){
					mGattConnectTimer.stop();
					mGattConnectTimer = null;
				}
				
				if (mOnBleDeviceStateListener != null){
					mOnBleDeviceStateListener.gattInternalErr();
				}
				break;

			// gatt error
			case BluetoothLeService.GATT_BLUETOOTH_GATT_NULL:
				// Reported as an internal error with no state change or disconnect.
				if (mOnBleDeviceStateListener != null){
					mOnBleDeviceStateListener.gattInternalErr();
				}	
				break;
			
			default:
				if (DEBUG)
					Log.i("Test", "unprocessed Gatt message:" + msg.what);
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	/**
	 * Events reported to the single registered listener; gattInternalErr is the shared failure
	 * signal for GATT errors, lost links and missing characteristics.
	 */
	public interface OnBleDeviceStateListener{
		public void startConnect();
		public void DeviceConnected();
		public void ConnectTimeout();
		public void primaryServiceDiscover();
		public void gattReadSucc(byte[] value, int status);
		public void gattWriteSucc(int status);
		public void gattInternalErr();
		public void gattNotification(byte[] value, int status);
		public void gattDescriptionWirte(int status);
	}
	
	private SmartBleHandler(MainActivity context) {
		mContext = context;
		mBleDataTransfer = new BleDataTransfer(context);
		initBleHandler();
	}

	/**
	 * Creates the singleton lazily; on later calls the context argument is ignored. The check and
	 * assignment are not synchronized.
	 */
	public static SmartBleHandler getInstance(MainActivity context) {
		if (mInstance == null) {
			mInstance = new SmartBleHandler(context);
		}
		return mInstance;
	}
	
	/**
	 * Returns the instance without creating it, so it is null before the first getInstance.
	 */
	public static SmartBleHandler peekInstance() {
		return mInstance;
	}

	
	/**
	 * The receiver is registered before the adapter check, so the STATE_ON broadcast that follows
	 * an accepted enable prompt binds the service.
	 */
	public void initBleHandler() {
		//初始化BleAdapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		mBluetoothBroacastFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		mBluetoothBroacastFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		mContext.registerReceiver(localBluetoothAdapterStatesReceiver, mBluetoothBroacastFilter);
		//初始化BleService 
		mIsBleServiceRunning = false;

		//初始化BleGATT状态
		checkBleAdapterEnabled();
		mBleGATTConnectState = GATT_CONNECT_NORMAL;
	}
	
	/**
	 * When the adapter is off or absent it only asks the user to enable it; binding then happens
	 * through the STATE_ON broadcast rather than here.
	 */
	public void checkBleAdapterEnabled(){
		if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
			BleAdapterOn();
		} else {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			mContext.startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}
	}
	
	/*
	 * 停止BleAdapter广播接收，停止BleService的运行，退出程序
	 */
	public void onAppExit(){
		// System.exit ends the process, so the receiver and the service binding are released
		// before it.
		mContext.unregisterReceiver(localBluetoothAdapterStatesReceiver);
		BleAdapterOff();
		System.exit(0);
	}
	
	/*
	 * 连接手环,该操作必须通过Adapter和service的状态
	 * 
	 * 1.判断该手环是否已经连接
	 * 2.选择正确的连接方式连接设备
	 * 
	 */
	public void connectGATTServer(){
		// Without an accepted bind this call only restarts the bind or the enable prompt; the
		// caller must try again once the service is up.
		if (!isBleServiceRunning()) {
			checkBleAdapterEnabled();
		}else{
			// A connect already in progress or established is torn down rather than duplicated,
			// and no new connect starts in this call.
			if (mBleGATTConnectState != GATT_CONNECT_NORMAL){
				Log.i("Test", "Gatt is connecting");
				disConnectGATTServer();
			}else{
				String bleMacAddress = AppConfig.getInstance(mContext).getConfig("remote.ble.address");
				if (StringUtils.isEmpty(bleMacAddress)
						|| mBluetoothLeService == null){
					mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_datas_err));
					return;
				}
				BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bleMacAddress);
				// Asks BluetoothManager for the actual GATT state instead of relying on
				// mBleGATTConnectState.
				int connState = mBluetoothLeService.getBluetoothManager().getConnectionState(device, BluetoothGatt.GATT);
				Log.i("Test", "start connect to : " + bleMacAddress + "  curState: " + connState);
				switch(connState){
					case BluetoothGatt.STATE_CONNECTED:
						// An already-connected link is only dropped here; a new connect needs
						// another call.
						mBluetoothLeService.disconnect(bleMacAddress);
						break;
					case BluetoothGatt.STATE_DISCONNECTED:
						// Arms the single rescan retry used if the connect timer expires.
						mConnectFlag = CONNECT_RESCAN;
						boolean res = mBluetoothLeService.connect(bleMacAddress);
							if (res){
								mBleGATTConnectState = GATT_CONNECT_CONNECTING;
								if (mOnBleDeviceStateListener != null){
									mOnBleDeviceStateListener.startConnect();
								}
								// set timer
								mGattConnectTimer = new CustomTimer(null, GATT_CONNECT_TIMEOUT, gattConnectTimerCallback);
							}else{
								mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_datas_err));
								if (mOnBleDeviceStateListener != null){
									mOnBleDeviceStateListener.gattInternalErr();
								}
							}
						break;
					// Connecting or disconnecting states are reported as a sync error with nothing
					// changed.
					default:
						mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_datas_err));
						break;
					}
				}
			}
	}
	
	
	/**
	 * Cancels the connect timer first, so no timeout retry follows an explicit disconnect. A
	 * connected link gets a disconnect request, an already-disconnected one is reset to
	 * GATT_CONNECT_NORMAL and closed, and other states only show the error dialog.
	 */
	public void disConnectGATTServer(){
		String bleMacAddress = AppConfig.getInstance(mContext).getConfig("remote.ble.address");
		if (mGattConnectTimer != null) {
			mGattConnectTimer.stop();
			mGattConnectTimer = null;
		}
		if (StringUtils.isEmpty(bleMacAddress)){
			mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_datas_err));
		}else {
			BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(bleMacAddress);
			int connState = mBluetoothLeService.getBluetoothManager().getConnectionState(device, BluetoothGatt.GATT);
			Log.i("Test", "start disconnect to : " + bleMacAddress + "  curState: " + connState);
			switch(connState){
			case BluetoothGatt.STATE_CONNECTED:
				mBluetoothLeService.disconnect(bleMacAddress);
				break;
			case BluetoothGatt.STATE_DISCONNECTED:
				mBleGATTConnectState = GATT_CONNECT_NORMAL;
				mBluetoothLeService.close();
				break;
			default:
				mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_datas_err));
				break;
			}
		}
	}
	
	private void BleAdapterOn(){
		if (DEBUG) 
			Log.i("Test", "localBluetoothAdapterOn");
		startBletoothLeService();
	}
	
	private void BleAdapterOff(){
		if (DEBUG)
			Log.i("Test", "localBluetoothAdapterOff");
		stopBletoothLeService();
	}
	
	/**
	 * BIND_AUTO_CREATE creates the service if needed; the running flag records only that the bind
	 * request was accepted.
	 */
	private void startBletoothLeService(){
		Intent bindIntent = new Intent(mContext, BluetoothLeService.class);
		boolean ret = mContext.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		if (ret){
			if (DEBUG)
				Log.i("Test", "start BluetoothLeService - success");
			mIsBleServiceRunning = true;
		}else{
			if (DEBUG)
				Log.i("Test", "start BluetoothLeService - fail");
		}
	}
	
	/**
	 * Closes any open GATT before unbinding, then stops and closes the service; does nothing when
	 * no service is connected.
	 */
	private void stopBletoothLeService(){
		if (mBluetoothLeService != null){
			BluetoothGatt bluegatt = mBluetoothLeService.getBluetoothGatt();
			if (bluegatt != null) {
				//如果此时服务没有没有关闭连接
				bluegatt.disconnect();
				bluegatt.close();
			}
			mContext.unbindService(mServiceConnection);
			mBluetoothLeService.stopSelf();
			mBluetoothLeService.close();
			mBluetoothLeService = null;		
			mIsBleServiceRunning = false;
		}
	}
	
	public boolean isBleServiceRunning(){
		return mIsBleServiceRunning;
	}
	
	public int getBleGATTConnectState(){
		return mBleGATTConnectState;
	}
	
	/**
	 * get BluetoothAdapter instance
	 * @return
	 */
	public BluetoothAdapter getBluetoothAdapter(){
		return mBluetoothAdapter;
	}
	
	@TargetApi(18)
	private void gattConnectHandler(Message msg){
		String address = AppConfig.getInstance(mContext.getApplicationContext()).getConfig("remote.ble.address");
		if (StringUtils.isEmpty(address)){
			Log.i("Test", "gattConnectHandler  address null");
		}else{
			int state = mBluetoothLeService.getBluetoothManager().getConnectionState(mBluetoothAdapter.getRemoteDevice(address), BluetoothGatt.GATT);
			if (DEBUG)
				Log.i("Test", "onGattConnect " + state);
			// Raw profile state; 0 matches GATT_CONNECT_NORMAL and 2 matches
			// GATT_CONNECT_CONNECTED.
			mBleGATTConnectState = state;
			//cancel timer
			if (mGattConnectTimer != null) {
				mGattConnectTimer.stop();
				mGattConnectTimer = null;
			}
			if (mBleGATTConnectState == GATT_CONNECT_NORMAL){
				mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_gatt_err) + " (" + msg.getData().getInt("STATUS") + ")");
				BluetoothGatt bleGatt = mBluetoothLeService.getBluetoothGatt();
				if (bleGatt != null) {
					bleGatt.disconnect();
				}
				disConnectGATTServer();
				if (mOnBleDeviceStateListener != null){
					mOnBleDeviceStateListener.gattInternalErr();
				}
				return;
			}
						
			// DeviceConnected fires for any state other than disconnected, including connecting,
			// but discovery starts only when the link is fully connected.
			if (mOnBleDeviceStateListener != null){
				mOnBleDeviceStateListener.DeviceConnected();
			}
			
			if (mBleGATTConnectState == GATT_CONNECT_CONNECTED){
				// Waits 200 ms before discovery, blocking the thread that runs the handler.
				SystemClock.sleep(200);
				discoverServices();
			}
		}
	}
	
	@TargetApi(18)
	private void discoverServices(){
		// Caches the service's GATT; every later characteristic read and write goes through this
		// reference, and the discovery result comes back as GATT_READY_MSG.
		mBleGatt = mBluetoothLeService.getBluetoothGatt();
		boolean ret = mBleGatt.discoverServices();
		if (!ret){
			mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_gatt_discover_err));
		}
	}
	
	/**
	 * notify health datas result to typical  primary datafield
	 * @param isSucc
	 * @param mListResult
	 */
	public void sendResultToDevice(boolean isSucc, List<BleDataTransfer.PackageResult> mListResult){
		// Writes the package result to the data-result characteristic: a single zero byte on
		// success, or on failure a 17-byte frame listing the failed sn ranges.
		BluetoothGattCharacteristic dataResultChara = mBluetoothGattService.
				getCharacteristic(GattInfo.SMART_WRITSTBAND_PRIMARY_DATA_RESULT_CHARA);
		if (dataResultChara == null){
			mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_gatt_discover_err));
			if (mOnBleDeviceStateListener != null){
				mOnBleDeviceStateListener.gattInternalErr();
			}
		}else{
			if (isSucc == false){
				byte[] bytes = new byte[17];
				// The high bit marks failure and the low bits hold the entry count, so 2 entries
				// give 0x82.
				bytes[0] = (byte) (mListResult.size() | (0x01 << 7));
				for (int i = 0; i < mListResult.size(); i++){
					BleDataTransfer.PackageResult packageResult = mListResult.get(i);
					byte[] byteArray = StringUtils.intToBytes(packageResult.getFromSn(), 2);
					// From-sn values fill bytes 1 to 8 and to-sn values sit 8 bytes later in 9 to
					// 16, so entry i=1 puts fromSn at bytes 3-4 and toSn at 11-12; the 17-byte
					// array has room for entries 0 to 3.
					int base = i * 2 + 1; 
					for (int j = base; j < base + 2; j++){
						bytes[j] = byteArray[j - base];
					}
					
					byteArray = StringUtils.intToBytes(packageResult.getToSn(), 2);
					for (int j = base; j < base + 2; j++){
						bytes[j + 8] = byteArray[j - base];
					}
				}
				
				for (int i = 0; i < bytes.length; i++){
					Log.i("Test", i + ":  --> " + bytes[i]);
				}
				
				dataResultChara.setValue(bytes);
				// The write result arrives later as GATT_WRITE_MSG.
				mBleGatt.writeCharacteristic(dataResultChara);
			}else{			
				dataResultChara.setValue(new byte[1]);
				mBleGatt.writeCharacteristic(dataResultChara);
			}
		}
	}
	
	/**
	 * read datacapacity signle 
	 */
	public void readDataSign(){
		// Starts an asynchronous read of the capacity characteristic; the bytes arrive through
		// GATT_READ_MSG and gattReadSucc.
		BluetoothGattCharacteristic dataSignChara = mBluetoothGattService.
				getCharacteristic(GattInfo.SMART_WRITSTBAND_PRIMARY_DATABASE_CAPACITY_CHARA);
		if (dataSignChara == null){
			mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_gatt_discover_err));
			if (mOnBleDeviceStateListener != null){
				mOnBleDeviceStateListener.gattInternalErr();
			}
		}else{
			mBleGatt.readCharacteristic(dataSignChara);
		}
	}
	
	/**
	 * 读取手环端的健康数据状态
	 */
	public void readDataBaseStates(){
		// Same read path as readDataSign, for the database-states characteristic.
		BluetoothGattCharacteristic dataSignChara = mBluetoothGattService.
				getCharacteristic(GattInfo.SMART_WRITSTBAND_PRIMARY_DATABASE_STATES_CHARA);
		if (dataSignChara == null){
			mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_gatt_discover_err));
			if (mOnBleDeviceStateListener != null){
				mOnBleDeviceStateListener.gattInternalErr();
			}
		}else{
			mBleGatt.readCharacteristic(dataSignChara);
		}
	}
	
	/**
	 * notify datas num/sum to typical primary datafield host can start to transfer
	 * @param counts
	 * @param sportCount
	 * @param sleepCount
	 */
	public void notifyDatasNumTotransfer(int counts, int sportCount, int sleepCount){
		// Builds a 14-byte frame: byte 0 is 1, byte 1 the low 8 bits of counts (300 becomes 44),
		// bytes 2-5 sportCount, bytes 6-9 sleepCount, and bytes 10-13 stay zero.
		byte[] bytes = new byte[14];
		bytes[0] = 1;
		bytes[1] = (byte)(counts & 0xFF);
		byte[] byteValue = StringUtils.intToBytes(sportCount, 4);
		for (int i = 0; i < 4; i++){
			bytes[i + 2] = byteValue[i];
		}
		
		byteValue = StringUtils.intToBytes(sleepCount, 4);
		for (int i = 0; i < 4; i++){
			bytes[i + 6] = byteValue[i];
		}
		
		setDataBaseCtrl(bytes);
	}
	
	/**
	 * 
	 * @param mListResult
	 */
	public void notifyDatasTransferLoss(List<BleDataTransfer.PackageResult> mListResult){		
		//每一包数据的信息由2个sn组成，第一个sn表示包数据的起始序号，第二个sn表示包数据的结束序号
		//beignSn当前数据包起始sn的地址
		int beignSn = 0;
		// At most three ranges fit, so a list of five sends only the first three and an empty list
		// sends just the leading 2.
		int lossCount = 3;
		byte[] bytes = new byte[14];
		if (mListResult.size() <= 3){
			lossCount = mListResult.size();
		}
		bytes[0] = 2;
		for (int i = 0; i < lossCount; i++){
			byte[] byteArray = StringUtils.intToBytes(mListResult.get(i).getFromSn(), 2);
			// With the adjustment below this gives 4*i+1, so ranges start at bytes 1, 5 and 9,
			// each as fromSn in two bytes and then toSn in the next two; i=2 writes bytes 9-10 and
			// 11-12, and byte 13 stays zero.
			beignSn = i * 2 + 1;
			if (i != 0){
				beignSn += i * 2;
			}
			for (int j = beignSn; j < beignSn + 2; j++){
				bytes[j] = byteArray[j - beignSn];
			}
			
			byteArray = StringUtils.intToBytes(mListResult.get(i).getToSn(), 2);
			for (int j = beignSn; j < beignSn + 2; j++){
				bytes[j + 2] = byteArray[j - beignSn];
			}
		}
		setDataBaseCtrl(bytes);
	}
	
	/**
	 * notify Datas transfer is success
	 * @param sportCount
	 * @param sleepCount
	 */
	public void notifyDatasTransferSucc(int sportCount, int sleepCount){
		// Same layout as notifyDatasNumTotransfer, but bytes 0 and 1 are both zero.
		byte[] bytes = new byte[14];
		bytes[0] = 0;
		bytes[1] = 0;
		byte[] byteValue = StringUtils.intToBytes(sportCount, 4);
		for (int i = 0; i < 4; i++){
			bytes[i + 2] = byteValue[i];
		}
		
		byteValue = StringUtils.intToBytes(sleepCount, 4);
		for (int i = 0; i < 4; i++){
			bytes[i + 6] = byteValue[i];
		}
		setDataBaseCtrl(bytes);
	}
	
	/**
	 * Shared writer for the three control frames above; a missing characteristic is reported
	 * instead of written.
	 */
	private void setDataBaseCtrl(byte[] bytes){
		BluetoothGattCharacteristic ctrlChara = mBluetoothGattService.
		getCharacteristic(GattInfo.SMART_WRITSTBAND_PRIMARY_DATA_TRANSFER_RESULT_CHARA);
		if (ctrlChara == null){
			mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_gatt_discover_err));
			if (mOnBleDeviceStateListener != null){
				mOnBleDeviceStateListener.gattInternalErr();
			}
		}else{
			ctrlChara.setValue(bytes);
			mBleGatt.writeCharacteristic(ctrlChara);
		}
	}
	
	/**
	 * set notification state by host to enable to disable notification/indication
	 * @param enable
	 */
	public void setDataServiceNotification(boolean enable){
		BluetoothGattCharacteristic dataChara = mBluetoothGattService.
		getCharacteristic(GattInfo.SMART_WRITSTBAND_PRIMARY_DATA_TRANSFER_CHARA);
		if (dataChara == null){
			mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_gatt_discover_err));
			if (mOnBleDeviceStateListener != null){
				mOnBleDeviceStateListener.gattInternalErr();
			}
		}else{
			// Enabling or disabling is left to the service; any descriptor write result reaches
			// the listener via GATT_DESCRIPTOR_WRITE.
			mBluetoothLeService.setCharacteristicNotification(dataChara, enable);
		}
	}
	
	/**
	 * Returns false both when notifications are off and when the characteristic is missing; a
	 * missing characteristic also raises the error dialog and gattInternalErr.
	 */
	public boolean isDataServiceNotification(){
		BluetoothGattCharacteristic dataChara = mBluetoothGattService.
		getCharacteristic(GattInfo.SMART_WRITSTBAND_PRIMARY_DATA_TRANSFER_CHARA);
		if (dataChara == null){
			mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_gatt_discover_err));
			if (mOnBleDeviceStateListener != null){
				mOnBleDeviceStateListener.gattInternalErr();
			}
			return false;
		}else{
			return mBluetoothLeService.isNotificationEnabled(dataChara);
		}
	}
	
	public void setClockToDevice(){
		BluetoothGattCharacteristic clockChara = mBluetoothGattService.
				getCharacteristic(GattInfo.SMART_WRITSTBAND_PRIMARY_CLOCK_CHARA);
		if (clockChara != null){
			// Builds 6 bytes: 0-3 hold the current Unix time in whole seconds cast to int, and 4-5
			// hold the local UTC offset in minutes.
			byte[] bytes = new byte[6];
			long time = System.currentTimeMillis();
			time = time / 1000;
			byte[] byteValue = StringUtils.intToBytes((int)time, 4);
			for (int i = 0; i < 4; i++){
				bytes[i] = byteValue[i];
			}		 
			
			// getOffset at the current instant includes daylight saving, so UTC+8 gives 480 and
			// UTC-5 gives -300.
			Long zone = TimeUnit.MINUTES.convert(TimeZone.getDefault().getOffset(System.currentTimeMillis()), TimeUnit.MILLISECONDS);
			byte[] byteZoneValue = StringUtils.intToBytes(zone.intValue(), 2);
			for (int i = 0; i < 2; i++){
				bytes[i + 4] = byteZoneValue[i];
			}		 
			
			clockChara.setValue(bytes);
			mBleGatt.writeCharacteristic(clockChara);
		}else{
			mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_gatt_discover_err));
			if (mOnBleDeviceStateListener != null){
				mOnBleDeviceStateListener.gattInternalErr();
			}
		}
	}
	
	/**
	 * set userinfo to device
	 * @param sex
	 * @param age
	 * @param height
	 * @param weight
	 */
	public void setUserInfoToDevice(int sex, int age, float height, float weight){
		BluetoothGattCharacteristic userInfoChara = mBluetoothGattService.
				getCharacteristic(GattInfo.SMART_WRITSTBAND_PRIMARY_USER_INFO_CHARA);
		if (userInfoChara != null){
			// Builds 6 bytes: sex and age as their low bytes, then height and weight, each
			// truncated to int and written as 2 bytes, so 175.9 becomes 175.
			byte[] bytes = new byte[6];
			
			byte[] byteValue = StringUtils.intToBytes((int)height, 2);
			bytes[0] = (byte) (sex & 0xff);
			bytes[1] = (byte) (age & 0xff);
			for (int i = 0; i < 2; i++){
				// Adding onto a freshly zeroed array has the same effect as plain assignment.
				bytes[i + 2] += byteValue[i];
			}		
			
			byteValue = StringUtils.intToBytes((int)weight, 2);
			for (int i = 0; i < 2; i++){
				bytes[i + 4] += byteValue[i];
			}	
			
			userInfoChara.setValue(bytes);
			mBleGatt.writeCharacteristic(userInfoChara);
		}else{
			mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_gatt_discover_err));
			if (mOnBleDeviceStateListener != null){
				mOnBleDeviceStateListener.gattInternalErr();
			}
		}
	}
	
	private void getPrimaryService(int state){
		if (DEBUG)
			Log.i("Test", "getPrimaryService");
		// A failed discovery status is reported without disconnecting, while a success with no
		// matching service UUID does disconnect.
		if (state != BluetoothGatt.GATT_SUCCESS)
		{
			mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_gatt_discover_err));
			if (mOnBleDeviceStateListener != null){
				mOnBleDeviceStateListener.gattInternalErr();
			}
		}else{
			mBluetoothGattService = mBluetoothLeService.getGattServiceByUUID(GattInfo.SMART_WRITSTBAND_PRIMARY_SERVICE);
			// Pauses 200 ms on the handler's thread before the listener is notified.
			SystemClock.sleep(200);
			if (mBluetoothGattService != null){
				if (DEBUG) {
					Log.i("Test", "getPrimaryService success");
				}
				if (mOnBleDeviceStateListener != null){
					mOnBleDeviceStateListener.primaryServiceDiscover();
				}
			}else{
				Log.i("Test", "mBluetoothGattService null");
				mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_gatt_discover_err));
				disConnectGATTServer();
				if (mOnBleDeviceStateListener != null){
					mOnBleDeviceStateListener.gattInternalErr();
				}
			}
		}
	}
	
	/**
	 * Only checks that an address has been saved, not that the device is connected.
	 */
	private boolean checkDeviceConnect(){
		String bleMacAddress = AppConfig.getInstance(mContext).getConfig("remote.ble.address");
		if (StringUtils.isEmpty(bleMacAddress)){
			mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_no_device_connect_err));
			return false;
		}
		
		return true;
	}
	
	public void setOnBleDeviceStateListener(OnBleDeviceStateListener listener){
		mOnBleDeviceStateListener = listener;
	}
	
	public void setBleDeviceDataNotification(BluetoothLeService.BleDeviceDataNotification listener){
		mBleDeviceDataNotification = listener;
		// Requires the service to be connected, because mBluetoothLeService is dereferenced
		// directly.
		mBluetoothLeService.setBleDeviceDataNotification(mBleDeviceDataNotification);
	}
	
	/*
	 * connect service
	 * 1.check device status
	 * 2.connect device
	 * 3.discover services
	 * 
	 */
	public void connectGATT(){
		// Public entry point for connecting: connectGATTServer runs only if an address has been
		// saved.
		boolean ret = checkDeviceConnect();
		if (ret == true){
			connectGATTServer();
		}
	}
	
	/**
	 * interface to sync datas
	 */
	public void getHealthDatas(){
		// Transfer starts only once the bind was accepted; otherwise this call only retries the
		// adapter check and the caller must ask again.
		if (mIsBleServiceRunning == true)
			mBleDataTransfer.startDataTransfer();
		else
			checkBleAdapterEnabled();
	}
	
	/**
	 * interface to stop sync datas
	 */
	public void stopHealthDatasRecevice(){
		// Aborts the transfer before the link is dropped.
		mBleDataTransfer.abortDataTransfer();
		disConnectGATTServer();
	}
	
	
	// 蓝牙执行扫描的回调
	@SuppressLint("NewApi") 
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			StringBuilder test = new StringBuilder();
			for (int i = 0; i < scanRecord.length; i++) {
				test.append(scanRecord[i]).append(" ");
			}

			Log.i("Test", "Find devices: " + device.getName() + "   rssi: "
					+ rssi + "  scanRecord: " + test.toString());

			final String name = device.getName();
			final String address = device.getAddress();
			
			// Only the exact name DEVICE_NAME is acted on; the rest runs on the UI thread because
			// it shows a toast and updates views.
			if (DEVICE_NAME.equals(name)) {
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						// A leftover CONNECT_RESCAN flag makes this scan also serve the retry: it
						// stops the shared scan timer and the rescan, and a device whose address
						// equals the saved one goes to the reconnect step instead of being saved
						// again.
						if (mConnectFlag == CONNECT_RESCAN){
							//find the old address not diff name
							String oldAddress = AppConfig.getInstance(mContext).getConfig("remote.ble.address");
							ReScanStop();
							if (!StringUtils.isEmpty(oldAddress) && oldAddress.equals(address)){
								Log.i("Test", "-----> oldAddress rescan");
								mConnectFlag = CONNECT_RECONNECT;
								mBleHandler.sendEmptyMessageDelayed(200, 200);
								return;
							}
						}
						Toast.makeText(mContext, mContext.getResources().getString(R.string.ble_find_device) + name, Toast.LENGTH_SHORT).show();
						// Stops the timer and the scan after the first matching device; the
						// address and name then overwrite any pair saved earlier.
						stopScan();
						//save remote device address and name
						AppConfig.getInstance(mContext).setConfig("remote.ble.address", address);
						AppConfig.getInstance(mContext).setConfig("remote.ble.name", name);	
						mContext.setBottomPanelShowSyncLayout();
					}
				});
			}
		}
	};
	
	@SuppressLint("NewApi") 
	private BluetoothAdapter.LeScanCallback mLeReScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			StringBuilder test = new StringBuilder();
			for (int i = 0; i < scanRecord.length; i++) {
				test.append(scanRecord[i]).append(" ");
			}

			Log.i("Test", "Find devices: " + device.getName() + "   rssi: "
					+ rssi + "  scanRecord: " + test.toString());

			device.getName();
			final String address = device.getAddress();
			
			// Unlike mLeScanCallback, this matches on address only, so any device with the saved
			// address counts whatever its name.
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					if (mConnectFlag == CONNECT_RESCAN){
						//find the old address not diff name
						String oldAddress = AppConfig.getInstance(mContext).getConfig("remote.ble.address");
						if (!StringUtils.isEmpty(oldAddress) && oldAddress.equals(address)){
							Log.i("Test", "-----> oldAddress rescan");
							mConnectFlag = CONNECT_RECONNECT;
							ReScanStop();
							mBleHandler.sendEmptyMessageDelayed(200, 200);
							return;
						}
					}
				}
			});
		}
	};
	
	/**
	 * One timer slot shared by the first-time scan and the same-address rescan; starting either
	 * replaces the reference, and stopping either stops whichever timer it holds.
	 */
	private CustomTimer mDeviceScanTimer = null;
	/**
	 * Ends a first-time scan that found no matching device in time and makes the sync bar
	 * clickable again.
	 */
	private CustomTimerCallback mPgScanCallback = new CustomTimerCallback() {
		@Override
		public void onTimeout() {
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					mContext.showSyncProcessBar(false);
					mContext.mSync_process_text.setText(R.string.ble_scan_timeout);
					scanBleDevices(false);
					isScaning = false;				
					mContext.mSyncProcessBar.setClickable(true);
				}
			});
		}

		@Override
		public void onTick(int i) {
		}

	};
	
	/**
	 * Ends a rescan that never saw the saved address: it reports the timeout, closes the GATT,
	 * clears the flag and stops the scan, which ends the retry.
	 */
	private CustomTimerCallback mPgReScanCallback = new CustomTimerCallback() {
		@Override
		public void onTimeout() {
			mContext.runOnUiThread(new Runnable() {
				public void run() {
					// If the flag has already moved on from CONNECT_RESCAN, the reconnect path
					// owns the attempt and nothing is done.
					if (mConnectFlag == CONNECT_RESCAN){
						mContext.syncDatasErrorDialog(mContext.getResources().getString(R.string.sync_datas_err));
						if (mOnBleDeviceStateListener != null){
							mOnBleDeviceStateListener.ConnectTimeout();
						}
						mBleGATTConnectState = GATT_CONNECT_NORMAL;
						BluetoothGatt bluegatt = mBluetoothLeService.getBluetoothGatt();
						if (bluegatt != null) {
							bluegatt.disconnect();
							bluegatt.close();
						}
						mConnectFlag = CONNECT_NORMAL;
						ReScanBleDevices(false);
						isScaning = false;
					}
				}
			});
		}

		@Override
		public void onTick(int i) {
		}

	};
	/**
	 * Holds the result of startLeScan, and false after a stop.
	 */
	private boolean isScaning;

	/**
	 * Start and stop must pass the same callback object, which is why each scan mode has its own
	 * method.
	 */
	private void scanBleDevices(boolean enable) {
		if (enable) {
			isScaning = mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			isScaning = false;
			Log.i("Test", "stopLeScan");
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}
	
	private void ReScanBleDevices(boolean enable) {
		if (enable) {
			isScaning = mBluetoothAdapter.startLeScan(mLeReScanCallback);
		} else {
			isScaning = false;
			Log.i("Test", "stopLeScan");
			mBluetoothAdapter.stopLeScan(mLeReScanCallback);
		}
	}
	
	/**
	 * Refreshes the adapter through the singleton, which is this same instance once getInstance
	 * has run, then arms the scan timeout before starting the scan.
	 */
	public void startScan() {
		mContext.showSyncProcessBar(true);
		mBluetoothAdapter = SmartBleHandler.peekInstance().getBluetoothAdapter();
		mDeviceScanTimer = new CustomTimer(null, 10, mPgScanCallback);
		scanBleDevices(true);
	}
	
	private void stopScan() {
		if (mDeviceScanTimer != null) {
			mDeviceScanTimer.stop();
			mDeviceScanTimer = null;
		}
		mContext.mSyncProcessBar.setClickable(true);
		mContext.showSyncProcessBar(false);
		scanBleDevices(false);
	}
	
	/**
	 * Runs the delayed steps of the retry: message 100 disconnects and starts the same-address
	 * rescan, and message 200 issues the single retry connect.
	 */
	private Handler mBleHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// disconnect and rescan for the same device
			case 100:
				if (mBluetoothLeService != null){
					BluetoothGatt bluegatt = mBluetoothLeService.getBluetoothGatt();
					if (bluegatt != null) {
						bluegatt.disconnect();
					}
					ReScanSameBle();
				}
			break;
			
			case 200:
				// Acts only if the flag is still CONNECT_RECONNECT; setting it to CONNECT_NORMAL
				// first means a second timeout reports failure instead of rescanning again.
				if (mConnectFlag == CONNECT_RECONNECT){
					mConnectFlag = CONNECT_NORMAL;
					mBluetoothLeService.connect(AppConfig
							.getInstance(mContext).getConfig(
									"remote.ble.address"));
					mGattConnectTimer = new CustomTimer(
							null, GATT_CONNECT_TIMEOUT,
							gattConnectTimerCallback);
				}
				break;
			}
		};
	};
	
	private void ReScanSameBle(){
		// Uses the same timer count of 10 as the first-time scan, but with mPgReScanCallback as
		// its timeout.
		mDeviceScanTimer = new CustomTimer(null, 10, mPgReScanCallback);
		ReScanBleDevices(true);
	}
	
	/**
	 * Stops whichever timer mDeviceScanTimer holds, then stops the rescan.
	 */
	private void ReScanStop(){
		if (mDeviceScanTimer != null) {
			mDeviceScanTimer.stop();
			mDeviceScanTimer = null;
		}
		ReScanBleDevices(false);
	}
}
