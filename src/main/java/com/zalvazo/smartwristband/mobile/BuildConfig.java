package com.zalvazo.smartwristband.mobile;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
