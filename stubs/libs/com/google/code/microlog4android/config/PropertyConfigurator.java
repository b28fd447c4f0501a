/*
 * Stand-in for microlog4android's PropertyConfigurator (com.google.code.microlog4android.config),
 * written from the app's calls only. Logging here always goes to android.util.Log, so configuring
 * only sets up the root logger and says, under its tag, where the output goes.
 */
package com.google.code.microlog4android.config;

import android.content.Context;
import android.util.Log;

import com.google.code.microlog4android.Logger;
import com.google.code.microlog4android.LoggerFactory;

public class PropertyConfigurator {

    private final Context mContext;

    private PropertyConfigurator(Context context) {
        mContext = context;
    }

    /** A configurator for the given app. */
    public static PropertyConfigurator getConfigurator(Context context) {
        return new PropertyConfigurator(context);
    }

    /** Sets up logging for the app: the root logger writes to android.util.Log. */
    public void configure() {
        Logger root = LoggerFactory.getLogger();
        Log.i(root.getName(), "logging of " + mContext.getPackageName()
                + " goes to android.util.Log");
    }
}
