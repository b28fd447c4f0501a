/*
 * Stand-in for ShareSDK's WechatMoments platform (cn.sharesdk.wechat.moments), written from the
 * app's calls only: the WeChat Moments platform of the local sign-in and share stand-in (see
 * cn.sharesdk.framework.Platform).
 */
package cn.sharesdk.wechat.moments;

import android.content.Context;

import cn.sharesdk.framework.Platform;

public class WechatMoments extends Platform {

    public static final String NAME = "WechatMoments";

    public WechatMoments(Context context) {
        super(context, NAME);
    }

    /** What a WeChat Moments share carries. */
    public static class ShareParams extends Platform.ShareParams {
    }
}
