package com.zalvazo.smartwristband.mobile.common;

public abstract class CustomTimerCallback {
	protected abstract void onTick(int millisUntilFinished);
	protected abstract void onTimeout();
}
