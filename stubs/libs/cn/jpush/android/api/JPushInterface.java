/*
 * Stand-in for the JPush push service's JPushInterface (cn.jpush.android.api), written from the
 * app's calls only. There is no push connection: init and the resume/pause hooks only log (in
 * debug mode). A custom message reaches the app as the broadcast ACTION_MESSAGE_RECEIVED, with the
 * message text in EXTRA_MESSAGE and its extras JSON in EXTRA_EXTRA.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {

    /** Broadcast action of a custom message. */
    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    /** Extra holding the text of a custom message. */
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";
    /** Extra holding the extras of a message, as a JSON string. */
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static final String TAG = "JPushInterface";

    private static boolean sDebugMode;

    private JPushInterface() {
    }

    public static void setDebugMode(boolean debugMode) {
        sDebugMode = debugMode;
    }

    /** Starts the push service for the app (here: no connection is made). */
    public static void init(Context context) {
        if (sDebugMode) {
            Log.i(TAG, "init " + context.getPackageName() + ": stand-in, no push connection");
        }
    }

    /** Tells the service a screen of the app came to the front. */
    public static void onResume(Context context) {
        if (sDebugMode) {
            Log.i(TAG, "onResume " + context.getClass().getSimpleName());
        }
    }

    /** Tells the service a screen of the app left the front. */
    public static void onPause(Context context) {
        if (sDebugMode) {
            Log.i(TAG, "onPause " + context.getClass().getSimpleName());
        }
    }
}
