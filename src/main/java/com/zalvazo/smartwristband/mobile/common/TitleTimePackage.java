package com.zalvazo.smartwristband.mobile.common;

/**
 * One day of a review or trend screen: its date (as queried in the database), the text shown for it
 * and, for the sleep trend, the day's light and deep sleep in minutes.
 */
public class TitleTimePackage {

    private String mTime;
    private String mTimeDisplay;
    private long mTotalLightSleepTime;
    private long mTotalDeepSleepTime;

    public TitleTimePackage(String time, String timeDisplay) {
        mTime = time;
        mTimeDisplay = timeDisplay;
    }

    public String getTime() {
        return mTime;
    }

    public String getTimeDisplay() {
        return mTimeDisplay;
    }

    public long getTotalLightSleepTime() {
        return mTotalLightSleepTime;
    }

    public void setTotalLightSleepTime(long minutes) {
        mTotalLightSleepTime = minutes;
    }

    public long getTotalDeepSleepTime() {
        return mTotalDeepSleepTime;
    }

    public void setTotalDeepSleepTime(long minutes) {
        mTotalDeepSleepTime = minutes;
    }
}
