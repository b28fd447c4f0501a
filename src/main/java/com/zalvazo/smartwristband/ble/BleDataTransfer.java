/*
 * Runs a wristband sync over BLE: once services are discovered, doPayoutCommand steps through
 * setting the clock, reading the device database status and the sport and sleep totals,
 * subscribing to notifications and sending the counts, each step triggered by the previous write,
 * read or descriptor callback. Data packets are reassembled into 9-byte records stored as sport or
 * sleep rows. Gaps in serial numbers become lost ranges, and the bytes around each gap are saved
 * so resent packets can be stitched in. A pass ends by reporting success or the ranges to resend,
 * and a read timer abandons a stalled setup step or treats silence during transfer as lost tail
 * packets.
 */
package com.zalvazo.smartwristband.ble;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.zalvazo.smartwristband.alg.SmartWristAlg;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.smartwristband.mobile.MainActivity;
import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.CustomTimer;
import com.zalvazo.smartwristband.mobile.common.CustomTimerCallback;
import com.zalvazo.smartwristband.mobile.common.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/************************************************************************************
* Class name: BleDataTransfer
*
* Functional description: 此类的用于手环的数据传输
************************************************************************************/
public class BleDataTransfer implements SmartBleHandler.OnBleDeviceStateListener,
        BluetoothLeService.BleDeviceDataNotification {

    private static final boolean DEBUG = true;
    private static final int DATA_TRANSFER_NORMAL = 0x00; // 正常无异常
    private static final int DATA_TRANSFER_SET_CLOCK = 0x10; // 发送的同步指令
    private static final int DATA_TRANSFER_GET_CAPACITY = 0x40; // 获取设备总数据包条数
    private static final int DATA_TRANSFER_GET_STATUS = 0x20; // 获取设备数据状态
    private static final int DATA_TRANSFER_SET_CTRL_NUM = 0x80; // 控制手环设备端进行数据传输
    private static final int DATA_TRANSFER_SET_CTRL_SUCC = 0x50; // 控制手环设备数据传成功
    private static final int DATA_TRANSFER_SET_CTRL_SET = 0x30; // 控制手环设备再次重传数据包
    private static final int DATA_TRANSFER_TRANFERING = 0x60; // 订阅数据通知状态
    /**
     * Only the high nibble carries the transfer state; setDataTransStates and getDataTransStates
     * both mask with this value.
     */
    private static final int DATA_TRANSFER_MASK = 0xf0;

    /**
     * Index in mDataBuffer that holds the count of leftover bytes not yet forming a full record,
     * so the payload area is indices 0 to 50.
     */
    private static final int DATA_BUFFER_SIZE_FLAG = 51;
    /**
     * Serial ranges found missing in the current pass; checkTransferError sends them to the device
     * and then copies them into mListPackageResultLast.
     */
    private List<PackageResult> mListPackageResult = new ArrayList<PackageResult>();
    /**
     * Lost ranges of the previous pass, read while mReTransfer is set to map resent serial numbers
     * back onto their range.
     */
    private List<PackageResult> mListPackageResultLast = new ArrayList<PackageResult>();
    /**
     * For each lost range, the partial record bytes before the gap and the bytes after it that
     * finish a record; PackageResult has no equals or hashCode, so keys match only by identity and
     * are found by iterating.
     */
    private Map<PackageResult, ByteBuffer> mListByteBuffers = new HashMap<PackageResult, ByteBuffer>();
    private static final int READ_TIME_OUT = 100;
    /**
     * Size in bytes of one sport or sleep record carved out of the byte stream.
     */
    private static final int DATA_OFFSET_SIZE = 9;
    /**
     * Serial number of the last data packet handled; a jump of more than one to the next serial
     * marks lost packets.
     */
    private int mPackageSn = 0;
    private int mTotalPackageNums = 0;
    private int mTotalSportSize = 0;
    private int mTotalSleepSize = 0;
    /**
     * Count of data packets received, compared with mTotalPackageNums to detect the end of a pass.
     */
    private int mReadTotalPackage = 0;
    /**
     * Holds 51 bytes of payload plus the leftover count at index 51; the write guard in
     * addDataToBuffer rejects any packet that would push the total past 51.
     */
    private byte[] mDataBuffer = new byte[DATA_BUFFER_SIZE_FLAG + 1];
    private boolean mReTransfer = false; // 数据是否重传标志位
    private MainActivity mContext;
    private int mDataTransferStates = DATA_TRANSFER_NORMAL;
    private CustomTimer mReadTimer;
    private SmartWristAlg mSmartWristAlg;

    public BleDataTransfer(MainActivity context) {
        mContext = context;
        mSmartWristAlg = new SmartWristAlg();
    }

    // 开始数据传输
    public void startDataTransfer() {
        // Resetting to DATA_TRANSFER_NORMAL makes the next primaryServiceDiscover start the
        // command chain with the clock write.
        setDataTransStates(DATA_TRANSFER_NORMAL, DATA_TRANSFER_MASK);
        // The listeners are registered before connecting, so the connection callbacks reach this
        // object.
        SmartBleHandler.peekInstance().setOnBleDeviceStateListener(this);
        SmartBleHandler.peekInstance().setBleDeviceDataNotification(this);
        SmartBleHandler.peekInstance().connectGATTServer();
    }

    private void setDataTransStates(int dataTransStates, int dataTransferMask) {
        // Replaces only the bits under the mask: with state 0x20 and mask 0xf0, passing 0x40
        // clears 0x20 and leaves 0x40, while bits outside the mask stay.
        mDataTransferStates &= ~dataTransferMask;
        mDataTransferStates |= (dataTransStates & dataTransferMask);
    }

    private int getDataTransStates() {
        return (mDataTransferStates & DATA_TRANSFER_MASK);
    }

    private void startReadTimer() {
        // Each call builds a fresh CustomTimer that calls readTimeOutCallback when READ_TIME_OUT
        // runs out; the reference kept is the one stopReadTimer stops.
        mReadTimer = new CustomTimer(null, READ_TIME_OUT, readTimeOutCallback);
    }
    private void stopReadTimer() {
        if (mReadTimer != null) {
            mReadTimer.stop();
            mReadTimer = null;
        }
    }

    /**
     * Ends a sync whatever the outcome: stops the timer, closes the bottom panel and hides the
     * progress bar, leaving the transfer state and the GATT subscription as they are.
     */
    private void exitDataTransfer() {
        stopReadTimer();
        mContext.getBottomPanel().setOpen(false, true);
        mContext.showSyncProcessBar(false);
    }

    private CustomTimerCallback readTimeOutCallback = new CustomTimerCallback() {

        @Override
        protected void onTick(int secondsUntilFinished) {
        }
        @Override
        protected void onTimeout() {
            Log.i("Test", "onReadTimeout");
            // During the three setup reads a timeout means the device did not answer, so the sync
            // is abandoned; dataTransferError shows a toast and touches views, hence
            // runOnUiThread.
            if (getDataTransStates() == DATA_TRANSFER_SET_CLOCK
                    || getDataTransStates() == DATA_TRANSFER_GET_CAPACITY
                    || getDataTransStates() == DATA_TRANSFER_GET_STATUS) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dataTransferError();
                    }

                });
            } else {
                if (mTotalPackageNums > mReadTotalPackage) { // the last packets are lost: keep the record begun before them
                    // Example: with 10 packages expected and serial 7 the last seen, the lost
                    // range is 8 to 10; the leftover bytes counted at index 51 become preByte,
                    // with no nextByte since nothing follows.
                    mListPackageResult.add(new PackageResult(mPackageSn+1, mTotalPackageNums));
                    mListByteBuffers.put(new PackageResult(mPackageSn + 1, mTotalPackageNums), new ByteBuffer(
                            Arrays.copyOf(mDataBuffer, mDataBuffer[DATA_BUFFER_SIZE_FLAG]), new byte[0]));
                    // Goes through checkTransferError so the device is asked to resend the tail
                    // just as for a gap in the middle.
                    checkTransferError();
                }
            }
        }
    };

    /**
     * new Handler() binds to the looper of the thread that builds this object, so PARASE_DATAS
     * runs exitDataTransfer there rather than on the thread that finished the transfer.
     */
    private Handler mWorkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case PARASE_DATAS:
                exitDataTransfer();
                break;
            }
        }
    };

    private static final int PARASE_DATAS = 1;

    /**
     * Handles one notification packet: serial number in bytes 0-1, valid payload length in byte 2,
     * payload from byte 3; serial 0 is a header giving the sport and sleep sizes instead.
     * Synchronized on this object, so two packets are never parsed at once.
     */
    private synchronized void parseDataStream(byte[] data) {

        int tempPackageSn = 0;
        int tempCurPackageSn = 0;
        // Packets under 3 bytes lack a serial and length, so they are dropped without touching the
        // timer.
        if (data == null || data.length < 3) {
            return;
        }
        stopReadTimer(); // each packet restarts the timer: its timeout asks again for the lost last packets
        startReadTimer();
        tempCurPackageSn = StringUtils.byteArrayToBasicType(data, 0, 2);

        if (tempCurPackageSn == TRANSFER_PACKAGE_RETRY) {
            if (data.length < 12) {
                return;
            }
            // The header's sizes replace those read from the device during the capacity step.
            mTotalSportSize = StringUtils.byteArrayToBasicType(data, 4, 4);
            mTotalSleepSize = StringUtils.byteArrayToBasicType(data, 8, 4);
            // The package count rounds up: sizes of 20 and 15 give 35, which is 2 full 17-byte
            // packages plus 1, so 3.
            mTotalPackageNums = (mTotalSportSize + mTotalSleepSize) / DATA_PACKAGE_SIZE;
            if ((mTotalSportSize + mTotalSleepSize) % DATA_PACKAGE_SIZE != 0) {
                mTotalPackageNums += 1;
            }
            if (DEBUG) {
                Log.i("Test", "real sportCount -> " + mTotalSportSize + "   sleepCount -> " + mTotalSleepSize + "  packageNum: "
                        + mTotalPackageNums);
            }
        } else {
            // While resending, mPackageSn is moved to the start of the range the serial belongs
            // to, so jumping between resent ranges is not taken as a new loss. Example with ranges
            // 4-5 and 9-9 and last serial 10: packet 4 sets mPackageSn to 4 (step 0), packet 5
            // keeps 4 (step 1), packet 9 sets it to 9 (step 0), so none adds a lost range.
            if (mReTransfer) {
                int currentSn = tempCurPackageSn;
                for (int i = mListPackageResultLast.size() - 1; i >= 0; i--) {
                    // For the first range the test uses the previous serial, not the current one:
                    // if the previous serial lies outside that range, it resets to the range's
                    // start.
                    if (i == 0) {
                        if (mPackageSn < mListPackageResultLast.get(i).getFromSn()
                                || mPackageSn > mListPackageResultLast.get(i).getToSn()) {
                            mPackageSn = mListPackageResultLast.get(i).getFromSn();
                            break;
                        }
                    } else {
                        if (currentSn <= mListPackageResultLast.get(i).getFromSn()
                                && currentSn > mListPackageResultLast.get(i - 1)
                                        .getToSn()) {
                            mPackageSn = mListPackageResultLast.get(i).getFromSn();
                            break;
                        } else if (currentSn >= mListPackageResultLast.get(i)
                                .getFromSn()
                                && currentSn <= mListPackageResultLast.get(i).getToSn()) {
                            break;
                        }
                    }
                }
            }
            tempPackageSn = mPackageSn;
            mPackageSn = tempCurPackageSn;
            if (DEBUG) {
                Log.i("Test", "pre: " + tempPackageSn + "  now: " + mPackageSn);
            }
            if ((mPackageSn - tempPackageSn) > 1) // 出现丢包
            {
                if (DEBUG) {
                    Log.i("Test", "----> data loss ");
                }
                // The range covers only the missing serials: previous 3 and current 6 record 4 to
                // 5.
                mListPackageResult.add(new PackageResult(tempPackageSn+1, mPackageSn-1));
            }
            // Byte 2 gives the count of valid payload bytes; the two serials tell addDataToBuffer
            // whether packets were skipped.
            addDataToBuffer(data, StringUtils.byteArrayToBasicType(data, 2, 1), tempPackageSn, mPackageSn);
            mReadTotalPackage += 1;
            // Either enough packets arrived or the last serial was reached; when the tail is lost
            // neither holds and the read timer ends the pass instead.
            if (mReadTotalPackage == mTotalPackageNums || mPackageSn == mTotalPackageNums) {
                checkTransferError();
            }
        }
    }

    /**
     * Appends a packet's payload to the record buffer and stores each full 9-byte record; a
     * leftover under 9 bytes stays at the front, with its count at index 51, for the next packet.
     */
    private void addDataToBuffer(byte[] data, int validDataLength, int prePackageSn, int curPackageSn) {
        int preBufferSize = mDataBuffer[DATA_BUFFER_SIZE_FLAG];
        int totalBflen = preBufferSize + validDataLength;

        // Also rejects a negative length or one claiming more bytes than the packet holds.
        if (validDataLength >= 0 && preBufferSize >= 0 && 3 + validDataLength <= data.length
                && totalBflen <= mDataBuffer.length - 1) { // 缓冲区空间足够时才写入

            int curBuffOffset = 0; // 有效数据偏移标志位
            int packageDeta;
            int preByteNum = 0;
            int nextByteNum = 0;
            int dataCellNum = 0;

            // A gap means the lost packets' bytes are unknown, so the record spanning it is split:
            // the leftover bytes before the gap and the leading bytes of this payload that end the
            // record after it are kept apart under the lost range.
            if ((packageDeta = (curPackageSn - prePackageSn)) > 1) {
                preByteNum = preBufferSize;
                // nextByteNum counts the leading bytes of this payload that finish a record begun
                // in the lost packets. Example: 4 leftover bytes and one lost 17-byte package: 5
                // bytes complete the old record, 9 make one more, 3 start another, so (17 - 5) % 9
                // = 3 and 9 - 3 = 6 bytes here finish it.
                nextByteNum = DATA_OFFSET_SIZE - (((packageDeta - 1) * DATA_PACKAGE_SIZE - (DATA_OFFSET_SIZE - preByteNum))
                        % DATA_OFFSET_SIZE);
                // A result of 9 means the lost bytes end exactly on a record boundary, so no bytes
                // are taken; this reduces it to 0.
                nextByteNum %= DATA_OFFSET_SIZE;
                if (nextByteNum < 0 || nextByteNum > validDataLength) {
                    return;
                }

                byte[] preByte = new byte[preByteNum];
                int i = 0;
                for (i = 0; i < preByteNum; i++) {
                    preByte[i] = mDataBuffer[i];
                }

                byte[] nextByte = new byte[nextByteNum];
                for (i = 0; i < nextByteNum; i++) {
                    nextByte[i] = data[3 + i];
                }

                mListByteBuffers.put(new PackageResult(prePackageSn + 1, curPackageSn - 1),
                        new ByteBuffer(preByte, nextByte));
                // Shifts the buffer left by a whole record, which drops the leftover bytes already
                // saved in preByte.
                deleteDataBuffer(DATA_OFFSET_SIZE); // 删除冗余数据
                // The payload now starts after the nextByte bytes and the buffer counts as empty,
                // so the rest begins on a record boundary.
                curBuffOffset = nextByteNum;
                validDataLength -= curBuffOffset;
                preBufferSize = 0;
            }

            // In a normal pass the payload goes right after the leftover bytes.
            if (!mReTransfer) {
                for (int i = 0; i < validDataLength; i++) {
                    mDataBuffer[preBufferSize + i] = data[3 + curBuffOffset + i];
                }
                dataCellNum = (preBufferSize + validDataLength) / DATA_OFFSET_SIZE;
            } else { // 重传状态
                if (mListByteBuffers.size() > 0) {
                    // The range holding this serial is found by scanning the keys, since identity
                    // keys cannot be looked up by value.
                    Iterator<PackageResult> iter = mListByteBuffers.keySet().iterator();
                    PackageResult key = null;
                    while (iter.hasNext()) {
                        key = iter.next();
                        if (key.fromSn <= curPackageSn
                                && curPackageSn <= key.toSn) // 已存数据包重传进来
                        {
                            break;
                        }
                    }
                    ByteBuffer bbuffer = (key != null) ? mListByteBuffers.get(key) : null;
                    // Only the next expected serial of a range is stitched in, and only when the
                    // saved bytes plus payload fit in the 51-byte area.
                    if (bbuffer != null && curPackageSn == key.fromSn
                            && bbuffer.preByte.length + validDataLength + bbuffer.nextByte.length <= DATA_BUFFER_SIZE_FLAG) {
                        // Clears the front of the buffer so preByte can be written from index 0.
                        deleteDataBuffer(DATA_OFFSET_SIZE); // 删除重传时冗余数据
                        int i = 0;
                        for (i = 0; i < bbuffer.preByte.length; i++) {
                            mDataBuffer[i] = bbuffer.preByte[i];
                        }
                        preBufferSize = bbuffer.preByte.length;
                        for (i = 0; i < validDataLength; i++) {
                            mDataBuffer[preBufferSize + i] = data[3 + curBuffOffset + i];
                        }
                        // A single-package range is closed: its nextByte completes the record and
                        // the entry is removed.
                        if (key.fromSn == key.toSn) {
                            mListByteBuffers.remove(key);
                            for (i = 0; i < bbuffer.nextByte.length; i++) {
                                mDataBuffer[preBufferSize + i + validDataLength] = bbuffer.nextByte[i];
                            }
                            dataCellNum = (preBufferSize + validDataLength + bbuffer.nextByte.length)
                                    / DATA_OFFSET_SIZE;
                        } else {
                            // For a longer range the entry's start moves up by one; changing a
                            // key's field is allowed because keys hash by identity. Example for
                            // the kept bytes: 4 saved bytes and a 17-byte payload make 21, two
                            // records plus 3, so the payload's last 3 bytes become the new preByte
                            // for the next resent packet.
                            key.fromSn++;
                            int retainSize = Math.min((preBufferSize + validDataLength) % DATA_OFFSET_SIZE,
                                    validDataLength);
                            byte[] upPreByte = new byte[retainSize];
                            i = validDataLength - retainSize;
                            for (int j = 0; i < validDataLength; j++, i++) {
                                upPreByte[j] = data[3 + i];
                            }
                            bbuffer.preByte = upPreByte;

                            dataCellNum = (preBufferSize + validDataLength) / DATA_OFFSET_SIZE;
                        }
                    }
                }
            }

            // Each full record is routed by the high nibble of its first byte, 0x40 meaning sleep
            // and anything else sport; after storing, the buffer shifts left 9 bytes so the next
            // record sits at index 0.
            if (dataCellNum > 0) {
                for (int i = 0; i < dataCellNum; i++) {
                    if ((mDataBuffer[0] & 0xf0) == 0x40) {
                        addSleepData(mDataBuffer, DATA_OFFSET_SIZE);
                        deleteDataBuffer(DATA_OFFSET_SIZE);
                    } else {
                        addSportData(mDataBuffer, DATA_OFFSET_SIZE);
                        deleteDataBuffer(DATA_OFFSET_SIZE);
                    }
                }
                // The remainder after the full records becomes the count at index 51; with no full
                // record, the whole buffered length is kept.
                mDataBuffer[DATA_BUFFER_SIZE_FLAG] = (byte) ((preBufferSize + validDataLength) % DATA_OFFSET_SIZE);
            } else {
                mDataBuffer[DATA_BUFFER_SIZE_FLAG] = (byte) (preBufferSize + validDataLength);
            }
        }
    }

    /**
     * Bytes around a lost range: preByte is the partial record before it and nextByte the bytes
     * after it that end the record. It is unrelated to java.nio.ByteBuffer.
     */
    public class ByteBuffer {
        byte[] preByte;
        byte[] nextByte;

        public ByteBuffer(byte[] preByte, byte[] nextByte) {
            this.preByte = preByte;
            this.nextByte = nextByte;
        }

        public byte[] getNextByte() {

            return nextByte;
        }

        public byte[] getPreByte() {

            return preByte;
        }
    }

    /**
     * Inclusive range of package serial numbers; fromSn is advanced in place while a range is
     * resent. With no equals or hashCode, two instances with the same bounds are different map
     * keys.
     */
    public class PackageResult {
        int fromSn;
        int toSn;

        public PackageResult(int fromSn, int toSn) {

            this.fromSn = fromSn;
            this.toSn = toSn;
        }

        public int getFromSn() {

            return fromSn;
        }

        public int getToSn() {

            return toSn;
        }

        @Override
        public String toString() {
            return "PackageResult [fromSn=" + fromSn + ", toSn=" + toSn + "]";
        }
    }

    /**
     * Moves bytes offset to 50 down by offset; index 51, the leftover count, is not touched, and
     * the last offset positions keep their old bytes.
     */
    private void deleteDataBuffer(int offset) { // 缓冲区数据前移
        for (int j = offset; j < DATA_BUFFER_SIZE_FLAG; j++) {
            mDataBuffer[j - offset] = mDataBuffer[j];
        }
    }

    /**
     * Stores one sport record: byte 0 a type byte, bytes 1-4 a 4-byte value, bytes 5-6 a 2-byte
     * value and bytes 7-8 the step count; distance and calorie come from SmartWristAlg fed with
     * the steps and two fixed constants.
     */
    private void addSportData(byte[] data, int offset) {
       
        int motionMode=0;
        //根据步数判断运动类型
        int step = StringUtils.byteArrayToBasicType(data, 7, 2);
        // Steps above 20 give mode 3, 12 to 20 mode 2, 4 to 11 mode 1, and 0 to 3 leave mode 0;
        // for example, 15 steps give 2.
        if( step > 20 )
            motionMode = 3;
        else if( step > 11 )
            motionMode = 2;
        else if( step > 3 )
            motionMode = 1;
        
        mSmartWristAlg.StepToUserInfo(StringUtils.byteArrayToBasicType(data, 7, 2), 1.72f, 68f);
        SqliteHelper.peekInstance().insertSportValue(2, StringUtils.byteArrayToBasicType(data, 1, 4),
        		StringUtils.byteArrayToBasicType(data, 7, 2),
        		mSmartWristAlg.getDistance(),
        		mSmartWristAlg.getCalorie(),
        		StringUtils.byteArrayToBasicType(data, 0, 1),
        		StringUtils.byteArrayToBasicType(data, 5, 2),
        		motionMode);
    }

    /**
     * Stores one sleep record with the same byte layout, keeping only the low nibble of byte 0
     * since its high nibble is the 0x40 sleep tag; the calorie value is read without a new
     * StepToUserInfo call.
     */
    private void addSleepData(byte[] data, int offset) {
        // 加入正确数据到数据库
        SqliteHelper.peekInstance().insertSleepValue(2, StringUtils.byteArrayToBasicType(data, 1, 4),
                StringUtils.byteArrayToBasicType(data, 7, 2),
                mSmartWristAlg.getCalorie(),
                StringUtils.byteArrayToBasicType(data, 0, 1) & 0x0f);
    }

    /**
     * Closes a pass: with lost ranges it asks the device to resend and switches to resend mode;
     * with none it confirms success, finishes the database and UI work and stores the sync time in
     * milliseconds.
     */
    private void checkTransferError() {
        if (mListPackageResult.size() != 0) {
            // Sent before the list is copied and cleared, since doPayoutCommand passes
            // mListPackageResult itself to notifyDatasTransferLoss.
            doPayoutCommand(TRANSFER_PACKAGE_ERR);
            mListPackageResultLast.clear();
            // The copies outlive the clear below and guide serial mapping in parseDataStream
            // during the resend.
            for (int i = 0; i < mListPackageResult.size(); i++) {
                mListPackageResultLast.add(new PackageResult(mListPackageResult.get(i).getFromSn(), mListPackageResult
                        .get(i).getToSn()));
            }
            mReTransfer = true;
            mListPackageResult.clear();
        } else {
            doPayoutCommand(TRANSFER_PACKAGE_SUCC);
            Toast.makeText(mContext.getApplicationContext(), mContext.getResources().getString(R.string.sync_datas_succ),
                    Toast.LENGTH_SHORT).show();
            mReTransfer = false;
            SqliteHelper.peekInstance().filterDb();
            mContext.notifyDatasTransfered();
            // exitDataTransfer is posted to mWorkHandler rather than called here.
            mWorkHandler.sendEmptyMessage(PARASE_DATAS);
            AppConfig.getInstance(mContext).setConfig("application_time_sync", String.valueOf(System.currentTimeMillis()));
        }
    }

    /**
     * Advances the command chain one step per call, chosen by the current state; the write, read
     * and descriptor callbacks call it again, so each step follows the completion of the previous
     * one.
     */
    private void doPayoutCommand(int transferError) {
        if (getDataTransStates() == DATA_TRANSFER_NORMAL) {
            // Each of the three setup steps starts the read timer, so an unanswered command ends
            // the sync.
            setDataTransStates(DATA_TRANSFER_SET_CLOCK, DATA_TRANSFER_MASK);
            SmartBleHandler.peekInstance().setClockToDevice();
            startReadTimer();
        } else if (getDataTransStates() == DATA_TRANSFER_SET_CLOCK) {
            stopReadTimer();
            setDataTransStates(DATA_TRANSFER_GET_STATUS, DATA_TRANSFER_MASK);
            SmartBleHandler.peekInstance().readDataBaseStates();
            startReadTimer();
        } else if (getDataTransStates() == DATA_TRANSFER_GET_STATUS) {
            stopReadTimer();
            setDataTransStates(DATA_TRANSFER_GET_CAPACITY, DATA_TRANSFER_MASK);
            SmartBleHandler.peekInstance().readDataSign();
            startReadTimer();
        } else if (getDataTransStates() == DATA_TRANSFER_GET_CAPACITY) {
            stopReadTimer();
            setDataTransStates(DATA_TRANSFER_TRANFERING, DATA_TRANSFER_MASK); // 订阅数据
            // No timer here: the next step comes from gattDescriptionWirte.
            SmartBleHandler.peekInstance().setDataServiceNotification(true);
        } else if (getDataTransStates() == DATA_TRANSFER_TRANFERING) {
            stopReadTimer();
            setDataTransStates(DATA_TRANSFER_SET_CTRL_NUM, DATA_TRANSFER_MASK); // 通知设备开始传输数据
            SmartBleHandler.peekInstance().notifyDatasNumTotransfer(3, mTotalSportSize, mTotalSleepSize);
        } else if (getDataTransStates() == DATA_TRANSFER_SET_CTRL_NUM) {
            stopReadTimer();
            // transferError matters only in this state: TRANSFER_PACKAGE_SUCC reports success,
            // TRANSFER_PACKAGE_ERR reports losses, and any other value only stops the timer.
            if (transferError == TRANSFER_PACKAGE_SUCC) {
                setDataTransStates(DATA_TRANSFER_SET_CTRL_SUCC, DATA_TRANSFER_MASK);// 告诉下位机数据传输完毕
                SmartBleHandler.peekInstance().notifyDatasTransferSucc(mTotalSportSize, mTotalSleepSize);
            } else if (transferError == TRANSFER_PACKAGE_ERR) {
                setDataTransStates(DATA_TRANSFER_SET_CTRL_SET, DATA_TRANSFER_MASK);// 告诉下位机数据有丢失
                SmartBleHandler.peekInstance().notifyDatasTransferLoss(mListPackageResult);
            }
        } else if (getDataTransStates() == DATA_TRANSFER_SET_CTRL_SUCC) {
            stopReadTimer();
            // After success the subscription is dropped and the state is left as is.
            SmartBleHandler.peekInstance().setDataServiceNotification(false);
        } else if (getDataTransStates() == DATA_TRANSFER_SET_CTRL_SET) {
            stopReadTimer();
            // After the loss report the state returns to SET_CTRL_NUM without a command, so the
            // end of the resent pass again reaches the success-or-loss choice above.
            setDataTransStates(DATA_TRANSFER_SET_CTRL_NUM, DATA_TRANSFER_MASK);
        }
    }

    private void delayMs(int milSecs) {
        SystemClock.sleep(milSecs);
    }

    /**
     * Payload bytes per data package, used for the package count and the gap arithmetic.
     */
    private static final int DATA_PACKAGE_SIZE = 17;
    /**
     * Serial 0 marks the header packet; as a doPayoutCommand argument it just advances the chain.
     */
    private static final int TRANSFER_PACKAGE_RETRY = 0;
    private static final int TRANSFER_PACKAGE_ERR = 0x55;
    private static final int TRANSFER_PACKAGE_SUCC = 0xff;

    private void checkDataBaseStates(byte[] data) {
        // Byte 0 of the status read: 0 lets the chain move on to the capacity read, and any other
        // value stops the sync with a message and hides the progress UI.
        int dataBaseStates = StringUtils.byteArrayToBasicType(data, 0, 1);
        if (dataBaseStates == 0) { // 设备数据库正常，可以进行数据传输 数据就绪
            doPayoutCommand(TRANSFER_PACKAGE_RETRY);
        } else {
            Log.i("Test", "data transfering...");
            Toast.makeText(mContext.getApplicationContext(), "data transfering...", Toast.LENGTH_SHORT).show();
            mContext.getBottomPanel().setOpen(false, true);
            mContext.showSyncProcessBar(false);
        }
    }

    private void parseDatasCount(byte[] data) {
        // Bytes 0-3 give the sport size and bytes 4-7 the sleep size; their sum is only a first
        // value for mTotalPackageNums, replaced when the header packet arrives.
        mTotalSleepSize = StringUtils.byteArrayToBasicType(data, 4, 4);
        mTotalSportSize = StringUtils.byteArrayToBasicType(data, 0, 4);
        mTotalPackageNums = mTotalSleepSize + mTotalSportSize;
        if ((mTotalSportSize + mTotalSleepSize) == 0) {
            exitDataTransfer();
            Toast.makeText(mContext.getApplicationContext(), mContext.getResources().getString(R.string.sync_no_datas),
                    Toast.LENGTH_SHORT).show();
        } else {
            Log.i("Test", "sportCount -> " + mTotalSportSize + "   sleepCount -> " + mTotalSleepSize);
            // Per-pass state is reset before the chain moves on to subscribing, so the first
            // packet starts from serial 0 and an empty buffer.
            mListPackageResult.clear();
            mPackageSn = 0;
            mReadTotalPackage = 0;
            mListByteBuffers.clear();
            mReTransfer = false;
            mDataBuffer[DATA_BUFFER_SIZE_FLAG] = 0;
            doPayoutCommand(TRANSFER_PACKAGE_RETRY);
        }
    }

    public void abortDataTransfer() {
        // 在某些异常的情况下需要去除所订阅的数据
        if (getDataTransStates() == DATA_TRANSFER_SET_CTRL_NUM) {
            SmartBleHandler.peekInstance().setDataServiceNotification(false);
        }
    }

    /**
     * Used when a setup read times out or a notification reports a GATT error.
     */
    private void dataTransferError() {

        SmartBleHandler.peekInstance().setDataServiceNotification(false);
        Toast.makeText(mContext.getApplicationContext(), mContext.getResources().getString(R.string.sync_no_datas_err),
                Toast.LENGTH_SHORT).show();
        exitDataTransfer();
    }

    @Override
    public void startConnect() {
        // Shows the progress bar that exitDataTransfer later hides.
        mContext.showSyncProcessBar(true);
        if (DEBUG) {
            Log.i("Test", "startConnect");
        }
    }

    @Override
    public void ConnectTimeout() {
        if (DEBUG) {
            Log.i("Test", "ConnectTimeout");
        }
        // A failed connection ends the sync the same way a finished one does.
        exitDataTransfer();
    }

    @Override
    public void DeviceConnected() {
        if (DEBUG) {
            Log.i("Test", "DeviceConnected");
        }
    }

    @Override
    public void primaryServiceDiscover() {
        if (DEBUG) {
            Log.i("Test", "primaryServiceDiscover");
        }
        // Service discovery starts the chain; in the NORMAL state set by startDataTransfer this
        // sends the clock write.
        doPayoutCommand(TRANSFER_PACKAGE_RETRY);
    }

    @Override
    public void gattInternalErr() {
        if (DEBUG) {
            Log.i("Test", "gattInternalErr");
        }
        exitDataTransfer();
    }

    @Override
    public void gattWriteSucc(int states) {
        if (DEBUG) {
            Log.i("Test", "gattWriteSucc");
        }
        // The write callback's status is passed on as transferError, which matters only in
        // SET_CTRL_NUM.
        doPayoutCommand(states);
    }

    @Override
    public void gattReadSucc(byte[] data, int states) {
        if (DEBUG) {
            Log.i("Test", "gattReadSucc -> " + states);
        }
        // Read results are routed by state, capacity to parseDatasCount and status to
        // checkDataBaseStates; a failed read does nothing, so the timer decides.
        if (states == BluetoothGatt.GATT_SUCCESS) {
            if (getDataTransStates() == DATA_TRANSFER_GET_CAPACITY) {
                parseDatasCount(data);
            } else if (getDataTransStates() == DATA_TRANSFER_GET_STATUS) {
                checkDataBaseStates(data);
            }
        }
    }

    @Override
    public void gattNotification(byte[] data, int states) {
        if (DEBUG) {
            Log.i("Test", "gattNotification -> " + states + "  " + StringUtils.byteArrayToBasicType(data, 0, 2));
        }
        // Any non-success notification status ends the sync.
        if (states != BluetoothGatt.GATT_SUCCESS) {
            dataTransferError();
        } else {
            parseDataStream(data);
        }
    }

    @Override
    public void gattDescriptionWirte(int states) {
        // Only a descriptor write seen while TRANFERING moves the chain on to sending the counts.
        if (getDataTransStates() == DATA_TRANSFER_TRANFERING) {
            doPayoutCommand(TRANSFER_PACKAGE_RETRY);
        }
    }
}
