/*
 * UUID constants for the BLE code: the client characteristic configuration descriptor, which
 * BluetoothLeService uses to enable and check notifications, plus one service UUID and its
 * characteristic UUIDs. All of them use the Bluetooth base UUID form
 * 0000xxxx-0000-1000-8000-00805f9b34fb, so only the 16-bit part differs between them.
 */
package com.zalvazo.smartwristband.ble;

import java.util.UUID;

/**
 * Holds only static final values, so no instance is ever needed.
 */
public class GattInfo {
	// Client Characteristic Configuration Descriptor UUID
	public final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/*****************************************
	 * Activity Tracker Service and Its Characteristics
	 *****************************************/
	
	public static final UUID SMART_WRITSTBAND_PRIMARY_SERVICE = UUID.fromString("0000fef0-0000-1000-8000-00805f9b34fb");
	
	/**
	 * The fef1 to fef7 values run in sequence directly after the service's fef0; only the names
	 * tell them apart.
	 */
	public static final UUID SMART_WRITSTBAND_PRIMARY_USER_INFO_CHARA = UUID.fromString("0000fef1-0000-1000-8000-00805f9b34fb");
	
	public static final UUID SMART_WRITSTBAND_PRIMARY_CHECK_MODE_CHARA = UUID.fromString("0000fef2-0000-1000-8000-00805f9b34fb");
	
	public static final UUID SMART_WRITSTBAND_PRIMARY_CLOCK_CHARA = UUID.fromString("0000fef3-0000-1000-8000-00805f9b34fb");
	
	public static final UUID SMART_WRITSTBAND_PRIMARY_DATABASE_STATES_CHARA = UUID.fromString("0000fef4-0000-1000-8000-00805f9b34fb");
	
	public static final UUID SMART_WRITSTBAND_PRIMARY_DATABASE_CAPACITY_CHARA = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
	
	public static final UUID SMART_WRITSTBAND_PRIMARY_DATA_TRANSFER_CHARA = UUID.fromString("0000fef6-0000-1000-8000-00805f9b34fb");
	
	public static final UUID SMART_WRITSTBAND_PRIMARY_DATA_TRANSFER_RESULT_CHARA = UUID.fromString("0000fef7-0000-1000-8000-00805f9b34fb");
	
	
	/**
	 * These use the separate fff3 to fff5 range, and nothing in this class ties them to the fef0
	 * service.
	 */
	public static final UUID SMART_WRITSTBAND_PRIMARY_DATASIGN_CHARA = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
	
	public static final UUID SMART_WRITSTBAND_PRIMARY_DATA_CHARA = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
	
	public static final UUID SMART_WRITSTBAND_PRIMARY_DATA_RESULT_CHARA = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
}
