/*
 * Stand-in for ShareSDK's QZone platform (cn.sharesdk.tencent.qzone), written from the app's calls
 * only: the QZone platform of the local sign-in and share stand-in (see
 * cn.sharesdk.framework.Platform).
 */
package cn.sharesdk.tencent.qzone;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class QZone extends Platform {

    public static final String NAME = "QZone";

    public QZone(Context context) {
        super(context, NAME);
    }

    /** What a QZone share carries. */
    public static class ShareParams extends Platform.ShareParams {
    }
}
