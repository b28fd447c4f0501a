/*
 * Holds the app's custom push-message permission name as a constant.
 */
package com.zalvazo.smartwristband.mobile;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.zalvazo.smartwristband.mobile.permission.JPUSH_MESSAGE";
    }
}
