/*
 * Stand-in for ShareSDK's PlatformDb (cn.sharesdk.framework), written from the app's calls only:
 * the signed-in account of one platform, kept in the app's SharedPreferences so that it outlives
 * the Platform object (the login screen signs in, the settings screen signs out).
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {

    private static final String KEY_USER_ID = "userId";
    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_USER_ICON = "userIcon";

    private final SharedPreferences mPrefs;

    PlatformDb(Context context, String platformName) {
        mPrefs = context.getSharedPreferences("sharesdk_" + platformName, Context.MODE_PRIVATE);
    }

    /** The account's id, or null when no account is signed in. */
    public String getUserId() {
        return mPrefs.getString(KEY_USER_ID, null);
    }

    public String getUserName() {
        return mPrefs.getString(KEY_USER_NAME, null);
    }

    /** The URL of the account's picture; empty for the local accounts of this stand-in. */
    public String getUserIcon() {
        return mPrefs.getString(KEY_USER_ICON, null);
    }

    void putUser(String userId, String userName, String userIcon) {
        mPrefs.edit().putString(KEY_USER_ID, userId).putString(KEY_USER_NAME, userName)
                .putString(KEY_USER_ICON, userIcon).commit();
    }

    void removeAccount() {
        mPrefs.edit().clear().commit();
    }
}
