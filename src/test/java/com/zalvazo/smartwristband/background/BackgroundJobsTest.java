/*
 * Exercises the app's background work through Robolectric: the boot version check and the upgrade
 * download, error logs kept in the ERRINFO cache folder and uploaded at the next start, the
 * alarm-driven UploadService that sends sport and sleep rows, and server error toasts on login.
 * Tests aim the app at other servers through the smartwristband.server system property and set it
 * back to the base server's URL in a finally block, because later tests read the same setting.
 * MainActivity is started offline through startMainWithoutUpgradeTimer. Work that ends on worker
 * threads is awaited through awaitStartedActivity or eventually, not asserted once.
 */
package com.zalvazo.smartwristband.background;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvazo.smartwristband.AppTestCase;
import com.zalvazo.smartwristband.dataUpload.UploadService;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.smartwristband.mobile.AppApplication;
import com.zalvazo.smartwristband.mobile.CrashHandler;
import com.zalvazo.smartwristband.mobile.GlobalDialog;
import com.zalvazo.smartwristband.mobile.MainActivity;
import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.UserLoginActivity;
import com.zalvazo.smartwristband.mobile.common.AppUtils;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;
import com.zalvazo.smartwristband.mobile.upgrade.AppUpgrade;
import com.zalvazo.smartwristband.stubs.AppServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The background jobs: upgrade, crash and error logs, periodic upload, server error toasts. */
public class BackgroundJobsTest extends AppTestCase {
    /**
     * The system property the app reads for its server URL. Tests swap it to reach the upgrade
     * server or a closed port.
     */
    private static final String SERVER_SETTING = "smartwristband.server";

    /**
     * The Robolectric application cast to the app's own class, so a test can call onCreate again
     * to act out another app start.
     */
    private final AppApplication mApp = (AppApplication) RuntimeEnvironment.getApplication();

    @Test
    public void upgradeOffersANewerVersionAndInstallsOnlyThisApp() throws Exception {
        // the default server has no newer version: nothing shows
        AppUpgrade.getInstance(mApp).onBootVersionCheck();
        // The check reports back from another thread, so the test settles before asserting that no
        // activity started.
        settle();
        assertNull(shadowOf(mApp).getNextStartedActivity());

        // Forty KiB from a fixed seed. The downloaded file can then be compared byte for byte, and
        // its size, 40960, shows up in the dialog's message.
        byte[] apk = new byte[40 * 1024];
        new Random(8).nextBytes(apk);
        File apkFile = File.createTempFile("upgrade", ".apk");
        Files.write(apkFile.toPath(), apk);
        // A second server that offers the file as version 2. The dialog's title and message below
        // confirm that version and size.
        AppServer upgradeServer = AppServer.start(0, 2, apkFile);
        System.setProperty(SERVER_SETTING, upgradeServer.url());
        try {
            AppUpgrade.getInstance(mApp).onBootVersionCheck();
            // The check runs on a worker thread and shows its offer by starting GlobalDialog as an
            // activity, so the test waits for that intent.
            Intent dialogIntent = awaitStartedActivity();
            assertEquals(GlobalDialog.class.getName(), dialogIntent.getComponent().getClassName());

            // "later" closes
            GlobalDialog later = Robolectric.buildActivity(GlobalDialog.class, dialogIntent).setup().get();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("New version 2", text(dialog, R.id.text_title));
            assertEquals("Version 2 is ready (40960 bytes).", text(dialog, R.id.text_message));
            // The right button is "later": it finishes the activity and hides its dialog, and
            // nothing is downloaded.
            dialog.findViewById(R.id.button_right).performClick();
            assertTrue(later.isFinishing());
            assertFalse(dialog.isShowing());

            // "upgrade" with no storage mounted downloads nothing
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            // With external storage removed, the upgrade button only toasts that there is no card.
            clickUpgrade(dialogIntent);
            assertEquals(mApp.getString(R.string.upgrade_no_sdcard), ShadowToast.getTextOfLatestToast());

            // "upgrade": the download, with its notification, of a file that is this app opens the installer
            PackageManager pm = mApp.getPackageManager();
            // The installed app and the archive info given for the download path get the same
            // package name and signature. That is the case in which the installer opens.
            Signature ours = new Signature(new byte[] {1, 2, 3, 4});
            shadowOf(pm).getInternalMutablePackageInfo(mApp.getPackageName()).signatures = new Signature[] {ours};
            // The download goes to the Upgrade external cache folder, named after the offered
            // version: 2.apk here.
            File target = new File(AppUtils.getExternalCacheDir(mApp, "Upgrade"), "2.apk");
            shadowOf(pm).setPackageArchiveInfo(target.getPath(), archive(mApp.getPackageName(), ours));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            clickUpgrade(dialogIntent);
            // Waits up to 100 x 50 ms, 5 s, for the file to reach the full 40960 bytes.
            for (int i = 0; i < 100 && target.length() < apk.length; i++) {
                Thread.sleep(50);
            }
            NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
            // The progress notification is looked up by the layout id, which the app uses as its
            // notification id.
            Notification progress = shadowOf(nm).getNotification(R.layout.notification_layout);
            assertEquals(mApp.getText(R.string.upgrading), progress.tickerText);
            String percent = "";
            // The percent text is set by main-thread tasks. Tasks therefore run one at a time
            // until the notification's remote view shows a value, or until the notification is
            // gone.
            while (percent.isEmpty() && shadowOf(nm).size() > 0) {
                shadowOf(Looper.getMainLooper()).runOneTask();
                percent = text(progress.contentView.apply(mApp, null), R.id.notificationPercent);
            }
            // The value must be digits followed by a percent sign, such as 100%.
            assertTrue(percent, percent.matches("\\d+%"));
            Intent install = awaitStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals(Uri.fromFile(target), install.getData());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
            // The progress notification is removed once the download has finished and the
            // installer has started.
            assertNull(shadowOf(nm).getNotification(R.layout.notification_layout));

            // a file of another package, or of this package with another signature: no installer
            PackageInfo[] strangers = {archive("com.example.other", ours),
                    archive(mApp.getPackageName(), new Signature(new byte[] {9, 9}))};
            for (PackageInfo stranger : strangers) {
                shadowOf(pm).setPackageArchiveInfo(target.getPath(), stranger);
                int toasts = ShadowToast.shownToastCount();
                clickUpgrade(dialogIntent);
                // The toast count is taken per case, so the wait ends on exactly one new toast,
                // the download-failed message.
                eventually(() -> assertEquals(toasts + 1, ShadowToast.shownToastCount()));
                assertEquals(mApp.getString(R.string.upgrade_download_fail), ShadowToast.getTextOfLatestToast());
                assertNull(shadowOf(mApp).getNextStartedActivity());
            }
        } finally {
            System.setProperty(SERVER_SETTING, server.url());
            upgradeServer.stop();
        }
    }

    @Test
    public void syncErrorFeedbackIsUploadedAtTheNextStartAndDeletedOnceTaken() throws Exception {
        // The dialog's positive button writes the message to a file in ERRINFO whose name ends in
        // _ble.err.
        startMainWithoutUpgradeTimer().get().syncDatasErrorDialog("Sync failed: packet 3");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File log = errorLogFiles()[0];
        assertTrue(log.getName().endsWith("_ble.err"));
        // The count before lets the test find this upload's index, since other tests may have
        // uploaded logs.
        int uploads = server.errorLogs().size();

        // a start (AppApplication.onCreate, as at launch) with the server out of reach keeps the
        // file, and shows no server error
        int toasts = ShadowToast.shownToastCount();
        // A start with the server out of reach must keep the log and show no toast. The finally
        // block restores the URL before the next start.
        System.setProperty(SERVER_SETTING, closedServerUrl());
        try {
            mApp.onCreate();
            settle();
        } finally {
            System.setProperty(SERVER_SETTING, server.url());
        }
        assertTrue(log.exists());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // the next start sends it, and deletes it once the server took it
        mApp.onCreate();
        eventually(() -> assertEquals(0, errorLogFiles().length));
        List<AppServer.Upload> logs = server.errorLogs();
        assertEquals(uploads + 1, logs.size());
        assertEquals(log.getName(), logs.get(uploads).fileName);
        // The uploaded text ends with ## followed by the message passed to syncDatasErrorDialog.
        assertTrue(logs.get(uploads).text().endsWith("##Sync failed: packet 3"));
    }

    @Test
    public void alarmStartsTheUploadWhichSendsUnsentRowsOnWifiOnly() throws Exception {
        // The registered id becomes the current user, so the inserted rows belong to the user the
        // upload sends for.
        int uid = server.register("uploader", "secret8", "uploader@example.com");
        AppServerManager.getInstance(mApp).setUserId(uid);
        ActivityController<MainActivity> main = startMainWithoutUpgradeTimer();
        SqliteHelper db = SqliteHelper.getInstance(mApp);
        // Times in seconds: two sport rows 8 s apart, ten minutes back, and one sleep row an hour
        // back. The upload queries return all of them until they are sent.
        long now = System.currentTimeMillis() / 1000;
        db.insertSportValue(uid, now - 600, 120, 80f, 5f, 1, 8, 0);
        db.insertSportValue(uid, now - 592, 90, 60f, 4f, 1, 8, 0);
        db.insertSleepValue(uid, now - 3600, 3, 0f, 2);

        AlarmManager am = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        // Starting MainActivity scheduled a repeating wakeup alarm every 3 minutes, 180000 ms.
        // Firing it starts UploadService.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(3 * 60 * 1000, alarm.interval);
        shadowOf(am).fireAlarm(alarm);
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(UploadService.class.getName(), start.getComponent().getClassName());
        // The service is only created here, so each network case below can deliver its own start
        // command.
        ServiceController<UploadService> service = Robolectric.buildService(UploadService.class, start).create();

        // off Wi-Fi: nothing is sent
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On a connected mobile network the service sends nothing, and both sport rows are still
        // returned for upload.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        service.startCommand(0, 1);
        settle();
        assertEquals(0, server.sportCount(uid) + server.sleepCount(uid));
        assertEquals(2, count(db.querySportUploadData()));

        // on Wi-Fi with the server out of reach: the rows stay unsent
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        System.setProperty(SERVER_SETTING, closedServerUrl());
        try {
            service.startCommand(0, 2);
            // With Wi-Fi but no server, the service stops itself after the failed attempt, and all
            // three rows stay queued.
            eventually(() -> assertTrue(shadowOf(service.get()).isStoppedBySelf()));
        } finally {
            System.setProperty(SERVER_SETTING, server.url());
        }
        assertEquals(2, count(db.querySportUploadData()));
        assertEquals(1, count(db.querySleepUploadData()));

        // the next alarm's service sends them and marks them sent
        service.destroy();
        // A fresh service from the same intent, on Wi-Fi with the base server, as the next alarm
        // would start it.
        UploadService online = Robolectric.buildService(UploadService.class, start).create().startCommand(0, 1).get();
        eventually(() -> assertTrue(shadowOf(online).isStoppedBySelf()));
        assertEquals(2, server.sportCount(uid));
        // The first sport row sent carries 120 steps, and the sleep row carries 3 roll-overs, the
        // values inserted above.
        assertTrue(server.sports(uid).get(0).contains("\"step\":120"));
        assertEquals(1, server.sleepCount(uid));
        assertTrue(server.sleeps(uid).get(0).contains("\"rollover\":3"));
        assertEquals(0, count(db.querySportUploadData()) + count(db.querySleepUploadData()));

        // Pausing, stopping and destroying MainActivity cancels the upload alarm.
        main.pause().stop().destroy();
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test
    public void serverErrorsToastAfterAStartWithoutAndWithErrorLogs() throws Exception {
        server.register("toaster", "secret8", "toaster@example.com");
        // this test's application started with no error log
        assertWrongPasswordToasts();

        // A crash log is written, and the next onCreate uploads it and removes it. The
        // wrong-password toast must still show after a start that had a log to send.
        CrashHandler.getInstance().storeErrInfoToDisk("java.lang.IllegalStateException: crash", "");
        mApp.onCreate();
        eventually(() -> assertEquals(0, errorLogFiles().length));
        assertWrongPasswordToasts();
    }

    /**
     * Logs in with a wrong password and expects exactly one new toast, which starts with the
     * server's wrong-password code.
     */
    private void assertWrongPasswordToasts() throws Exception {
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email_et)).setText("toaster");
        ((EditText) login.findViewById(R.id.login_passwd_et)).setText("wrong88");
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.login_button).performClick();
        eventually(() -> assertEquals(toasts + 1, ShadowToast.shownToastCount()));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Server Code: " + AppServer.ERR_WRONG_PASSWORD));
    }

    /**
     * MainActivity started with no network, so its 15 s upgrade Timer (a thread that outlives the
     * test) is not scheduled.
     */
    private ActivityController<MainActivity> startMainWithoutUpgradeTimer() {
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** An address where no server listens. */
    private static String closedServerUrl() throws IOException {
        // Binding port 0 takes a free port. Closing the socket leaves that port unbound, so
        // connections to it fail while nothing else takes it.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        return "http://127.0.0.1:" + closed.getLocalPort();
    }

    private File[] errorLogFiles() {
        return AppUtils.getExternalCacheDir(mApp, "ERRINFO").listFiles();
    }

    /**
     * Reads the row count and closes the cursor, so the counting leaves no cursor open.
     */
    private static int count(Cursor cursor) {
        int rows = cursor.getCount();
        cursor.close();
        return rows;
    }

    /** The next activity the app starts, once its worker threads have started one. */
    private Intent awaitStartedActivity() throws Exception {
        // The intent is only peeked while waiting, and taken off the queue once it is there.
        eventually(() -> assertNotNull(shadowOf(mApp).peekNextStartedActivity()));
        return shadowOf(mApp).getNextStartedActivity();
    }

    private static void clickUpgrade(Intent dialogIntent) {
        // Each click builds a fresh GlobalDialog from the same offer intent. The left button is
        // "upgrade", and pressing it finishes the activity.
        GlobalDialog activity = Robolectric.buildActivity(GlobalDialog.class, dialogIntent).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_left).performClick();
        assertTrue(activity.isFinishing());
    }

    /**
     * The package info the package manager reports for the archive path: a package name with a
     * single signature.
     */
    private static PackageInfo archive(String packageName, Signature signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {signature};
        return info;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
