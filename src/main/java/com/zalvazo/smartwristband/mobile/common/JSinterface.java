package com.zalvazo.smartwristband.mobile.common;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

/**
 * The object the day chart page (assets/chart/sport_today_chart.html) sees as SmartWristJS. The
 * screen pushes the data into the page (setContactInfo); the page only reports back to the log.
 */
public class JSinterface {

    private static final String TAG = "SmartWristJS";

    private final Context mContext;

    public JSinterface(Context context) {
        mContext = context;
    }

    /**
     * Writes a message of the page to the log, e.g. that it has loaded or drawn the chart.
     */
    @JavascriptInterface
    public void log(String message) {
        Log.i(TAG, mContext.getClass().getSimpleName() + ": " + message);
    }
}
