package com.zalvazo.smartwristband.sport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvazo.smartwristband.AppTestCase;
import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.smartwristband.mobile.MainActivity;
import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.SportReviewContentFragment;
import com.zalvazo.smartwristband.mobile.common.TimeUtils;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the sport screen tests share: sport rows, starting the main screen, taps and reads. */
abstract class SportTestCase extends AppTestCase {
    static final int MENU_SHARE = 2;
    static final int MENU_TIPS = 3;
    static final int MENU_TODAY = 4;

    /** A row of the sports table through the app's own insert, at hh:mm:ss of the day daysBack ago. */
    static void sport(int daysBack, String time, int step, float meters, float kcal, int mode) throws Exception {
        long sec = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .parse(TimeUtils.getLastDays(daysBack, "yyyy-MM-dd") + " " + time).getTime() / 1000;
        SqliteHelper.getInstance(RuntimeEnvironment.getApplication())
                .insertSportValue(0, sec, step, meters, kcal, mode, 8, mode);
    }

    ActivityController<MainActivity> controller;

    MainActivity start() throws InterruptedException {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        run(1500);
        return controller.get();
    }

    /** Taps a view of the screen or of the side menu by its id. */
    static void click(MainActivity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        run(800);
    }

    /** All views of a class under root, in drawing order. */
    static <T> List<T> all(View root, Class<T> type, List<T> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            all(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Runs the main looper's clock ms forward while the app's worker threads answer. */
    static void run(int ms) throws InterruptedException {
        for (int t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    /** Taps an action bar item (share, tips, today, save) or, with android.R.id.home, the home icon. */
    static void tap(MainActivity activity, int id) throws InterruptedException {
        View view = activity.getWindow().getDecorView().findViewById(id);
        while (!view.isClickable()) {
            view = (View) view.getParent(); // the home icon's clickable container
        }
        view.performClick();
        run(200);
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** The day page at a pager position of the sport review. */
    static View day(MainActivity activity, int position) {
        ViewPager pager = (ViewPager) screen(activity).getView().findViewById(R.id.ViewPager);
        return ((SportReviewContentFragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
