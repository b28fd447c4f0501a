package com.zalvazo.smartwristband.mobile.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.regex.Pattern;

/**
 * App-wide helpers: storage folders, network state and the register screen's format checks.
 */
public class AppUtils {

    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final int PASSWD_MIN_LENGTH = 6;
    private static final int PASSWD_MAX_LENGTH = 16;
    private static final int NICKNAME_MIN_LENGTH = 2;
    private static final int NICKNAME_MAX_LENGTH = 16;

    private AppUtils() {
    }

    /**
     * Path of the folder dirName in the app's files dir (the caller creates it).
     */
    public static String getAppConfigFilePath(Context context, String dirName) {
        return context.getFilesDir().getPath() + File.separator + dirName;
    }

    /**
     * The folder subDir in the external cache dir, or in the internal cache dir when there is no
     * external one; created when missing.
     */
    public static File getExternalCacheDir(Context context, String subDir) {
        File base = context.getExternalCacheDir();
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, subDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * The type of the connected network (ConnectivityManager.TYPE_WIFI is 1), or -1 with none.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    /**
     * An address like name@host.domain.
     */
    public static boolean checkEmail(String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * 6 to 16 characters.
     */
    public static boolean checkPasswd(String passwd) {
        return passwd != null && passwd.length() >= PASSWD_MIN_LENGTH
                && passwd.length() <= PASSWD_MAX_LENGTH;
    }

    /**
     * 2 to 16 characters.
     */
    public static boolean checkNickName(String nickName) {
        return nickName != null && nickName.length() >= NICKNAME_MIN_LENGTH
                && nickName.length() <= NICKNAME_MAX_LENGTH;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }
}
