/*
 * Stand-in for microlog4android's Logger (com.google.code.microlog4android), written from the
 * app's calls only. The app only holds a logger (MainActivity.logger) and calls no logging method
 * on it, so the stand-in keeps just the name its output would go under in android.util.Log.
 */
package com.google.code.microlog4android;

public class Logger {

    private final String mName;

    Logger(String name) {
        mName = name;
    }

    /** The android.util.Log tag this logger writes under. */
    public String getName() {
        return mName;
    }
}
