package com.zalvazo.smartwristband.mobile.common;

import android.os.Handler;
import android.os.Looper;

/**
 * A countdown of whole seconds that starts when it is built: the callback gets onTick(remaining)
 * each second and onTimeout() once at the end; stop() cancels it with no later callback. The
 * callbacks run on the given looper's thread, the main thread when looper is null (callers show
 * toasts and touch views from them). It may be built on any thread.
 */
public class CustomTimer {

    private static final long TICK_MILLIS = 1000L;

    private final Handler mHandler;
    private final CustomTimerCallback mCallback;
    private int mRemaining;
    private volatile boolean mStopped = false;

    private final Runnable mTickRunnable = new Runnable() {
        @Override
        public void run() {
            if (mStopped) {
                return;
            }
            mRemaining--;
            if (mRemaining > 0) {
                mCallback.onTick(mRemaining);
                if (!mStopped) {
                    mHandler.postDelayed(this, TICK_MILLIS);
                }
            } else {
                mStopped = true;
                mCallback.onTimeout();
            }
        }
    };

    /**
     * @param looper  thread of the callbacks; null for the main thread
     * @param seconds length of the countdown
     * @param cb      told of each tick and of the timeout
     */
    public CustomTimer(Looper looper, int seconds, CustomTimerCallback cb) {
        mHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        mCallback = cb;
        mRemaining = Math.max(seconds, 1);
        mHandler.postDelayed(mTickRunnable, seconds > 0 ? TICK_MILLIS : 0);
    }

    /**
     * Cancels the countdown; no callback follows.
     */
    public void stop() {
        mStopped = true;
        mHandler.removeCallbacks(mTickRunnable);
    }
}
