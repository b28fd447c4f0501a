/*
 * Stand-in for ShareSDK's SinaWeibo platform (cn.sharesdk.sina.weibo), written from the app's
 * calls only: the Sina Weibo platform of the local sign-in and share stand-in (see
 * cn.sharesdk.framework.Platform).
 */
package cn.sharesdk.sina.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class SinaWeibo extends Platform {

    public static final String NAME = "SinaWeibo";

    public SinaWeibo(Context context) {
        super(context, NAME);
    }

    /** What a Sina Weibo share carries. */
    public static class ShareParams extends Platform.ShareParams {
    }
}
