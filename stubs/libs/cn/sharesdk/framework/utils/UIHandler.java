/*
 * Stand-in for ShareSDK's UIHandler (cn.sharesdk.framework.utils), written from the app's calls
 * only: hands a message to a Handler.Callback on the main thread, so platform reports that may
 * come from any thread can touch the screen.
 */
package cn.sharesdk.framework.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class UIHandler {

    private UIHandler() {
    }

    /** Calls callback.handleMessage(msg) on the main thread; false if it could not be queued. */
    public static boolean sendMessage(final Message msg, final Handler.Callback callback) {
        return new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.handleMessage(msg);
            }
        });
    }

    /** Same as sendMessage with a message that holds only the code what. */
    public static boolean sendEmptyMessage(int what, Handler.Callback callback) {
        Message msg = new Message();
        msg.what = what;
        return sendMessage(msg, callback);
    }
}
