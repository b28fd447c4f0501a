package com.zalvazo.smartwristband.mobile.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. Times without a pattern argument are "yyyy-MM-dd HH:mm:ss", the format of the
 * time column of the sports and sleeps tables; all work in the default time zone.
 */
public class TimeUtils {

    private static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private TimeUtils() {
    }

    public static int getCurrentYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /**
     * Now, in the given pattern (e.g. "yyyy-MM").
     */
    public static String getCurrentMonth(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * Today minus daysBack days, in the given pattern.
     */
    public static String getLastDays(int daysBack, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -daysBack);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    /**
     * Day index + 1 of the current month, in the given pattern.
     */
    public static String getDaysByDayOfMonth(int index, String pattern) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_MONTH, index + 1);
        return new SimpleDateFormat(pattern).format(calendar.getTime());
    }

    /**
     * The time seconds earlier than time, in the same format.
     */
    public static String getLastTimeSec(String time, int seconds) {
        Date date = new Date(parse(time).getTime() - seconds * 1000L);
        return new SimpleDateFormat(DEFAULT_PATTERN).format(date);
    }

    /**
     * Whole minutes from start to end.
     */
    public static long getTimeOffsetMinute(String start, String end) {
        return getOffsetTimes(start, end) / (60 * 1000L);
    }

    /**
     * Whole seconds from start to end.
     */
    public static long getTimeOffsetSecond(String start, String end) {
        return getOffsetTimes(start, end) / 1000L;
    }

    /**
     * Milliseconds from start to end.
     */
    public static long getOffsetTimes(String start, String end) {
        return parse(end).getTime() - parse(start).getTime();
    }

    /**
     * The time as Unix seconds (the unit of the wristband's records).
     */
    public static long getTimeStamp(String time) {
        return parse(time).getTime() / 1000L;
    }

    private static Date parse(String time) {
        try {
            return new SimpleDateFormat(DEFAULT_PATTERN).parse(time);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a " + DEFAULT_PATTERN + " time: " + time, e);
        }
    }
}
