/*
 * Runs the app's Bluetooth jobs from MainActivity with the stub Wristband attached: binding from
 * the sync panel and from the scan screen, syncing sport and sleep records into SQLite, the clock
 * and profile writes, and the error log that a failed sync leaves. Each test first attaches the
 * band, bound or not, and start then builds MainActivity and runs the clock for a second. run and
 * runUntil drive the band's replies and the app's loopers between steps. The assertions read the
 * band's event log, the stored rows, toasts and AppConfig. The event log shows the order of the
 * app's GATT steps, for example connect, discover, clock, disconnect for a clock write.
 */
package com.zalvazo.smartwristband.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zalvazo.smartwristband.alg.SmartWristAlg;
import com.zalvazo.smartwristband.mobile.AppApplication;
import com.zalvazo.smartwristband.mobile.DevicesConnectFragment;
import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.SportReviewFrament;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.AppUtils;
import com.zalvazo.smartwristband.mobile.common.OnDatasTransferListenner;
import com.zalvazo.smartwristband.mobile.data.mode.UserInfo;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.mobile.view.Switch;
import com.zalvazo.smartwristband.stubs.Wristband;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Bluetooth jobs (issue 4), each from its start in MainActivity with the band stand-in attached.
 * No test destroys MainActivity: with BLE on its onDestroy ends in System.exit.
 */
public class BleJobsTest extends BandTestCase {
    /**
     * The clock-send menu id is Menu.FIRST plus 10. The profile send uses the plain id 3.
     */
    private static final int MENU_CLOCK_SEND = Menu.FIRST + 10;
    private static final int MENU_PROFILE_SEND = 3;

    private String s(int id) {
        return mActivity.getString(id);
    }

    private String config(String key) {
        return AppConfig.getInstance(app()).getConfig(key);
    }

    @Test
    public void panelScanBindsTheBandAndTimesOutWhenNoneAnswers() {
        // Unbound and out of range, so the panel's scan can only time out.
        attach(false).setInRange(false);
        start();
        assertEquals(s(R.string.sync_no_devices), text(R.id.sync_process_text));
        mActivity.mSyncProcessBar.performClick();
        assertEquals(s(R.string.ble_scaning), text(R.id.sync_process_text));
        // While the scan runs, the bar ignores further clicks.
        assertFalse(mActivity.mSyncProcessBar.isClickable());
        // Another device answers the scan: only an "LY-A05" is taken.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device named LY-B07 answers every scan callback, and the app must ignore it.
        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        shadowOf(other).setName("LY-B07");
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(other, -50, new byte[0]);
        }
        // Eleven seconds takes the scan past its time-out. The callback is removed, the bar is
        // clickable again, and no address is stored.
        run(11);
        assertEquals(s(R.string.ble_scan_timeout), text(R.id.sync_process_text));
        assertTrue(mActivity.mSyncProcessBar.isClickable());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertNull(config("remote.ble.address"));

        mBand.setInRange(true);
        mActivity.mSyncProcessBar.performClick();
        // In range, the same click finds the band within 2 s, stores its address and name, and
        // shows the sync note and the last-sync line.
        run(2);
        assertEquals(s(R.string.ble_find_device) + Wristband.NAME, ShadowToast.getTextOfLatestToast());
        assertEquals(Wristband.ADDRESS, config("remote.ble.address"));
        assertEquals(Wristband.NAME, config("remote.ble.name"));
        assertEquals(s(R.string.sync_note), text(R.id.sync_process_text));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.sync_process_lastsync_text).getVisibility());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void scanScreenBindsTheBandAndBluetoothOffOffersToTurnItOn() {
        attach(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off at start, MainActivity asks Android to enable it.
        shadowOf(adapter).setEnabled(false);
        start();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(mActivity).getNextStartedActivityForResult().intent.getAction());
        click(R.id.misfit_connect);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.ble_disabled), shadowOf(dialog).getMessage().toString());
        // The negative button of the Bluetooth-disabled dialog sends the enable request again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run(1);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(mActivity).getNextStartedActivityForResult().intent.getAction());

        // The user lets Android turn Bluetooth on; Android says so.
        shadowOf(adapter).setEnabled(true);
        // The app learns that Bluetooth is on from the state-changed broadcast with STATE_ON, so
        // the test sends that broadcast as well as enabling the shadow adapter.
        mActivity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        run(1);
        // Out of range, the scan screen hears nothing until its callbacks are called by hand
        // below.
        mBand.setInRange(false);
        click(R.id.misfit_connect);
        assertFalse(mActivity.getBottomPanel().isOpen());
        assertTrue(content() instanceof DevicesConnectFragment);
        assertEquals(s(R.string.ble_scaning), text(R.id.devices_sacn_text));
        run(4);
        // Issue 21: the scan hears the band, then another device, at once: the first is taken.
        BluetoothDevice other = adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        // Both devices are reported to every registered callback back to back. The band, reported
        // first, is the one bound, and the scan then stops.
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(adapter).getLeScanCallbacks()) {
            scan.onLeScan(adapter.getRemoteDevice(Wristband.ADDRESS), -50, new byte[0]);
            scan.onLeScan(other, -50, new byte[0]);
        }
        run(1);
        assertEquals(s(R.string.ble_find_device) + Wristband.NAME, ShadowToast.getTextOfLatestToast());
        assertTrue(content() instanceof SportReviewFrament);
        assertEquals(Wristband.ADDRESS, config("remote.ble.address"));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals(s(R.string.sync_note), text(R.id.sync_process_text));
    }

    private Object content() {
        // The fragment in the main content frame tells the scan screen apart from the sport review
        // that follows a bind.
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    @Test
    public void syncStoresEveryRecordShowsSuccessAndClosesThePanel() {
        attach(true);
        // As the row checks show, each sport record has a start, 60 s, a mode and a step count:
        // 300, 1200 and 0 steps in modes 1, 2 and 0. The two sleep records last 5 minutes each,
        // with 4 and 0 turns.
        mBand.addSport(T0, 60, 1, 300);
        mBand.addSport(T0 + 60, 60, 2, 1200);
        mBand.addSport(T0 + 120, 60, 0, 0);
        mBand.addSleep(T0 + 3600, 300, 1, 4);
        mBand.addSleep(T0 + 3900, 300, 2, 0);
        // The band drops record 2 on its first send. The app asks for it again, and the event log
        // shows loss 2-2 before success.
        mBand.dropOnFirstSend(2);
        start();
        // The count sits in an array so the anonymous listener can change it.
        final int[] refreshed = {0};
        mActivity.addOnDatasTransferListener(new OnDatasTransferListenner() {
            public void OnDatasTransfered() {
                refreshed[0]++;
            }

            public void OnPushNotification() {
            }
        });
        long before = System.currentTimeMillis();
        mActivity.mSyncProcessBar.performClick();
        assertEquals(s(R.string.sync_going), text(R.id.sync_process_text));
        run(3);
        // After "success" the app turns notifying off as the panel closes: which comes first varies.
        List<String> events = mBand.getEvents();
        assertEquals(Arrays.asList("connect", "discover", "clock", "read status", "read capacity", "notify on",
                "start", "loss 2-2", "success"), events.subList(0, 9));
        assertTrue(events.contains("disconnect"));
        assertFalse(mBand.isConnected());
        // Both of the band's pending counts are zero, so every record was taken.
        assertArrayEquals(new int[] {0, 0}, mBand.getPendingRecords());

        // The rows: steps and kcal/distance of the step algorithm (the app's fixed 1.72 m, 68 kg).
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        assertEquals(Arrays.asList(300, 1200, 0), sportSteps());
        assertEquals(Arrays.asList("1", "2", "0"), sports("sportMode"));
        assertEquals(format.format(new Date((T0 + 60) * 1000)), sports("time").get(1));
        List<String> distances = sports("distance");
        List<String> kcals = sports("caloric");
        // Distance and calories are recomputed with SmartWristAlg for each step count at 1.72 m
        // and 68 kg, with a tolerance of 0.001.
        SmartWristAlg alg = new SmartWristAlg();
        for (int i = 0; i < 3; i++) {
            alg.StepToUserInfo(sportSteps().get(i), 1.72f, 68f);
            assertEquals(alg.getDistance(), Float.parseFloat(distances.get(i)), 1e-3);
            assertEquals(alg.getCalorie(), Float.parseFloat(kcals.get(i)), 1e-3);
        }
        // 1200 steps must give calories above zero, so the loop above is not comparing 0 with 0.
        assertTrue(Float.parseFloat(kcals.get(1)) > 0);
        assertEquals(Arrays.asList(4, 0), sleepTurns());
        assertEquals(Arrays.asList("1", "2"), sleeps("sleepMode"));
        assertEquals(format.format(new Date((T0 + 3900) * 1000)), sleeps("time").get(1));

        assertEquals(s(R.string.sync_datas_succ), ShadowToast.getTextOfLatestToast());
        assertEquals(1, refreshed[0]);
        // application_time_sync holds milliseconds, set between the click and now.
        long synced = Long.parseLong(config("application_time_sync"));
        assertTrue(synced >= before && synced <= System.currentTimeMillis());
        assertFalse(mActivity.getBottomPanel().isOpen());
        assertFalse(mBand.isConnected());
        // Opening the panel shows the last sync as "just now".
        click(R.id.panelHandle);
        assertEquals(s(R.string.last_sync_note) + s(R.string.last_sync_note_just),
                text(R.id.sync_process_lastsync_text));

        // Nothing new on the band: its toast, and the panel closes.
        mActivity.mSyncProcessBar.performClick();
        run(2);
        assertEquals(s(R.string.sync_no_datas), ShadowToast.getTextOfLatestToast());
        assertFalse(mActivity.getBottomPanel().isOpen());
        assertFalse(mBand.isConnected());
        assertEquals(3, sportSteps().size());
    }

    @Test
    public void closingThePanelStopsTheSyncAndAFailedSyncStoresItsErrorLog() throws Exception {
        attach(true);
        // Twenty sport records with steps 100 to 119, and ten sleep records with turns 100 to 109.
        records(20, 10, 100);
        mBand.dropOnFirstSend(3, 7);
        start();
        mActivity.mSyncProcessBar.performClick();
        // Records 3 and 7 are dropped on their first send. runUntil stops once the band logs that
        // loss, before it replies.
        runUntil("loss 3-3 7-7");
        // Closing the panel mid-sync disconnects. No sync is counted, all 30 records stay on the
        // band, and the panel is back to its note.
        click(R.id.panelHandle);
        assertFalse(mActivity.getBottomPanel().isOpen());
        assertFalse(mBand.isConnected());
        assertEquals(0, mBand.getSyncCount());
        assertArrayEquals(new int[] {20, 10}, mBand.getPendingRecords());
        assertEquals(s(R.string.sync_note), text(R.id.sync_process_text));

        // The next sync takes every record, once.
        click(R.id.panelHandle);
        // Reopened, one sync takes every record exactly once and in order, despite the earlier
        // partial run.
        mActivity.mSyncProcessBar.performClick();
        run(3);
        assertEquals(1, mBand.getSyncCount());
        assertEquals(numbers(100, 20), sportSteps());
        assertEquals(numbers(100, 10), sleepTurns());

        // A band that fails its service discovery: the sync stops with the error dialog.
        mBand.setDiscoveryFails(true);
        records(1, 0, 200);
        click(R.id.panelHandle);
        mActivity.mSyncProcessBar.performClick();
        run(2);
        List<String> events = mBand.getEvents();
        assertEquals(Arrays.asList("connect", "discover", "disconnect"), events.subList(events.size() - 3, events.size()));
        assertFalse(mActivity.getBottomPanel().isOpen());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(s(R.string.sync_gatt_discover_err), shadowOf(dialog).getMessage().toString());
        assertEquals(s(R.string.sync_datas_err_feedback), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        // The dialog's feedback button writes one _ble.err log whose text ends with ## followed by
        // the dialog's message.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(1);
        File[] logs = AppUtils.getExternalCacheDir(app(), "ERRINFO").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().endsWith("_ble.err"));
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), "UTF-8").endsWith("##" + s(R.string.sync_gatt_discover_err)));
    }

    @Test
    public void clockSyncWritesTheClockAndLocksTheSwitch() {
        attach(true);
        start();
        // The default zone is saved so the finally block can restore it for the tests that follow.
        TimeZone zone = TimeZone.getDefault();
        try {
            // a zone in summer time today: Sydney from October to April, else New York (March to November)
            TimeZone summer = TimeZone.getTimeZone("Australia/Sydney");
            // The zone picked has daylight time in force today, so the zone sent to the band
            // includes the summer hour.
            summer = summer.inDaylightTime(new Date()) ? summer : TimeZone.getTimeZone("America/New_York");
            TimeZone.setDefault(summer);
            mActivity.toggle();
            click(R.id.rb_myapply);
            Switch clock = (Switch) mActivity.findViewById(R.id.switch_syn);
            assertFalse(clock.isChecked());
            // The switch is turned on before send, so the clock is written.
            clock.performClick();
            long before = System.currentTimeMillis();
            click(MENU_CLOCK_SEND);
            run(2);
            assertEquals(Arrays.asList("connect", "discover", "clock", "disconnect"), mBand.getEvents());
            // The band's clock, in seconds, lies between the click and now.
            long written = mBand.getClockSeconds();
            assertTrue(written >= before / 1000 && written <= System.currentTimeMillis() / 1000);
            // Zone minutes are the raw offset plus 60 for daylight time. For Sydney that is 600 +
            // 60 = 660, for New York -300 + 60 = -240.
            assertEquals(summer.getRawOffset() / 60000 + 60, (int) mBand.getClockZoneMinutes());
            long synced = Long.parseLong(config("application_time_sync"));
            assertTrue(synced >= before && synced <= System.currentTimeMillis());

            // The panel shows it as the last sync; the switch now shows on and locked, and send does nothing.
            mActivity.toggle();
            click(R.id.rb_main);
            // Closing and reopening the panel refreshes its last-sync line, which the clock write
            // updated.
            click(R.id.panelHandle);
            click(R.id.panelHandle);
            assertEquals(s(R.string.last_sync_note) + s(R.string.last_sync_note_just),
                    text(R.id.sync_process_lastsync_text));
            mActivity.toggle();
            click(R.id.rb_myapply);
            clock = (Switch) mActivity.findViewById(R.id.switch_syn);
            // After a write, the switch shows on and locked. Send then adds no band events, so the
            // count stays at 4.
            assertTrue(clock.isChecked());
            assertFalse(clock.isEnabled());
            click(MENU_CLOCK_SEND);
            assertEquals(4, mBand.getEvents().size());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Issue 21: a clock or profile send that the screen's pause interrupts still ends and hides its dialog. */
    @Test
    public void sendsGoOnWhileTheScreenIsPaused() throws Exception {
        attach(true);
        start();
        mActivity.toggle();
        click(R.id.rb_myapply);
        mActivity.findViewById(R.id.switch_syn).performClick();
        // performClick is called directly rather than through click, so no clock runs and
        // pausedUntilDone controls when the band is reached.
        mActivity.findViewById(MENU_CLOCK_SEND).performClick();
        pausedUntilDone("clock");
        assertNotNull(config("application_time_sync"));

        mActivity.toggle();
        click(R.id.rb_setting);
        click(R.id.btn_user_data);
        // The profile send runs the same way, from the user-data screen in Settings.
        mActivity.findViewById(MENU_PROFILE_SEND).performClick();
        pausedUntilDone("profile");
    }

    /** Pauses MainActivity once the band is reached, resumes it after 2 s: the send is done, its dialog gone. */
    private void pausedUntilDone(String event) throws Exception {
        // Once the band logs connect, MainActivity is paused for 2 s of clock and then resumed.
        // The last two events must be the job's write and the disconnect.
        runUntil("connect");
        mController.pause();
        run(2);
        mController.resume();
        List<String> events = mBand.getEvents();
        assertEquals(Arrays.asList(event, "disconnect"), events.subList(events.size() - 2, events.size()));
        // The progress dialog must end up hidden even though the activity was paused while the job
        // ran.
        eventually(() -> assertFalse(ShadowDialog.getLatestDialog().isShowing()));
    }

    @Test
    public void profileSendWritesTheBandThenPostsTheProfile() throws Exception {
        attach(true);
        // A remembered UserInfo with the registered uid and an empty icon URL is saved, so the app
        // treats that user as logged in.
        int uid = server.register("bandwearer", "secret1", "wearer@wrist.example");
        UserInfo user = new UserInfo();
        user.setUid(uid);
        user.setRemember(true);
        user.setHeadIconUrl("");
        AppServerManager.getInstance((AppApplication) app()).saveUserInfo(user);
        AppConfig config = AppConfig.getInstance(app());
        // The profile comes from AppConfig: sex 2, 165 cm, 55 kg, born in 1990.
        config.setConfig("user.sex", "2");
        config.setConfig("user.height", "165");
        config.setConfig("user.weight", "55");
        config.setConfig("user.born.date", "1990/5/20");
        start();
        mActivity.toggle();
        click(R.id.rb_setting);
        click(R.id.btn_user_data);
        click(MENU_PROFILE_SEND);
        run(1);
        assertEquals(Arrays.asList("connect", "discover", "profile", "disconnect"), mBand.getEvents());
        // Age is this year minus 1990. The band receives sex, age, height and weight in that
        // order.
        int age = Calendar.getInstance().get(Calendar.YEAR) - 1990;
        assertArrayEquals(new int[] {2, age, 165, 55}, mBand.getProfile());
        // The post to the server follows the band write, so the test waits for the server's copy
        // before parsing it.
        eventually(() -> assertNotNull(server.profile(uid)));
        JsonObject posted = new Gson().fromJson(server.profile(uid), JsonObject.class);
        // The posted JSON carries the same four values the band received.
        assertEquals(2, posted.get("Sex").getAsInt());
        assertEquals(age, posted.get("Age").getAsInt());
        assertEquals(165, posted.get("Height").getAsInt());
        assertEquals(55, posted.get("Weight").getAsInt());
    }
}
