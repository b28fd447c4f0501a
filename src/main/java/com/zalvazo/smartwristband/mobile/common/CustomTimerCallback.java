/*
 * Abstract callbacks: a tick carrying a seconds count, and a timeout.
 */
package com.zalvazo.smartwristband.mobile.common;

public abstract class CustomTimerCallback {
	protected abstract void onTick(int secondsUntilFinished);
	protected abstract void onTimeout();
}
