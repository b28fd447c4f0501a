/*
 * Checks the sport arithmetic in two ways. SportGoal and SportAmount are called directly with
 * fixed inputs. The timeline and day totals are read from MainActivity's day pages, after rows
 * were written with sport() from SportTestCase before start(). Judging by the expected totals,
 * sport() takes days back, the time, steps, metres, kcal and a mode, where 0 is rest and 2 is
 * shown as "Run". Rows must exist before start() is called, because the pages are built from them;
 * day(activity, position) returns a page, and position 9 is today.
 */
package com.zalvazo.smartwristband.sport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.Velvelin.Util.SportAmount;
import com.Velvelin.Util.SportGoal;
import com.zalvazo.smartwristband.mobile.MainActivity;
import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.data.mode.SportTimeLineInfo;

import java.util.Map;

import org.junit.Test;

/** The rules the sport screens rest on: goal, food equivalents, timeline, day totals and units. */
public class SportRulesTest extends SportTestCase {

    /**
     * The recommendation stays between the floor of 200 and the cap of 375 kcal. WalkTime scales
     * from 201 kcal per hour: 500 × 60 / 201 = 149.2537…, and the expected 149.25f with no
     * tolerance shows the result is rounded to two decimals.
     */
    @Test
    public void goalIsRecommendedFromTheWeightAboveIdealAndGivesSportTimes() {
        assertEquals(65.0, SportGoal.IBW(170, 0, 1), 0); // man: height - 105
        assertEquals(70.0, SportGoal.IBW(170, 0, 2), 0); // woman: height - 100
        assertEquals(250, (int) SportGoal.BestCalorie(1, 175, 75)); // 5 kg over: 38500 / 154
        assertEquals(375, (int) SportGoal.BestCalorie(2, 165, 75)); // 10 kg over: 77000 and more
        assertEquals(375, (int) SportGoal.BestCalorie(1, 180, 83)); // 8 kg over: 400, capped
        assertEquals(200, (int) SportGoal.BestCalorie(1, 170, 68)); // 3 kg over: 23100, the floor
        assertEquals(200, (int) SportGoal.BestCalorie(2, 170, 55)); // under the ideal weight
        assertEquals(60f, SportGoal.WalkTime(201), 0);
        assertEquals(60f, SportGoal.RunTime(560), 0);
        assertEquals(60f, SportGoal.BikeTime(368, 170), 0);
        assertEquals(149.25f, SportGoal.WalkTime(500), 0);
    }

    @Test
    public void amountsGiveFoodPerHundredGramsStepsAndBikeDistance() {
        // Each food's count is 260 divided by that food's calories, rounded to two decimals: 1
        // hamburger means 260 kcal each, and 5 apples means 52 kcal each.
        Map<String, Float> foods = SportAmount.getConsumeCalorie(260);
        assertEquals(9, foods.size());
        assertEquals(1f, foods.get("hamburger"), 0);
        assertEquals(5f, foods.get("apple"), 0);
        assertEquals(21.67f, foods.get("cuke"), 0);
        assertEquals(1.25f, foods.get("rice"), 0);
        assertEquals(0.13f, foods.get("chips"), 0);
        // Zero calories gives zero items rather than an error.
        assertEquals(0f, SportAmount.getConsumeCalorie(0).get("egg"), 0);
        assertEquals(200, SportAmount.getStep(10));
        assertEquals(44.0, SportAmount.getBikeKm(1.5, 9), 1e-9);
    }

    /**
     * Rows are 8 s apart, and mode 0 rows break the timeline. Each part runs from the row before
     * its first row to its last row, adding up their steps and kcal, and the newest part comes
     * first. The walk at 07:00:08 and 07:00:16 becomes "07:00:00-07:00:16" with 30 steps and 5
     * kcal. The single run row becomes "07:00:24-07:00:32". The last walk starts at the run row,
     * 07:00:32.
     */
    @Test
    public void timelineJoinsRowsOfOneModeSkipsRestAndShowsNewestFirst() throws Exception {
        sport(0, "07:00:00", 0, 0f, 0f, 0);
        sport(0, "07:00:08", 10, 8f, 2f, 1);
        sport(0, "07:00:16", 20, 16f, 3f, 1);
        sport(0, "07:00:24", 0, 0f, 0f, 0);
        sport(0, "07:00:32", 40, 60f, 6f, 2);
        sport(0, "07:00:40", 5, 4f, 1f, 1);
        sport(0, "07:00:48", 5, 4f, 1f, 1);
        sport(0, "07:00:56", 0, 0f, 0f, 0);
        MainActivity activity = start();
        ListView list = (ListView) day(activity, 9).findViewById(R.id.sport_timeline_list);
        eventually(() -> assertEquals(3, list.getAdapter().getCount()));
        ListAdapter timeline = list.getAdapter();
        assertPart(timeline, 0, 1, "07:00:32-07:00:48", 10, 2f);
        assertPart(timeline, 1, 2, "07:00:24-07:00:32", 40, 6f);
        assertPart(timeline, 2, 1, "07:00:00-07:00:16", 30, 5f);
        View row = timeline.getView(1, null, list);
        assertEquals("Run 40 steps", text(row, R.id.sport_timeline_step));
        assertEquals("6.0 kcal", text(row, R.id.sport_timeline_caloric));
    }

    /**
     * Rows stamped exactly 00:00:00 and 23:59:59 belong to their own day. Yesterday's kcal are 10
     * + 2 + 3 + 4 = 19. Its metres are 500 + 0.25 + 0.25 + 499.25 = 999.75, shown as "999.8 m"
     * because that is below 1000. In the hourly chart, 08:59:59 lands in slot 8 and 09:00:00 in
     * slot 9.
     */
    @Test
    public void dayTotalsKeepToTheirDayHourAndSwitchToKmAt1000m() throws Exception {
        sport(2, "23:59:59", 1, 50f, 1f, 1); // not yesterday
        sport(1, "00:00:00", 100, 500f, 10f, 1);
        sport(1, "08:59:59", 100, 0.25f, 2f, 1);
        sport(1, "09:00:00", 100, 0.25f, 3f, 1);
        sport(1, "23:59:59", 100, 499.25f, 4f, 2);
        sport(0, "00:00:00", 1, 50f, 1f, 1); // not yesterday
        sport(2, "12:00:00", 1000, 950f, 40f, 2);
        MainActivity activity = start();
        View yesterday = day(activity, 8);
        assertEquals("19.0", text(yesterday, R.id.TotalCalorieText));
        assertEquals("999.8 m", text(yesterday, R.id.sport_mileage));
        assertEquals("400 steps", text(yesterday, R.id.sport_foot));
        eventually(() -> {
            String chart = shadowOf((WebView) yesterday.findViewById(R.id.sport_today_chart)).getLastLoadedUrl();
            assertTrue(chart, chart.contains("\"value\":[10,0,0,0,0,0,0,0,2,3,0,0,0,0,0,0,0,0,0,0,0,0,0,4]"));
        });

        ViewPager pager = (ViewPager) activity.findViewById(R.id.ViewPager);
        pager.setCurrentItem(7);
        // A plain setCurrentItem scrolls smoothly, so the looper is run long enough for the pages
        // to settle.
        run(1500);
        View twoDaysAgo = day(activity, 7);
        // Exactly 1000 m already switches the display to km.
        assertEquals("1.0 km", text(twoDaysAgo, R.id.sport_mileage)); // 950 m + 50 m
        assertEquals("1001 steps", text(twoDaysAgo, R.id.sport_foot));
        View empty = day(activity, 6);
        assertEquals("0", text(empty, R.id.TotalCalorieText));
        assertEquals("0.0 m", text(empty, R.id.sport_mileage));
        // A day with no rows sends a single 0 to the chart, not 24 hourly values.
        eventually(() -> {
            String chart = shadowOf((WebView) empty.findViewById(R.id.sport_today_chart)).getLastLoadedUrl();
            assertTrue(chart, chart.contains("\"value\":[0]"));
        });
    }

    /**
     * kcal are compared with a tolerance of 0.001 because they are float sums.
     */
    private static void assertPart(ListAdapter timeline, int position, int mode, String span, int steps, float kcal) {
        SportTimeLineInfo part = (SportTimeLineInfo) timeline.getItem(position);
        assertEquals(mode, part.getSportMode());
        assertEquals(span, part.getDurationTime());
        assertEquals(steps, part.getStep());
        assertEquals(kcal, part.getCaloric(), 0.001f);
    }
}
