/*
 * Drives MainActivity through each sport screen. Rows are written through the SportTestCase
 * helpers, the app is started, and then the tests tap menu items or views and wait with run() or
 * eventually() for the worker threads. The tips tests place an HttpServer between the app and
 * server.url() by changing the "smartwristband.server" system property. That lets them hold
 * answers back until a latch opens, and each such test points the property back at server.url() in
 * finally. Goal and trend read AppConfig and the stored rows, so their values follow from the rows
 * and profile each test sets.
 */
package com.zalvazo.smartwristband.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.sun.net.httpserver.HttpServer;
import com.zalvazo.smartwristband.mobile.MainActivity;
import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.SportReviewFrament;
import com.zalvazo.smartwristband.mobile.SportTrendFragment;
import com.zalvazo.smartwristband.mobile.SportTypeFragment;
import com.zalvazo.smartwristband.mobile.TipsFragment;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.TimeUtils;
import com.zalvazo.smartwristband.mobile.view.ChartViewTrend;
import com.zalvazo.smartwristband.mobile.view.WheelView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The sport screens, each job from its start on rows made with the app's own insert. */
public class SportScreensTest extends SportTestCase {

    @Test
    public void reviewShowsTenDaysOpeningOnTodayAndTodayJumpsBack() throws Exception {
        MainActivity activity = start();
        assertTrue(screen(activity) instanceof SportReviewFrament);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.ViewPager);
        assertEquals(10, pager.getAdapter().getCount());
        assertEquals(9, pager.getCurrentItem());
        assertEquals("Today", pager.getAdapter().getPageTitle(9));
        assertEquals("Yesterday", pager.getAdapter().getPageTitle(8));
        Calendar oldest = Calendar.getInstance();
        oldest.add(Calendar.DAY_OF_MONTH, -9);
        assertEquals(new SimpleDateFormat("E, MM月 dd").format(oldest.getTime()), pager.getAdapter().getPageTitle(0));

        // Page 2 is far from today, so the MENU_TODAY tap has to move the pager back to 9.
        pager.setCurrentItem(2);
        tap(activity, MENU_TODAY);
        assertEquals(9, pager.getCurrentItem());

        tap(activity, android.R.id.home);
        assertTrue(activity.getSlidingMenu().isMenuShowing());
    }

    /**
     * Totals are 60 + 70 + 120 = 250 kcal, 80 + 100 + 1000 = 1180 m (shown as "1.2 km") and 520
     * steps. The chart puts the two 08:00 rows in hour 8 (130) and the 09:10 row in hour 9 (120).
     */
    @Test
    public void dayShowsTotalsFoodChartAndTimelineAndRefreshesAfterSync() throws Exception {
        sport(0, "08:00:08", 100, 80f, 60f, 1);
        sport(0, "08:00:16", 120, 100f, 70f, 1);
        sport(0, "09:10:08", 300, 1000f, 120f, 2);
        MainActivity activity = start();
        View today = day(activity, 9);
        assertEquals("250.0", text(today, R.id.TotalCalorieText));
        assertEquals("1.2 km", text(today, R.id.sport_mileage));
        assertEquals("520 steps", text(today, R.id.sport_foot));
        assertEquals("Goal: 500.0", text(today, R.id.CalorieGogalText));

        eventually(() -> {
            String chart = shadowOf((WebView) today.findViewById(R.id.sport_today_chart)).getLastLoadedUrl();
            assertTrue(chart, chart.startsWith("javascript:setContactInfo('[{\"name\":\"sportCalroic\",\"color\":\"#1f7e92\",\"value\":[0,0,0,0,0,0,0,0,130,120,0,"));
        });

        ListView timeline = (ListView) today.findViewById(R.id.sport_timeline_list);
        assertEquals(2, timeline.getAdapter().getCount());

        // The food popup: a row picks that food.
        today.findViewById(R.id.linear_sport_consume).performClick();
        ListView foods = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.pop_list);
        assertEquals(8, foods.getAdapter().getCount());
        // The third food's multiplier follows the day's total: 250 kcal gives x0.64 here, and 300
        // gives x0.77 later on.
        foods.performItemClick(foods.getAdapter().getView(2, null, foods), 2, 2);
        assertEquals("x0.64", text(today, R.id.food_text));

        // A sync adds rows: the page counts them in.
        sport(0, "10:00:08", 80, 20f, 50f, 1);
        activity.notifyDatasTransfered();
        // notifyDatasTransfered makes the page reload. The 10:00 walk becomes a third timeline
        // part, and kcal rise by 50 to 300.
        eventually(() -> assertEquals(3, timeline.getAdapter().getCount()));
        assertEquals("300.0", text(today, R.id.TotalCalorieText));

        // The food popup opened again lists the foods of the new total.
        eventually(() -> assertEquals(216, field(today.findViewById(R.id.tasksCompletedView), "mProgress")));
        today.findViewById(R.id.linear_sport_consume).performClick();
        // The pop_list found for the first popup is clicked again after the popup reopens.
        foods.performItemClick(foods.getAdapter().getView(2, null, foods), 2, 2);
        assertEquals("x0.77", text(today, R.id.food_text));
    }

    @Test
    public void shareSendsTheDaysDistanceAndKcalAndAnEmptyDayGivesItsToast() throws Exception {
        sport(0, "08:00:08", 900, 1234.5f, 56.25f, 2);
        MainActivity activity = start();
        tap(activity, MENU_SHARE);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // Metres are shared as stored (1234.5 m, not km), and kcal are rounded to one decimal, so
        // 56.25 becomes 56.3.
        assertTrue(text, text.startsWith("Today I covered 1234.5 m  and burned about 56.3 kcal"));

        ((ViewPager) activity.findViewById(R.id.ViewPager)).setCurrentItem(0);
        tap(activity, MENU_SHARE);
        // Page 0 has no rows, so no chooser is started and only the toast appears.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("No sport on this day to share", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sportTipsShowTheFallbackThenTheServersTipsAndLaterPagesFetchNextPage() throws Exception {
        // The latch holds every tips request inside the gate. Until countDown, the screen can only
        // show the one fallback page from R.string.sport_hit.
        CountDownLatch open = new CountDownLatch(1);
        HttpServer gate = gate(open);
        try {
            MainActivity activity = start();
            tap(activity, MENU_TIPS);
            run(500);
            assertTrue(screen(activity) instanceof TipsFragment);
            assertEquals("Sport tips", text(activity.getWindow().getDecorView(), R.id.text_title));
            ViewPager pager = (ViewPager) screen(activity).getView().findViewById(R.id.pager);
            assertEquals(1, pager.getAdapter().getCount());
            assertEquals(activity.getString(R.string.sport_hit), text(tips(pager, 0), R.id.tips_content));

            open.countDown();
            eventually(() -> assertEquals(3, pager.getAdapter().getCount()));
            assertTrue(text(tips(pager, 0), R.id.tips_content).startsWith("Warm up for five minutes"));
            assertTrue(text(tips(pager, 0), R.id.tips_suggest_content).startsWith("Aim for at least 30 minutes"));
            // Page 1's text arrives on its own after the first answer. Page 2's text is fetched
            // only once the pager moves to page 1.
            eventually(() -> assertTrue(text(tips(pager, 1), R.id.tips_suggest_content).startsWith("Split a long goal")));
            pager.setCurrentItem(1);
            eventually(() -> assertTrue(text(tips(pager, 2), R.id.tips_suggest_content).startsWith("Stretch gently")));
        } finally {
            // Counting down again releases any handler threads still waiting. Restoring the
            // property sends the later tests straight to server.url().
            open.countDown();
            gate.stop(0);
            System.setProperty("smartwristband.server", server.url());
        }
    }

    @Test
    public void tipsThatArriveAfterLeavingTheTipsScreenAreDropped() throws Exception {
        CountDownLatch open = new CountDownLatch(1);
        HttpServer gate = gate(open);
        try {
            MainActivity activity = start();
            tap(activity, MENU_TIPS);
            run(500);
            // The tips screen is left while its request is still held. When the answer is released
            // afterwards, it must not replace the sport review.
            activity.findViewById(R.id.image_back).performClick();
            run(500);
            open.countDown();
            run(2000);
            assertTrue(screen(activity) instanceof SportReviewFrament);
        } finally {
            open.countDown();
            gate.stop(0);
            System.setProperty("smartwristband.server", server.url());
        }
    }

    /** A server in front of the stand-in one: the app's calls wait there until open, then pass. */
    private static HttpServer gate(CountDownLatch open) throws IOException {
        // Port 0 lets the system pick a free port. Daemon threads from a cached pool let several
        // requests wait at once without keeping the JVM alive.
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        gate.createContext("/", exchange -> {
            try {
                // An interrupted wait passes the request on and restores the interrupt flag.
                open.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Path and query are forwarded unchanged to server.url(), and the body is relayed with
            // status 200.
            byte[] body = new URL(server.url() + exchange.getRequestURI()).openStream().readAllBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        gate.start();
        // gate() runs before start(), so the app reads this address from the start.
        System.setProperty("smartwristband.server", "http://127.0.0.1:" + gate.getAddress().getPort());
        return gate;
    }

    @Test
    public void sleepTipsComeFromTheSleepReview() throws Exception {
        MainActivity activity = start();
        // Item 1 of the drop-down opens the sleep review, so tips opened from there come from the
        // sleep set.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        run(1500);
        tap(activity, MENU_TIPS);
        assertEquals("Sleep tips", text(activity.getWindow().getDecorView(), R.id.text_title));
        ViewPager pager = (ViewPager) screen(activity).getView().findViewById(R.id.pager);
        eventually(() -> assertTrue(text(tips(pager, 0), R.id.tips_content).startsWith("Go to bed and get up")));
        eventually(() -> assertTrue(text(tips(pager, 1), R.id.tips_suggest_content).startsWith("A short nap")));
    }

    /**
     * The profile of sex 1, 175 cm and 75 kg gives the same 250 kcal as BestCalorie(1, 175, 75).
     * The wheels show the goal of 500 as the digits 0, 5, 0, 0. The times are 500 × 60 divided by
     * 201, 560 and 368.
     */
    @Test
    public void goalRecommendsFromTheProfileAndSavedGoalDrivesTheReviewRing() throws Exception {
        AppConfig config = AppConfig.getInstance(RuntimeEnvironment.getApplication());
        config.setConfig("user.sex", "1");
        config.setConfig("user.height", "175");
        config.setConfig("user.weight", "75");
        sport(0, "08:00:08", 300, 200f, 150f, 1);
        MainActivity activity = start();
        click(activity, R.id.rb_target);
        View goal = screen(activity).getView();
        assertEquals("Daily goal", text(activity.getWindow().getDecorView(), R.id.action_bar_title));
        assertEquals("Recommended: 250 kcal", text(goal, R.id.tv_sport_target));
        WheelView[] wheels = {(WheelView) goal.findViewById(R.id.wheel), (WheelView) goal.findViewById(R.id.wheel1),
                (WheelView) goal.findViewById(R.id.wheel2), (WheelView) goal.findViewById(R.id.wheel3)};
        assertEquals("0500", "" + wheels[0].getCurrentItem() + wheels[1].getCurrentItem()
                + wheels[2].getCurrentItem() + wheels[3].getCurrentItem());
        assertEquals("149.25 min", text(goal, R.id.foot_time));
        assertEquals("53.57 min", text(goal, R.id.running_time));
        assertEquals("81.52 min", text(goal, R.id.cycle_time));
        assertEquals(R.drawable.ic_biaoqing_26, face(goal));

        // Two taps above the middle of the hundreds wheel: 500 becomes 300.
        tapAbove(wheels[1]);
        tapAbove(wheels[1]);
        assertEquals(3, wheels[1].getCurrentItem());
        assertEquals("89.55 min", text(goal, R.id.foot_time));
        assertEquals(R.drawable.ic_biaoqing_25, face(goal));
        tapAbove(wheels[0]); // below 1000 kcal recommended the thousands wheel does not roll
        assertEquals(0, wheels[0].getCurrentItem());

        tap(activity, 11); // save
        assertEquals("300", config.getConfig("application_goal_caloric"));
        click(activity, R.id.rb_main);
        View today = day(activity, 9);
        assertEquals("Goal: 300.0", text(today, R.id.CalorieGogalText));
        // 150 kcal of the saved 300 goal gives 150 / 300 × 360 = 180 degrees.
        eventually(() -> assertEquals(180, field(today.findViewById(R.id.tasksCompletedView), "mProgress")));
    }

    @Test
    public void trendShowsWeekAndMonthBarsOnceEvenWhenTheScreenComesBack() throws Exception {
        sport(0, "08:00:08", 300, 200f, 120f, 1);
        sport(2, "08:00:08", 500, 400f, 200f, 2);
        MainActivity activity = start();
        click(activity, R.id.rb_tendency);
        assertTrue(screen(activity) instanceof SportTrendFragment);
        assertEquals("Trend", text(activity.getWindow().getDecorView(), R.id.action_bar_title));
        assertEquals(View.GONE, activity.findViewById(R.id.bottomPanel).getVisibility());
        View trend = screen(activity).getView();
        List<ChartViewTrend> charts = sleepChartsDrawn(trend, null);
        assertEquals(4, charts.size()); // calories week and month, sleep week and month
        // Index 6 is today, so the chart holds 120 today, nothing yesterday at index 5, and 200
        // two days back at index 4.
        float[] week = (float[]) field(charts.get(0), "dataScreen");
        assertEquals(120f, week[6], 0.01f);
        assertEquals(0f, week[5], 0.01f);
        assertEquals(200f, week[4], 0.01f);
        assertEquals("Calories this week (" + TimeUtils.getLastDays(6, "MM.dd") + " - "
                + TimeUtils.getLastDays(0, "MM.dd") + ")", text(trend, R.id.sport_week));

        // After the pause and resume, sleepChartsDrawn waits for new charts to replace the old
        // last chart, and their count must still be four.
        controller.pause().resume();
        assertEquals(4, sleepChartsDrawn(trend, charts.get(3)).size());
    }

    /**
     * Issue 11: a night past midnight counts on the day it ends alone, also when nights follow each
     * other; a night that starts after midnight counts to the end of its last light hour.
     */
    @Test
    public void trendCountsEachNightOnTheDayItEnds() throws Exception {
        rows(TimeUtils.getLastDays(3, "yyyy-MM-dd") + " 22:40", 88, 1); // to 05:55 the next day
        rows(TimeUtils.getLastDays(2, "yyyy-MM-dd") + " 22:40", 88, 1);
        rows(TimeUtils.getLastDays(4, "yyyy-MM-dd") + " 02:05", 38, 1); // to 05:10: its light hour 5 counts
        MainActivity activity = start();
        click(activity, R.id.rb_tendency);
        float[] light = (float[]) field(sleepChartsDrawn(screen(activity).getView(), null).get(2), "dataScreen");
        // Index 6 is today. The night from three days back ends two days back and puts its 88 × 5
        // = 440 minutes at index 4. The following night goes to index 5, and index 3 stays empty.
        // The 02:05 run of 38 rows gives 190 minutes at index 2.
        assertEquals(190f, light[2], 0.01f);
        assertEquals(0f, light[3], 0.01f);
        assertEquals(440f, light[4], 0.01f);
        assertEquals(440f, light[5], 0.01f);
    }

    /** The trend's charts once the sleep page's worker has drawn its month chart anew. */
    private static List<ChartViewTrend> sleepChartsDrawn(View trend, ChartViewTrend old) throws Exception {
        // Polls up to 300 rounds of run(100). It returns once at least four charts exist and the
        // last one is not `old`; a null `old` accepts the first drawing.
        for (int i = 0; i < 300; i++) {
            run(100);
            List<ChartViewTrend> charts = all(trend, ChartViewTrend.class, new ArrayList<ChartViewTrend>());
            if (charts.size() >= 4 && charts.get(charts.size() - 1) != old) {
                return charts;
            }
        }
        throw new AssertionError("the sleep trend was not drawn");
    }

    @Test
    public void sportTypeListShowsFromMyApplication() throws Exception {
        MainActivity activity = start();
        click(activity, R.id.rb_myapply);
        click(activity, R.id.btn_sport_type);
        assertTrue(screen(activity) instanceof SportTypeFragment);
        assertEquals("Sport types", text(activity.getWindow().getDecorView(), R.id.text_title));
        RadioGroup types = (RadioGroup) activity.findViewById(R.id.radioGroup_sport_type);
        // The group has six children, and "Walking" is the second of them.
        assertEquals(6, types.getChildCount());
        assertEquals("Walking", ((RadioButton) types.getChildAt(1)).getText().toString());
    }

    private static View tips(ViewPager pager, int position) {
        // Asks the adapter for the fragment at that position and returns its view, which is null
        // until the fragment has been created.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    private static int face(View goal) {
        // Returns the resource id that Robolectric recorded for the face drawable.
        return shadowOf(((ImageView) goal.findViewById(R.id.iv_move)).getDrawable()).getCreatedFromResId();
    }

    private static void tapAbove(WheelView wheel) throws InterruptedException {
        // The touch lands a sixth of the wheel's height from its top. Down and up come 50 ms apart
        // at x = 10, and run(300) lets the roll finish.
        float y = wheel.getHeight() / 2f - wheel.getHeight() / 3f;
        long now = SystemClock.uptimeMillis();
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, y, 0));
        run(300);
    }
}
