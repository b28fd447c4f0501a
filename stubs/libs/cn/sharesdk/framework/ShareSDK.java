/*
 * Stand-in for ShareSDK's ShareSDK entry point (cn.sharesdk.framework), written from the app's
 * calls only: hands out the four platforms of the local sign-in and share stand-in (Sina Weibo,
 * Tencent Weibo, QZone, WeChat Moments). There is no SDK session to open or close, so initSDK and
 * stopSDK only log.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.util.Log;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

public class ShareSDK {

    private static final String TAG = "ShareSDK";

    private ShareSDK() {
    }

    public static void initSDK(Context context) {
        Log.i(TAG, "initSDK " + context.getPackageName() + ": local sign-in and share");
    }

    public static void stopSDK(Context context) {
        Log.i(TAG, "stopSDK " + context.getPackageName());
    }

    /** Every platform this stand-in knows. */
    public static Platform[] getPlatformList(Context context) {
        return new Platform[] { new SinaWeibo(context), new TencentWeibo(context),
                new QZone(context), new WechatMoments(context) };
    }

    /** The platform of the given NAME, or null for a name this stand-in does not know. */
    public static Platform getPlatform(Context context, String name) {
        if (SinaWeibo.NAME.equals(name)) {
            return new SinaWeibo(context);
        } else if (TencentWeibo.NAME.equals(name)) {
            return new TencentWeibo(context);
        } else if (QZone.NAME.equals(name)) {
            return new QZone(context);
        } else if (WechatMoments.NAME.equals(name)) {
            return new WechatMoments(context);
        }
        return null;
    }
}
