/*
 * Stand-in for ShareSDK's TencentWeibo platform (cn.sharesdk.tencent.weibo), written from the
 * app's calls only: the Tencent Weibo platform of the local sign-in and share stand-in (see
 * cn.sharesdk.framework.Platform).
 */
package cn.sharesdk.tencent.weibo;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class TencentWeibo extends Platform {

    public static final String NAME = "TencentWeibo";

    public TencentWeibo(Context context) {
        super(context, NAME);
    }

    /** What a Tencent Weibo share carries. */
    public static class ShareParams extends Platform.ShareParams {
    }
}
