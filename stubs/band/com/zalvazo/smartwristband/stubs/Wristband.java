/*
 * Stand-in for the wristband device "LY-A05", the BLE band the app binds and syncs with. It is a
 * plain device model over Robolectric's Bluetooth shadows that speaks the band's side of the GATT
 * protocol; it is no library and no part of the app.
 *
 * Service 0000fef0 (Bluetooth base UUID) with fef1 profile (write 6 B: sex, age, height u16,
 * weight u16), fef3 clock (write 6 B: epoch seconds u32, time-zone offset minutes i16), fef4 status
 * (read, [0]=0 ready), fef5 capacity (read, [0-3] sport bytes, [4-7] sleep bytes), fef6 data (notify,
 * CCC descriptor 2902) and fef7 control (write: [0]=1 start, [0]=2 re-send up to three (from,to) sn
 * ranges at [1-4],[5-8],[9-12], [0]=0 success). Records are 9 bytes ([0] type: 0x40|mode for sleep,
 * the sport mode otherwise; [1-4] epoch seconds; [5-6] duration; [7-8] steps or turn-overs), sent
 * sport first, then sleep, in 20-byte packets ([0-1] sn, [2] valid length, [3..] payload); sn 0 is a
 * header with the sport and sleep sizes at [4-7] and [8-11]. Every multi-byte field is
 * little-endian (low byte first), the order of the app's StringUtils.
 *
 * Like a real GATT server it answers after the app's call has returned: each reply is posted to the
 * main looper (a phone delivers them on a binder thread), and a closed BluetoothGatt gets none.
 */
package com.zalvazo.smartwristband.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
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
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.zalvazo.smartwristband.ble.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Wristband {
    private static final String TAG = "Wristband";
    public static final String NAME = "LY-A05";
    public static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    private static final int PACKET_SIZE = 20;
    private static final int PAYLOAD_SIZE = 17;
    private static final int RECORD_SIZE = 9;
    private static final int RSSI = -60;
    private static final long ADVERTISE_MILLIS = 1000;
    /** Advertising data: flags, complete local name "LY-A05", 16-bit service UUID fef0. */
    private static final byte[] ADVERTISEMENT = {2, 0x01, 0x06, 7, 0x09, 'L', 'Y', '-', 'A', '0', '5',
            3, 0x03, (byte) 0xf0, (byte) 0xfe};

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter mAdapter;
    private BluetoothManager mManager;
    private BluetoothDevice mDevice;
    private boolean mInRange = true;
    private boolean mDiscoveryFails;
    /** The connected link, null while none. */
    private Link mLink;
    private boolean mNotifying;

    /** Records not synced yet, encoded; the first mSentSport / mSentSleep of them are being sent. */
    private final List<byte[]> mSport = new ArrayList<byte[]>();
    private final List<byte[]> mSleep = new ArrayList<byte[]>();
    private int mSentSport;
    private int mSentSleep;
    /** Packets of the current sync by sn (0 the header). */
    private List<byte[]> mPackets = new ArrayList<byte[]>();
    private final Set<Integer> mDrops = new HashSet<Integer>();

    private final List<String> mEvents = new ArrayList<String>();
    private Long mClockSeconds;
    private Integer mClockZoneMinutes;
    private int[] mProfile;
    private int mSyncCount;

    /**
     * Turns Bluetooth LE on (system feature, adapter enabled) and puts the band in range: it
     * advertises every second to the app's LE scans and takes its GATT connections. As Android
     * would, it also hands the app's bindService a running BluetoothLeService (Robolectric binds
     * nothing by itself). Call it before MainActivity starts.
     */
    public static Wristband attach(Context context) {
        Wristband band = new Wristband();
        Application app = (Application) context.getApplicationContext();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        band.mManager = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        band.mAdapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(band.mAdapter).setEnabled(true);
        // The adapter caches devices by address: this is the instance the app's getRemoteDevice gets.
        band.mDevice = band.mAdapter.getRemoteDevice(ADDRESS);
        shadowOf(band.mDevice).setName(NAME);
        shadowOf(band.mDevice).setGattConnectionInterceptor(gatt -> band.new Link(gatt));

        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        Intent intent = new Intent(app, BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
        band.mHandler.post(band.mAdvertise);
        return band;
    }

    /** A sport record: start (epoch seconds), duration (s), mode (0 still, 1 walk, 2 and up run) and steps. */
    public void addSport(long epochSec, int durationSec, int mode, int steps) {
        if ((mode & 0xf0) == 0x40) {
            throw new IllegalArgumentException("0x4_ marks a sleep record");
        }
        mSport.add(record(mode, epochSec, durationSec, steps));
    }

    /** A sleep record: start (epoch seconds), duration (s), mode (0 awake, 1 light, 2 deep) and turn-overs. */
    public void addSleep(long epochSec, int durationSec, int mode, int turnOvers) {
        mSleep.add(record(0x40 | mode, epochSec, durationSec, turnOvers));
    }

    /** Leaves these sn out of the next sync's first send, so the app has to ask for them again. */
    public void dropOnFirstSend(int... sns) {
        for (int sn : sns) {
            mDrops.add(sn);
        }
    }

    /** Out of range the band neither advertises nor connects, and an open link drops. */
    public void setInRange(boolean inRange) {
        mInRange = inRange;
        if (!inRange && mLink != null) {
            shadowOf(mLink.mGatt).notifyDisconnection(ADDRESS);
        }
    }

    /** A failing band answers the app's service discovery with GATT_FAILURE. */
    public void setDiscoveryFails(boolean fails) {
        mDiscoveryFails = fails;
    }

    public boolean isConnected() {
        return mLink != null;
    }

    /**
     * What happened, in order: "connect", "discover", "clock", "profile", "read status",
     * "read capacity", "notify on", "start", "loss 4-4 9-10", "success", "notify off", "disconnect".
     */
    public List<String> getEvents() {
        return new ArrayList<String>(mEvents);
    }

    /** The last clock written (epoch seconds), null before any. */
    public Long getClockSeconds() {
        return mClockSeconds;
    }

    /** The time-zone offset of the last clock written (minutes), null before any. */
    public Integer getClockZoneMinutes() {
        return mClockZoneMinutes;
    }

    /** The last profile written: {sex, age, height, weight}, null before any. */
    public int[] getProfile() {
        return mProfile;
    }

    /** Syncs the app has ended with its success write. */
    public int getSyncCount() {
        return mSyncCount;
    }

    /** Records waiting for a sync: {sport, sleep}. */
    public int[] getPendingRecords() {
        return new int[] {mSport.size(), mSleep.size()};
    }

    /**
     * Runs the phone until nothing is left to do now: the main looper and the background loopers
     * (the app parses notifications on its own thread), until all are idle. Delayed tasks stay.
     */
    public static void settle() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        do {
            main.idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        } while (!main.isIdle());
    }

    /** Advertises while in range and not connected; each scan the app runs hears it. */
    private final Runnable mAdvertise = new Runnable() {
        @Override
        public void run() {
            if (mLink != null && shadowOf(mLink.mGatt).isClosed()) {
                linkChanged(mLink, false); // closed without a disconnect: the link goes too
            }
            if (mInRange && mLink == null && mAdapter.isEnabled()) {
                for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(
                        shadowOf(mAdapter).getLeScanCallbacks())) {
                    scan.onLeScan(mDevice, RSSI, ADVERTISEMENT.clone());
                }
            }
            mHandler.postDelayed(this, ADVERTISE_MILLIS);
        }
    };

    private void linkChanged(Link link, boolean up) {
        if (!up && mLink != link) {
            return;
        }
        mLink = up ? link : null;
        mNotifying = false;
        // The manager's GATT connection state is what the app checks before it connects or disconnects.
        ShadowBluetoothManager.reset();
        if (up) {
            shadowOf(mManager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, mDevice);
        }
        event(up ? "connect" : "disconnect");
    }

    private void event(String event) {
        Log.i(TAG, event);
        mEvents.add(event);
    }

    /** The band's answer to a read of fef4 or fef5. */
    private byte[] read(int id) {
        if (id == 0xfef4) {
            event("read status");
            return new byte[] {0};
        }
        event("read capacity");
        byte[] capacity = new byte[8];
        putLe(capacity, 0, mSport.size() * RECORD_SIZE, 4);
        putLe(capacity, 4, mSleep.size() * RECORD_SIZE, 4);
        return capacity;
    }

    /** Takes a write of fef1, fef3 or fef7; returns what the band then sends, or null. */
    private Runnable written(int id, byte[] v) {
        if (id == 0xfef1) {
            mProfile = new int[] {v[0] & 0xff, v[1] & 0xff, (int) le(v, 2, 2), (int) le(v, 4, 2)};
            event("profile");
        } else if (id == 0xfef3) {
            mClockSeconds = le(v, 0, 4);
            mClockZoneMinutes = (int) (short) le(v, 4, 2);
            event("clock");
        } else if (v[0] == 1) {
            event("start");
            mSentSport = mSport.size();
            mSentSleep = mSleep.size();
            mPackets = packets(mSport.subList(0, mSentSport), mSleep.subList(0, mSentSleep));
            final Set<Integer> drops = new HashSet<Integer>(mDrops);
            mDrops.clear();
            return () -> {
                for (int sn = 0; sn < mPackets.size(); sn++) {
                    if (!drops.contains(sn)) {
                        notifyPacket(sn);
                    }
                }
            };
        } else if (v[0] == 2) {
            final List<int[]> ranges = new ArrayList<int[]>();
            StringBuilder text = new StringBuilder("loss");
            for (int i = 0; i < 3 && 4 * i + 4 < v.length; i++) {
                int from = (int) le(v, 4 * i + 1, 2);
                int to = (int) le(v, 4 * i + 3, 2);
                if (from != 0) {
                    ranges.add(new int[] {from, to});
                    text.append(' ').append(from).append('-').append(to);
                }
            }
            event(text.toString());
            return () -> {
                for (int[] range : ranges) {
                    for (int sn = range[0]; sn <= range[1]; sn++) {
                        notifyPacket(sn);
                    }
                }
            };
        } else if (v[0] == 0) {
            event("success");
            mSport.subList(0, mSentSport).clear();
            mSleep.subList(0, mSentSleep).clear();
            mSentSport = 0;
            mSentSleep = 0;
            mSyncCount++;
        }
        return null;
    }

    /** Sends packet sn on fef6, when the app has its notifications on. */
    private void notifyPacket(int sn) {
        if (mLink != null && mNotifying && sn >= 0 && sn < mPackets.size()
                && !shadowOf(mLink.mGatt).isClosed()) {
            mLink.mData.setValue(mPackets.get(sn).clone());
            mLink.mApp.onCharacteristicChanged(mLink.mGatt, mLink.mData);
        }
    }

    private static List<byte[]> packets(List<byte[]> sport, List<byte[]> sleep) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] record : sport) {
            stream.write(record, 0, RECORD_SIZE);
        }
        for (byte[] record : sleep) {
            stream.write(record, 0, RECORD_SIZE);
        }
        byte[] data = stream.toByteArray();
        List<byte[]> packets = new ArrayList<byte[]>();
        byte[] header = new byte[PACKET_SIZE];
        header[2] = 9;
        putLe(header, 4, sport.size() * RECORD_SIZE, 4);
        putLe(header, 8, sleep.size() * RECORD_SIZE, 4);
        packets.add(header);
        for (int off = 0; off < data.length; off += PAYLOAD_SIZE) {
            byte[] packet = new byte[PACKET_SIZE];
            int length = Math.min(PAYLOAD_SIZE, data.length - off);
            putLe(packet, 0, packets.size(), 2);
            packet[2] = (byte) length;
            System.arraycopy(data, off, packet, 3, length);
            packets.add(packet);
        }
        return packets;
    }

    private static byte[] record(int type, long epochSec, int duration, int count) {
        byte[] record = new byte[RECORD_SIZE];
        record[0] = (byte) type;
        putLe(record, 1, epochSec, 4);
        putLe(record, 5, duration, 2);
        putLe(record, 7, count, 2);
        return record;
    }

    private static void putLe(byte[] bytes, int offset, long value, int length) {
        for (int i = 0; i < length; i++) {
            bytes[offset + i] = (byte) (value >> (8 * i));
        }
    }

    private static long le(byte[] bytes, int offset, int length) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value |= (bytes[offset + i] & 0xffL) << (8 * i);
        }
        return value;
    }

    private static UUID uuid(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    private static int id(BluetoothGattCharacteristic c) {
        return (int) (c.getUuid().getMostSignificantBits() >>> 32);
    }

    /**
     * One connectGatt of the app: the band's GATT server behind it. It takes the shadow's callbacks
     * (which come inside the app's calls), does the band's part and hands the app its callback later.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt mGatt;
        final BluetoothGattCallback mApp;
        final BluetoothGattCharacteristic mData;

        Link(BluetoothGatt gatt) {
            mGatt = gatt;
            mApp = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(this);
            BluetoothGattService service = new BluetoothGattService(uuid(0xfef0),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            add(service, 0xfef1, BluetoothGattCharacteristic.PROPERTY_WRITE);
            add(service, 0xfef3, BluetoothGattCharacteristic.PROPERTY_WRITE);
            add(service, 0xfef4, BluetoothGattCharacteristic.PROPERTY_READ);
            add(service, 0xfef5, BluetoothGattCharacteristic.PROPERTY_READ);
            mData = add(service, 0xfef6, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            mData.addDescriptor(new BluetoothGattDescriptor(uuid(0x2902),
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            add(service, 0xfef7, BluetoothGattCharacteristic.PROPERTY_WRITE);
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(mData);
            mHandler.post(() -> {
                if (mInRange && !shadowOf(gatt).isClosed()) {
                    shadowOf(gatt).notifyConnection(ADDRESS);
                }
            });
        }

        private BluetoothGattCharacteristic add(BluetoothGattService service, int id, int property) {
            boolean read = property == BluetoothGattCharacteristic.PROPERTY_READ;
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(id), property, read
                    ? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.setValue(new byte[1]); // the shadow reads only a characteristic that holds a value
            service.addCharacteristic(c);
            return c;
        }

        /** Runs later on the main looper while this link is the band's and the app has not closed it. */
        private void later(Runnable r) {
            mHandler.post(() -> {
                if (mLink == this && !shadowOf(mGatt).isClosed()) {
                    r.run();
                }
            });
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            linkChanged(this, newState == BluetoothProfile.STATE_CONNECTED);
            mHandler.post(() -> {
                if (!shadowOf(mGatt).isClosed()) {
                    mApp.onConnectionStateChange(gatt, status, newState);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(() -> {
                event("discover");
                mApp.onServicesDiscovered(gatt, mDiscoveryFails ? BluetoothGatt.GATT_FAILURE : status);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            later(() -> {
                c.setValue(read(id(c)));
                mApp.onCharacteristicRead(gatt, c, status);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            final byte[] value = c.getValue().clone(); // the app may write from its own thread
            later(() -> {
                Runnable reply = written(id(c), value);
                mApp.onCharacteristicWrite(gatt, c, status);
                if (reply != null) {
                    later(reply); // after the app has taken the write's answer
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
            final boolean on = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            later(() -> {
                mNotifying = on;
                event(on ? "notify on" : "notify off");
                mApp.onDescriptorWrite(gatt, d, status);
            });
        }
    }
}
