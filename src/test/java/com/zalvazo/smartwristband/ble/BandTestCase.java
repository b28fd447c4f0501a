package com.zalvazo.smartwristband.ble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.zalvazo.smartwristband.AppTestCase;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.smartwristband.mobile.MainActivity;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.stubs.Wristband;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The Bluetooth tests' shared steps: the band stand-in attached, MainActivity started as the app
 * starts it, the phone's clock run, and the rows the app stored read back through SqliteHelper.
 */
abstract class BandTestCase extends AppTestCase {
    /** 2024-12-18 05:33:20 UTC, the first record's start. */
    static final long T0 = 1734500000L;

    Wristband mBand;
    MainActivity mActivity;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Attaches the band; bound, its address and name are stored as a scan stores them. */
    Wristband attach(boolean bound) {
        mBand = Wristband.attach(app());
        if (bound) {
            AppConfig.getInstance(app()).setConfig("remote.ble.address", Wristband.ADDRESS);
            AppConfig.getInstance(app()).setConfig("remote.ble.name", Wristband.NAME);
        }
        return mBand;
    }

    ActivityController<MainActivity> mController;

    MainActivity start() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mController.get();
        run(1);
        return mActivity;
    }

    /** Runs the phone's clock for the given seconds, with the band's answers and the app's parser thread. */
    static void run(int seconds) {
        for (int i = 0; i < seconds * 10; i++) {
            Wristband.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        Wristband.settle();
    }

    /** Runs task by task until the band has logged this event; its reply to it is still to come. */
    void runUntil(String event) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 5000 && !mBand.getEvents().contains(event); i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            if (main.isIdle()) {
                main.idleFor(Duration.ofMillis(10));
            } else {
                main.runOneTask();
            }
        }
    }

    void click(int id) {
        mActivity.findViewById(id).performClick();
        run(1);
    }

    String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /** Gives the band sport records with steps first, first+1, .. and sleep records with turn-overs likewise. */
    void records(int sport, int sleep, int first) {
        for (int i = first; i < first + sport; i++) {
            mBand.addSport(T0 + i * 60, 60, 1, i);
        }
        for (int i = first; i < first + sleep; i++) {
            mBand.addSleep(T0 + 86400 + i * 300, 300, i % 3, i);
        }
    }

    static List<Integer> numbers(int first, int count) {
        List<Integer> numbers = new ArrayList<Integer>();
        for (int i = first; i < first + count; i++) {
            numbers.add(i);
        }
        return numbers;
    }

    /** The current user's sport rows by time: the given column of each. */
    static List<String> sports(String column) {
        return column(SqliteHelper.peekInstance().querySportsTable(0, ""), column);
    }

    static List<String> sleeps(String column) {
        return column(SqliteHelper.peekInstance().querySleepsTable(0, 65535, ""), column);
    }

    static List<Integer> sportSteps() {
        return ints(sports("step"));
    }

    static List<Integer> sleepTurns() {
        return ints(sleeps("turn"));
    }

    private static List<String> column(Cursor cursor, String column) {
        List<String> values = new ArrayList<String>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndex(column)));
        }
        cursor.close();
        return values;
    }

    private static List<Integer> ints(List<String> values) {
        List<Integer> numbers = new ArrayList<Integer>();
        for (String value : values) {
            numbers.add(Integer.valueOf(value));
        }
        return numbers;
    }
}
