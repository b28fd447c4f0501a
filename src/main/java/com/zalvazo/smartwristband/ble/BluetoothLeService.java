/*
 * A bound Android service that owns a single BluetoothGatt connection to one BLE device and relays
 * its events to the app. Clients bind, call initialize, register a Handler through
 * setActivityHandler, then call connect. GATT callbacks become Handler messages: their codes are
 * the GATT_* constants and their Bundle keys are the EXTRA_* constants. Characteristic
 * notifications instead go to a private looper thread, started in onBind, which passes them to the
 * BleDeviceDataNotification listener. The isOperating flag is shared between the write methods and
 * the callbacks so that only one characteristic write is accepted until its completion callback
 * arrives.
 */
package com.zalvazo.smartwristband.ble;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
@SuppressLint("NewApi")
public class BluetoothLeService extends Service {
	/**
	 * Log tag for most messages; a few calls in connect log under the same literal directly.
	 */
	private final String TAG = "Test";
	/**
	 * Gates only the verbose log in onConnectionStateChange.
	 */
	private static final boolean DEBUG = true;

	private BluetoothManager mBluetoothManager = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private String mBluetoothDeviceAddress;
	/**
	 * Set by connect and cleared by close; while it is null, most public methods return early with
	 * false, 0 or null.
	 */
	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * Receives every status message except notifications, so it should be set before connect; the
	 * callbacks post to it from the Bluetooth callback thread.
	 */
	private Handler mActivityHandler = null;
	/**
	 * Created inside WorkThread.run on the worker thread, so it stays null until that thread has
	 * prepared its looper.
	 */
	private WorkHandler mWorkHandler = null;
	/**
	 * Write gate: set just before a GATT write is issued, and cleared by sendData, the
	 * descriptor callbacks or a write that does not start; while it is true, writeCharacteristic
	 * refuses new writes.
	 */
	private boolean isOperating = false;
	private WorkThread mWorkThread = null;
	/**
	 * Assigned only in initialize, so getInstance returns null until a client has called it.
	 */
	private static BluetoothLeService mInstance;

	private final IBinder binder = new LocalBinder();
	
	private BleDeviceDataNotification mBleDeviceDataNotification;

	// Message types sent from the BluetoothLeService Handler
	public static final int GATT_CONNECT_MSG = 1;
	public static final int GATT_DISCONNECT_MSG = 2;
	public static final int GATT_READY_MSG = 3;
	public static final int GATT_READ_MSG = 4;
	public static final int GATT_DEVICE_FOUND_MSG = 5;
	public static final int GATT_NOTIFY_MSG = 6;
	public static final int GATT_WRITE_MSG = 7;
	public static final int GATT_DESCRIPTOR_WRITE = 8;
	public static final int GATT_BLUETOOTH_GATT_NULL = 9;
	/**
	 * Used only between onCharacteristicChanged and WorkHandler; it is never posted to the
	 * activity handler.
	 */
	public static final int GATT_NOTIFICATION_DATAS = 99;

	// Key names received from the BluetoothLeService Handler
	public static final String EXTRA_DEVICE = "DEVICE";
	public static final String EXTRA_ADDR = "ADDRESS";
	public static final String EXTRA_STATUS = "STATUS";
	public static final String EXTRA_CONNECTED = "CONNECTED";
	public static final String EXTRA_VALUE = "VALUE";
	public static final String EXTRA_NEW_STATUS = "NEW_STATUS";
	
	public static BluetoothLeService getInstance() {
		return mInstance;
	}

	public BluetoothManager getBluetoothManager() {
		return mBluetoothManager;
	}

	public BluetoothGatt getBluetoothGatt() {
		return mBluetoothGatt;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind starts a fresh worker thread, which replaces mWorkHandler once it runs.
		mWorkThread = new WorkThread();
		mWorkThread.start();
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Releases the GATT connection when clients unbind, so a later bind must connect again.
		close();
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (mWorkHandler != null) {
			// Quitting the looper lets Looper.loop in WorkThread.run return, so the worker thread
			// can end.
			mWorkHandler.getLooper().quit();
		}
		super.onDestroy();
	}

	/**
	 * Initializes a reference to the local Bluetooth adapter.
	 * 
	 * @return Return true if the initialization is successful.
	 */
	public boolean initialize() {
		// Published before the lookups below, so getInstance returns this service even if
		// initialization then fails.
		mInstance = this;
		// For API level 18 and above, get a reference to BluetoothAdapter
		// through
		// BluetoothManager.
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.i(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}

		if (mBluetoothAdapter == null) {
			mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (mBluetoothAdapter == null) {
				Log.i(TAG, "Unable to initialize BluetoothAdapter.");
				return false;
			}
		}

		return true;
	}

	/**
	 * Define behaviour for onBind
	 */
	public class LocalBinder extends Binder {
		/**
		 * Clients in the same process cast the IBinder from onBind to LocalBinder and call this to
		 * reach the service directly.
		 */
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	public void setActivityHandler(Handler mHandler) {
		Log.d(TAG, "Activity Handler set");
		mActivityHandler = mHandler;
	}
	
	/**
	 * Called on the worker thread with the raw bytes of a notification; WorkHandler always passes
	 * 0 as status.
	 */
	public interface BleDeviceDataNotification {
		public void gattNotification(byte[] notifyData, int status);		
	}
	
	public void setBleDeviceDataNotification(BleDeviceDataNotification listener) {
		mBleDeviceDataNotification = listener;
	}
	
	/**
	 * Packs the characteristic UUID string, its current value bytes and the GATT status under the
	 * EXTRA_ keys, then clears isOperating so that the next write is allowed.
	 */
	private void sendData(int msgType, BluetoothGattCharacteristic characteristic, int status) {
		UUID charUuid = characteristic.getUuid();
		Bundle msgData = new Bundle();
		msgData.putString(BluetoothDevice.EXTRA_UUID, charUuid.toString());
		msgData.putByteArray(EXTRA_VALUE, characteristic.getValue());
		msgData.putInt(EXTRA_STATUS, status);
		Message msg = Message.obtain(mActivityHandler, msgType);
		msg.setData(msgData);
		msg.sendToTarget();
		isOperating = false;
	}

	// Implements callback methods for GATT events that the app cares about. For
	// example,
	// connection change and services discovered.
	private final BluetoothGattCallback mGattCallbacks = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			BluetoothDevice device = gatt.getDevice();
			if (DEBUG)
				Log.d(TAG, "onConnectionStateChange (" + device.getAddress()
						+ ") " + newState + " status: " + status);
			// After close has nulled the connection, late callbacks only report
			// GATT_BLUETOOTH_GATT_NULL and are otherwise dropped.
			if (mBluetoothGatt == null) {
				Log.e(TAG, "mBluetoothGatt not created!");

				Message msg = Message.obtain(mActivityHandler, GATT_BLUETOOTH_GATT_NULL);
				msg.sendToTarget();
				return;
			}
			try {
				switch (newState) {
				// The connected message carries the device address under
				// BluetoothDevice.EXTRA_DEVICE, plus the status and new state.
				case BluetoothProfile.STATE_CONNECTED:
					Bundle bundle = new Bundle();
					Message msg = Message.obtain(mActivityHandler,
							GATT_CONNECT_MSG);
					bundle.putString(BluetoothDevice.EXTRA_DEVICE, device.getAddress());
					bundle.putInt(EXTRA_STATUS, status);
					bundle.putInt(EXTRA_NEW_STATUS, newState);
					msg.setData(bundle);
					msg.sendToTarget();
					break;
				case BluetoothProfile.STATE_DISCONNECTED:
					// The disconnect message carries no Bundle, only its code.
					msg = Message.obtain(mActivityHandler, GATT_DISCONNECT_MSG);
					msg.sendToTarget();
					break;
				default:
					Log.e(TAG, "New state not processed: " + newState);
					break;
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Tells the activity that service discovery finished, so the getters over getServices
			// now have data.
			Message msg = Message.obtain(mActivityHandler, GATT_READY_MSG);
			Bundle bundle = new Bundle();
			bundle.putInt(EXTRA_STATUS, status);
			msg.setData(bundle);
			msg.sendToTarget();
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Hands the value to the worker thread so the listener never runs on the Bluetooth
			// callback thread; this needs onBind to have run first so that mWorkHandler exists.
			Message msg = mWorkHandler.obtainMessage();
			msg.what = GATT_NOTIFICATION_DATAS;
			// The byte array is taken at callback time and travels as msg.obj.
			msg.obj = characteristic.getValue();
			mWorkHandler.sendMessage(msg);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.i(TAG, "onCharacteristicRead " + status);
			// Completes a readCharacteristic request as GATT_READ_MSG.
			sendData(GATT_READ_MSG, characteristic, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			Log.i(TAG, "onCharacteristicWrite " + status);
			sendData(GATT_WRITE_MSG, characteristic, status);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG, "onDescriptorRead");
			// Only releases the write gate; nothing is reported.
			isOperating = false;
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			Log.i(TAG, "onDescriptorWrite");
			// Releases the gate set by setCharacteristicNotification, then reports its status as
			// GATT_DESCRIPTOR_WRITE.
			isOperating = false;
			
			Bundle bundle = new Bundle();
			bundle.putInt(EXTRA_STATUS, status);
			Message msg = Message.obtain(mActivityHandler, GATT_DESCRIPTOR_WRITE);
			msg.setData(bundle);
			msg.sendToTarget();
		}
	};

	/**
	 * Request a read on a given {@code BluetoothGattCharacteristic}. The read
	 * result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 * 
	 * @param characteristic
	 *            The characteristic to read from.
	 */
	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		// Reads bypass the isOperating gate; the result arrives later as GATT_READ_MSG.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.i(TAG,
					"readCharacteristic: BluetoothAdapter not initialized");
			return;
		}

		mBluetoothGatt.readCharacteristic(characteristic);

	}

	/**
	 * Request to write to a given {@code BluetoothGattCharacteristic}. The
	 * write result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onCharacteristicWrite(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
	 * callback.
	 * 
	 * @param characteristic
	 *            Characteristic to write on the device
	 */
	public boolean writeCharacteristic(
			BluetoothGattCharacteristic characteristic, byte value) {
		boolean result = false;

		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG,
					"writeCharacteristic: BluetoothAdapter not initialized");
			return result;
		}

		// Only one write at a time: after a first call starts a write, a second call returns false
		// until onCharacteristicWrite reaches sendData and clears the flag.
		if (isOperating) {
			Log.i(TAG, "is operating");
			return result;
		}

		// The payload is always exactly one byte.
		byte[] valueByte = new byte[] {value};
		characteristic.setValue(valueByte);
		isOperating = true;
		result = mBluetoothGatt.writeCharacteristic(characteristic);
		if (!result) {
			isOperating = false;
		}

		return result;
	}
	
	public boolean writeCharacteristic(
			BluetoothGattCharacteristic characteristic, boolean value) {
		boolean result = false;

		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.w(TAG,
					"writeCharacteristic: BluetoothAdapter not initialized");
			return result;
		}

		if (isOperating) {
			Log.i(TAG, "is operating");
			return result;
		}

		byte[] valueB = new byte[1];
		// Encodes true as 1 and false as 0 in a one-byte payload.
		valueB[0] = (byte) (value ? 1:0);
		characteristic.setValue(valueB);
		isOperating = true;
		result = mBluetoothGatt.writeCharacteristic(characteristic);
		if (!result) {
			isOperating = false;
		}

		return result;
	}

	/**
	 * Retrieves the number of GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 * 
	 * @return A {@code integer} number of supported services.
	 */
	public int getTotalServices() {
		// Returns 0 when there is no connection.
		return mBluetoothGatt == null ? 0 : mBluetoothGatt.getServices().size();
	}

	/**
	 * Retrieves a list of supported GATT services on the connected device. This
	 * should be invoked only after {@code BluetoothGatt#discoverServices()}
	 * completes successfully.
	 * 
	 * @return A {@code List} of supported services.
	 */
	public List<BluetoothGattService> getSupportedGattServices() {
		return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
	}

	public BluetoothGattService getGattServiceByUUID(UUID uuid) {
		return mBluetoothGatt == null ? null : mBluetoothGatt.getService(uuid);
	}

	/**
	 * Enables or disables the CCC descriptor for measurement notifications.
	 * Once CCC descriptor notification is enabled for a given characteristic,
	 * the {@code BluetoothGattCallback#onCharacteristicChanged()}
	 * callback will be triggered if the device indicates the given
	 * characteristic has new value.
	 * 
	 * @param characteristic
	 *            The characteristic for which to enable notifications
	 * @param enabled
	 *            Set to {@code true} to enable notifications/indications
	 * @return A {@code boolean} indicating whether the operation was initiated
	 *         successfully
	 */
	public boolean setCharacteristicNotification(
			BluetoothGattCharacteristic characteristic, boolean enabled) {
		boolean result = false;
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.i(TAG,
					"setCharacteristicNotification: BluetoothAdapter not initialized");
			return result;
		}

		// Local notification routing must be enabled first; the descriptor write below then tells
		// the remote device.
		if (!mBluetoothGatt.setCharacteristicNotification(characteristic,
				enabled)) {
			Log.i(TAG, "setCharacteristicNotification failed");
			return result;
		}

		// Get the CCC Descriptor for the characteristic
		final BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);

		// Without a CCC descriptor the method returns false, even though local routing was already
		// changed.
		if (descriptor != null) {
			// Enable or disable the Client Characteristic Config Descriptor
			if (enabled) {
				Log.i(TAG, "enable notification");
				descriptor
						.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			} else {
				Log.i(TAG, "disable notification");
				descriptor
						.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			}
			// Gates further writes until onDescriptorWrite fires; a write that does not start opens it again.
			isOperating = true;
			result = mBluetoothGatt.writeDescriptor(descriptor);
			if (!result) {
				isOperating = false;
			}
		}

		return result;
	}

	/**
	 * Reads the current CCC descriptor value for a given characteristic. This
	 * function can be used to determine if an attribute has enabled or disabled
	 * notifications/indications.
	 * 
	 * @param characteristic
	 *            The characteristic for which to read the CCC descriptor
	 * @return {@code true} if notifications are enabled, {@code false} if the
	 *         characteristic or the descriptor is not available
	 */
	public boolean isNotificationEnabled(
			BluetoothGattCharacteristic characteristic) {
		boolean result = false;

		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			Log.i(TAG,
					"setCharacteristicNotification: BluetoothAdapter not initialized");
			return result;
		}

		// Get characteristic's CCC Descriptor
		BluetoothGattDescriptor descriptor = characteristic
				.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
		if (descriptor != null) {
			// Compares the locally held descriptor value, which reflects the last value set or
			// read rather than a fresh read from the device.
			if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Connects to the GATT server hosted on the Bluetooth LE device.
	 * 
	 * @param address
	 *            The device address of the destination device.
	 * 
	 * @return Return true if the connection is initiated successfully. The
	 *         connection result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connect(final String address) {
		boolean result = false;

		if (mBluetoothAdapter == null || address == null) {
			Log.i(TAG,
					"BluetoothAdapter not initialized or unspecified address.");
			return result;
		}

		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);

		// A new connection is attempted only when the manager reports this device as
		// GATT-disconnected; in any other state, connect logs and returns false.
		int connectionState = mBluetoothManager.getConnectionState(device,
				BluetoothProfile.GATT);

		if (connectionState == BluetoothProfile.STATE_DISCONNECTED) {
			if (device == null) {
				Log.i("Test", "Device not found.  Unable to connect.");
				return result;
			} else {
				// We want to directly connect to the device, so we are setting
				// the
				// autoConnect
				// parameter to false.
				Log.i("Test", "Create a new GATT connection.");
				close();
				mBluetoothGatt = device.connectGatt(this, false,
						mGattCallbacks);
				mBluetoothDeviceAddress = address;
				// True means only that connectGatt returned a handle; the actual outcome arrives
				// as GATT_CONNECT_MSG or GATT_DISCONNECT_MSG.
				result = (mBluetoothGatt != null);
			}
		} else {
			Log.i(TAG, "Attempt to connect in state: " + connectionState);
		}

		return result;
	}

	/**
	 * Disconnects an existing connection or cancel a pending connection. The
	 * disconnection result is reported asynchronously through the
	 * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 * callback.
	 */
	public void disconnect(String address) {
		if (mBluetoothAdapter == null) {
			Log.i(TAG,
					"disconnect: BluetoothAdapter not initialized");
			return;
		}

		// The address is used only to query the connection state; the disconnect acts on whatever
		// mBluetoothGatt currently holds.
		final BluetoothDevice device = mBluetoothAdapter
				.getRemoteDevice(address);

		int connectionState = mBluetoothManager.getConnectionState(device,
				BluetoothProfile.GATT);
		if (mBluetoothGatt != null) {
			if (connectionState != BluetoothProfile.STATE_DISCONNECTED) {
				// Disconnects without releasing the handle, so close is still needed afterwards.
				mBluetoothGatt.disconnect();
			} else {
				Log.i(TAG, "Attempt to disconnect in state: "
						+ connectionState);
			}
		}
	}

	/**
	 * After using a given BLE device, the app must call this method to ensure
	 * resources are released properly.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			// Once the field is null, onConnectionStateChange takes its GATT_BLUETOOTH_GATT_NULL
			// branch.
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Returns number of connected devices
	 */
	public int getConnectedDevicesNum() {
		// Counts every GATT-connected device the manager reports, not only this service's device,
		// and returns 0 when this service has no connection.
		int connected_dev_n = 0;
		if (mBluetoothGatt != null) {
			List<BluetoothDevice> connected = mBluetoothManager
					.getConnectedDevices(BluetoothProfile.GATT);
			connected_dev_n = connected.size();
		}
		return connected_dev_n;
	}

	private class WorkThread extends Thread {
		public WorkThread() {
			super("BleDataTransferThread");
		}

		@Override
		public void run() {
			// The looper must be prepared before the handler is created, because a no-argument
			// Handler binds to the looper of the thread that creates it.
			Looper.prepare();
			mWorkHandler = new WorkHandler();
			Looper.loop();
		}
	}

	private class WorkHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Only GATT_NOTIFICATION_DATAS is handled; any other code is ignored.
			switch (msg.what) {
			/* Forward notification data to the registered listener */
			case GATT_NOTIFICATION_DATAS:
				if (mBleDeviceDataNotification != null)
					mBleDeviceDataNotification.gattNotification((byte[])msg.obj, 0);
				break;

			}
		}
	}

}
