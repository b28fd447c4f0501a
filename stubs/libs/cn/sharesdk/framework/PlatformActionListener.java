/*
 * Stand-in for ShareSDK's PlatformActionListener (cn.sharesdk.framework), written from the app's
 * calls only: how a platform reports the end of a sign-in (Platform.ACTION_USER_INFOR) or a share
 * (Platform.ACTION_SHARE).
 */
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {

    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable t);

    void onCancel(Platform platform, int action);
}
