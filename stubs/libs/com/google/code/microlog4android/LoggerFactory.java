/*
 * Stand-in for microlog4android's LoggerFactory (com.google.code.microlog4android), written from
 * the app's calls only: hands out the one root logger, whose output goes to android.util.Log.
 */
package com.google.code.microlog4android;

public class LoggerFactory {

    private static final String ROOT_LOGGER_NAME = "microlog";

    private static Logger sRootLogger;

    private LoggerFactory() {
    }

    /** The root logger, made on first use. */
    public static synchronized Logger getLogger() {
        if (sRootLogger == null) {
            sRootLogger = new Logger(ROOT_LOGGER_NAME);
        }
        return sRootLogger;
    }
}
