package com.zalvazo.smartwristband.mobile.common;

/**
 * Screens that MainActivity tells about a finished wristband sync and about a pushed tip.
 */
public interface OnDatasTransferListenner {
    /** New records from the wristband are in the database. */
    void OnDatasTransfered();

    /** A push message about new sport or sleep tips arrived. */
    void OnPushNotification();
}
