package com.zalvazo.smartwristband;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.smartwristband.stubs.AppServer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Base of the app's tests: the stand-in app server on 127.0.0.1 with the app's server setting
 * pointed at it, and the app's singletons dropped after each test (Robolectric keeps static
 * fields from one test to the next, while each test gets a new application). Tests start with no
 * network: with one, MainActivity asks for an upgrade on a real 15 s Timer that outlives the test;
 * a test that needs a network sets one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTestCase {
    private static final String[] SINGLETONS = {"ble.BluetoothLeService", "ble.SmartBleHandler",
            "db.SqliteHelper", "dataUpload.AlarmTaskManager", "bitmapCache.ImageCacheLoader",
            "mobile.common.AppConfig", "mobile.CrashHandler", "mobile.dataserver.AppServerManager",
            "mobile.upgrade.AppUpgrade", "mobile.FragmentWareHouse"};
    protected static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppServer.start(0);
        System.setProperty("smartwristband.server", server.url());
    }

    /** The setting stays on the stopped server, so a late call fails here and reaches no other host. */
    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void noNetwork() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    @After
    public void dropSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName("com.zalvazo.smartwristband." + name).getDeclaredField("mInstance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** n sleep rows of one mode through the app's own insert, 5 minutes apart, the first at "yyyy-MM-dd HH:mm". */
    protected static void rows(String first, int n, int mode) throws Exception {
        long time = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(first).getTime() / 1000;
        for (int i = 0; i < n; i++) {
            SqliteHelper.getInstance(RuntimeEnvironment.getApplication()).insertSleepValue(0, time + 300L * i, 1, 0f, mode);
        }
    }

    /** A check on what the app's worker threads bring: a server answer, a sync, a page's rows. */
    protected interface Check {
        void run() throws Exception;
    }

    /**
     * Runs the main looper, its clock with the wall's, until the check passes, at most 10 s: a busy
     * machine waits longer, and a broken job fails with the check's own error.
     */
    protected static void eventually(Check check) throws Exception {
        for (int i = 0;; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                check.run();
                return;
            } catch (Exception | AssertionError e) {
                if (i == 200) {
                    throw e;
                }
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper while the app's worker threads run, about a second, where no result is awaited. */
    protected static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
