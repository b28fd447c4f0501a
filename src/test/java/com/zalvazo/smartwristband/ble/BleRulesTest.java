package com.zalvazo.smartwristband.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.smartwristband.mobile.AppApplication;
import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.common.StringUtils;
import com.zalvazo.smartwristband.mobile.data.mode.UserInfo;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The rules the Bluetooth jobs rest on: packet reassembly, the byte order, the rows in SQLite. */
public class BleRulesTest extends BandTestCase {

    /**
     * Syncs of 20 sport and 10 sleep records (270 bytes, packets 1-16) with packets lost on the
     * first send: each gap is asked again at its own place, the last packets once no more come,
     * and every record comes out whole.
     */
    @Test
    public void eachGapIsAskedAgainAndEveryRecordComesOutWhole() {
        attach(true);
        start();
        Object[][] syncs = {
                {new int[] {2, 5, 9}, "loss 2-2 5-5 9-9"}, // three gaps, the last ending on a record
                {new int[] {4, 5, 11}, "loss 4-5 11-11"}, // a gap of two packets
                {new int[] {1, 2, 3}, "loss 1-3"}, // right after the header
                {new int[] {3, 8, 13}, "loss 3-3 8-8 13-13"},
                {new int[] {5, 15, 16}, "loss 5-5 15-16", 102}}; // the last packets: asked when the read timer runs out
        List<Integer> steps = new ArrayList<Integer>();
        List<Integer> turns = new ArrayList<Integer>();
        int first = 100;
        for (Object[] sync : syncs) {
            records(20, 10, first);
            mBand.dropOnFirstSend((int[]) sync[0]);
            steps.addAll(numbers(first, 20));
            turns.addAll(numbers(first, 10));
            first += 100;
            if (!mActivity.getBottomPanel().isOpen()) {
                click(R.id.panelHandle);
            }
            int done = mBand.getEvents().size();
            mActivity.mSyncProcessBar.performClick();
            run(sync.length > 2 ? (Integer) sync[2] : 3);
            List<String> events = mBand.getEvents().subList(done, mBand.getEvents().size());
            assertEquals(Arrays.asList("start", sync[1], "success"), events.subList(6, 9));
            assertEquals("disconnect", events.get(events.size() - 1));
            assertEquals(mActivity.getString(R.string.sync_datas_succ), ShadowToast.getTextOfLatestToast());
            assertEquals(steps, sportSteps());
            assertEquals(turns, sleepTurns());
        }
    }

    @Test
    public void bytesAreLittleEndianAndReadUnsigned() {
        assertArrayEquals(new byte[] {0x78, 0x56, 0x34, 0x12}, StringUtils.intToBytes(0x12345678, 4));
        assertArrayEquals(new byte[] {(byte) 0xd4, (byte) 0xfe}, StringUtils.intToBytes(-300, 2));
        assertArrayEquals(new byte[] {0x2c}, StringUtils.intToBytes(300, 1));
        byte[] packet = {0x10, 0x01, (byte) 0xff, (byte) 0xa0, (byte) 0x86, 0x01, 0x00, (byte) 0xb0, 0x04};
        assertEquals(0x0110, StringUtils.byteArrayToBasicType(packet, 0, 2));
        assertEquals(255, StringUtils.byteArrayToBasicType(packet, 2, 1));
        assertEquals(100000, StringUtils.byteArrayToBasicType(packet, 3, 4));
        assertEquals(1200, StringUtils.byteArrayToBasicType(packet, 7, 2));
        assertEquals(T0, StringUtils.byteArrayToBasicType(StringUtils.intToBytes((int) T0, 4), 0, 4));
    }

    /** A record is stored once per time for the logged-in user, though a stopped sync sends it again. */
    @Test
    public void rowsAreTheUsersAndOncePerTime() {
        UserInfo user = new UserInfo();
        user.setUid(7);
        user.setRemember(true);
        user.setHeadIconUrl("");
        AppServerManager.getInstance((AppApplication) app()).saveUserInfo(user);
        SqliteHelper db = SqliteHelper.getInstance(app());
        db.insertSportValue(2, T0, 120, 50f, 1.7f, 1, 60, 1);
        db.insertSportValue(2, T0 + 60, 30, 12f, 0.4f, 1, 60, 1);
        db.insertSportValue(2, T0, 120, 50f, 1.7f, 1, 60, 1);
        db.filterDb();
        db.insertSleepValue(2, T0, 3, 0f, 2);
        db.insertSleepValue(2, T0, 3, 0f, 2);
        db.insertSleepValue(2, T0 + 300, 5, 0f, 1);
        assertEquals(Arrays.asList(120, 30), sportSteps());
        assertEquals(Arrays.asList("7", "7"), sports("uid"));
        assertEquals(Arrays.asList(3, 5), sleepTurns());
        assertEquals(Arrays.asList("2", "1"), sleeps("sleepMode"));

        AppServerManager.getInstance((AppApplication) app()).loginOut();
        assertTrue(sportSteps().isEmpty());
        // another user's row of the same time is no duplicate
        db.insertSportValue(2, T0, 99, 40f, 1.4f, 1, 60, 1);
        db.filterDb();
        assertEquals(Arrays.asList(99), sportSteps());
        db.insertSleepValue(2, T0, 3, 0f, 2);
        assertEquals(Arrays.asList(3), sleepTurns());
    }
}
