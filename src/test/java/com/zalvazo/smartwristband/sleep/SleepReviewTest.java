package com.zalvazo.smartwristband.sleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvazo.smartwristband.AppTestCase;
import com.zalvazo.smartwristband.mobile.AppApplication;
import com.zalvazo.smartwristband.mobile.MainActivity;
import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.SleepReviewFrament;
import com.zalvazo.smartwristband.mobile.TipsFragment;
import com.zalvazo.smartwristband.mobile.common.TimeUtils;
import com.zalvazo.smartwristband.mobile.view.Panel;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The sleep review (issue 6): MainActivity with Sleep picked in the action bar's drop-down, on nights
 * written with the app's own SqliteHelper.insertSleepValue, one row per 5 minutes stamped at the
 * end of its 5 minutes. Today has no sleep; yesterday (page 8) holds a night from 22:00 the day
 * before to 06:30, after a nap at 14:00-14:40 that day; three days back (page 6) a night with a gap
 * of two slots and one of four; four days back (page 5) is empty.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SleepReviewTest extends AppTestCase {
    private static final int LIGHT = 1;
    private static final int DEEP = 2;

    /** Job 1: ten day pages opening on today, titled today, yesterday, then dates; "today" and home. */
    @Test
    public void reviewPagesTodayAndHome() throws Exception {
        MainActivity activity = openSleep();
        assertTrue(fragment(activity) instanceof SleepReviewFrament);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.ViewPager);
        assertEquals(10, pager.getAdapter().getCount());
        assertEquals(9, pager.getCurrentItem());
        assertEquals("Today", pager.getAdapter().getPageTitle(9));
        assertEquals("Yesterday", pager.getAdapter().getPageTitle(8));
        assertEquals(TimeUtils.getLastDays(9, "E, MM月 dd"), pager.getAdapter().getPageTitle(0));

        pager.setCurrentItem(3, false);
        click(activity, "today");
        assertEquals(9, pager.getCurrentItem());

        View home = activity.getWindow().getDecorView().findViewById(android.R.id.home);
        while (!home.isClickable()) {
            home = (View) home.getParent();
        }
        home.performClick();
        run(5);
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        home.performClick();
        run(5);
        assertFalse(activity.getSlidingMenu().isMenuShowing());
    }

    /**
     * Job 2 and the night window across midnight: yesterday's page holds the whole night from 22:00
     * the day before to its last row at 06:30, with its totals, the ring of light sleep against the
     * total, the chart and one timeline segment; a sync that adds rows refreshes the page. The day
     * before keeps only its nap: the night's evening part is not counted there too.
     */
    @Test
    public void nightPageAndRefreshAfterSync() throws Exception {
        MainActivity activity = openSleep();
        View page = page(activity, 8);
        eventually(() -> assertEquals(330 * 360 / 510, ringDegrees(page))); // the ring comes last
        List<String> texts = texts(page);
        assertTrue(texts.toString(), texts.contains("08h30'"));
        assertTrue(texts.contains("Light sleep 5h30'"));
        assertTrue(texts.contains("Deep sleep 3h0'"));
        assertTrue(texts.contains("22:00 - 06:30"));
        assertTrue(texts.contains("Light sleep 5h30m Deep sleep 3h"));
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.sleep_table_linear)).getChildCount());
        shot(activity, "sleep-night.png");

        rows(day(1) + " 06:35", 6, LIGHT);
        activity.notifyDatasTransfered();
        eventually(() -> assertTrue(texts(page).toString(), texts(page).contains("09h00'")));
        texts = texts(page);
        assertTrue(texts.contains("Light sleep 6h0'"));
        assertTrue(texts.contains("22:00 - 07:00"));
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.sleep_table_linear)).getChildCount());

        View nap = page(activity, 7);
        eventually(() -> assertTrue(texts(nap).toString(), texts(nap).contains("00h40'")));
        assertFalse(texts(nap).contains("22:00 - 23:55"));
    }

    /**
     * The segments and totals: a gap of two slots stays inside a segment, one of three or more
     * slots splits the night; the chart draws each 5-minute slot and leaves the long gap empty.
     */
    @Test
    public void gapsSplitSegmentsAndTotals() throws Exception {
        MainActivity activity = openSleep();
        View page = page(activity, 6);
        eventually(() -> assertEquals(240, ringDegrees(page)));
        List<String> texts = texts(page);
        assertTrue(texts.toString(), texts.contains("05h30'"));
        assertTrue(texts.contains("Light sleep 3h40'"));
        assertTrue(texts.contains("Deep sleep 1h50'"));
        assertTrue(texts.contains("00:00 - 04:00"));
        assertTrue(texts.contains("Light sleep 2h Deep sleep 1h50m"));
        assertTrue(texts.contains("04:20 - 06:00"));
        assertTrue(texts.contains("Light sleep 1h40m "));

        // 72 slots from 00:05 to 06:00 across the chart's 680 px from x = 20, bars end at 149 dp.
        View chart = ((ViewGroup) page.findViewById(R.id.sleep_table_linear)).getChildAt(0);
        Bitmap bitmap = Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888);
        chart.draw(new Canvas(bitmap));
        int y = (int) (145 * activity.getResources().getDisplayMetrics().density);
        assertEquals(0xFFAEE1F1, bitmap.getPixel((int) (20 + 10.5 * 680 / 72), y));
        assertEquals(0xFF609BCE, bitmap.getPixel((int) (20 + 30.5 * 680 / 72), y));
        assertEquals(0, bitmap.getPixel((int) (20 + 49.5 * 680 / 72), y));

        assertTrue(texts(page(activity, 5)).contains("00h00'"));
        assertEquals(0, ((android.widget.ListView) page(activity, 5).findViewById(R.id.sleep_timeline_list)).getCount());
    }

    /**
     * Job 3: share gives the night's sleep to Android's share chooser, also for a night that starts
     * after midnight on a day whose evening begins the next night; an empty day gives its toast.
     */
    @Test
    public void shareNightAndEmptyDay() throws Exception {
        MainActivity activity = openSleep();
        View night = page(activity, 8);
        eventually(() -> assertTrue(texts(night).contains("08h30'")));
        click(activity, "share");
        Intent chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT)
                .startsWith("Yesterday I slept 8h30'"));

        // A morning run from 02:05 ends that night: the evening's night into the next day stays off it.
        rows(day(7) + " 02:05", 47, LIGHT);
        rows(day(7) + " 22:05", 36, DEEP);
        page(activity, 2);
        click(activity, "share");
        chooser = shadowOf(activity.getApplication()).getNextStartedActivity();
        send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains(" I slept 3h55'"));

        page(activity, 5);
        click(activity, "share");
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertEquals(activity.getString(R.string.sleep_share_no_sport), ShadowToast.getTextOfLatestToast());
    }

    /** Job 4: the tips button shows the new-tip badge while the app's flag is up; opening the tips clears it. */
    @Test
    public void tipsButtonAndBadge() throws Exception {
        MainActivity activity = openSleep();
        AppApplication app = (AppApplication) activity.getApplication();
        assertFalse(isNewTipIcon(button(activity, "tips")));

        app.setPushSleepTipsNew(true);
        activity.notifyPushNotification();
        run(5);
        assertTrue(isNewTipIcon(button(activity, "tips")));

        click(activity, "tips");
        Fragment tips = fragment(activity);
        assertTrue(tips instanceof TipsFragment);
        assertEquals(3, tips.getArguments().getInt("TipType"));
        assertFalse(app.isPushSleepTipsNew());
    }

    /** Writes the nights, starts MainActivity as the app does and picks Sleep in the drop-down. */
    private static MainActivity openSleep() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        rows(day(2) + " 14:05", 8, LIGHT);
        rows(day(2) + " 22:05", 24, LIGHT);
        rows(day(1) + " 00:05", 36, DEEP);
        rows(day(1) + " 03:05", 42, LIGHT);
        rows(day(3) + " 00:05", 24, LIGHT);
        rows(day(3) + " 02:15", 22, DEEP);
        rows(day(3) + " 04:25", 20, LIGHT);
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        run(30);
        return activity;
    }

    private static String day(int daysBack) {
        return TimeUtils.getLastDays(daysBack, "yyyy-MM-dd");
    }

    /** Runs the main looper 100 ms of clock a step while the pages' worker threads answer. */
    private static void run(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(40);
        }
    }

    private static Fragment fragment(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /** Turns the review to a pager position (9 is today) and returns the page shown. */
    private static View page(MainActivity activity, int position) throws Exception {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.ViewPager);
        pager.setCurrentItem(position, false);
        run(30);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown at " + position);
    }

    /** The action bar button of a menu item, found by its title as a screen reader does. */
    private static View button(MainActivity activity, String title) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(title, 1, found.size());
        return found.get(0);
    }

    private static void click(MainActivity activity, String title) throws InterruptedException {
        button(activity, title).performClick();
        run(10);
    }

    private static boolean isNewTipIcon(View button) {
        Drawable icon = ((TextView) button).getCompoundDrawables()[0];
        return icon instanceof GradientDrawable
                && ((GradientDrawable) icon).getColor().getDefaultColor() == 0xFFE53935;
    }

    /** The arc of the page's ring in degrees, once its animation has run. */
    private static int ringDegrees(View page) throws Exception {
        View ring = page.findViewById(R.id.tasksCompletedView);
        Field progress = ring.getClass().getDeclaredField("mProgress");
        progress.setAccessible(true);
        return progress.getInt(ring);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Writes the screen to target/screens/ with the bottom panel closed. */
    private static void shot(MainActivity activity, String name) throws Exception {
        ((Panel) activity.findViewById(R.id.bottomPanel)).setOpen(false, false);
        run(5);
        // The replaced sport review fades out only as frames advance the drawing time, which
        // Robolectric never does; drop it so that it is not drawn over the sleep review.
        ((ViewGroup) activity.findViewById(R.id.main_content_frame)).clearDisappearingChildren();
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
