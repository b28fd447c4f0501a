/*
 * Stand-in for ShareSDK's Platform (cn.sharesdk.framework), written from the app's calls only. A
 * sign-in and share service without network: showUser signs in a local user of this device (id
 * "<platform>_<ANDROID_ID>") and reports it; share hands the text to Android's own share chooser
 * (Intent.ACTION_SEND) and reports completion. Reports go to the listener on the main thread.
 */
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

public abstract class Platform {

    /** Action code of a sign-in that fetches the user's data. */
    public static final int ACTION_USER_INFOR = 8;
    /** Action code of a share. */
    public static final int ACTION_SHARE = 9;

    private static final String TAG = "Platform";

    private final Context mContext;
    private final String mName;
    private final PlatformDb mDb;
    private PlatformActionListener mListener;
    private boolean mSSODisable;

    protected Platform(Context context, String name) {
        mContext = context;
        mName = name;
        mDb = new PlatformDb(context, name);
    }

    /** What a share carries: its text and, where the platform shows them, a title and a site. */
    public static class ShareParams {
        public String text;
        public String title;
        public String titleUrl;
        public String site;
        public String siteUrl;
        /** Kind of a WeChat share (1 is text). */
        public int shareType;

        public void setTitle(String title) {
            this.title = title;
        }

        public void setTitleUrl(String titleUrl) {
            this.titleUrl = titleUrl;
        }

        public void setSite(String site) {
            this.site = site;
        }

        public void setSiteUrl(String siteUrl) {
            this.siteUrl = siteUrl;
        }
    }

    public PlatformDb getDb() {
        return mDb;
    }

    /** True while an account of this platform is signed in. */
    public boolean isValid() {
        return !TextUtils.isEmpty(mDb.getUserId());
    }

    /** Signs the account out. */
    public void removeAccount() {
        mDb.removeAccount();
    }

    /** true: sign in through the web page rather than the platform's own app (kept only). */
    public void SSOSetting(boolean disable) {
        mSSODisable = disable;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        mListener = listener;
    }

    /**
     * Signs in (when no account is) and reports the user's data with ACTION_USER_INFOR. The
     * account is the local user of this device: its id is the platform name and the device's
     * ANDROID_ID, its name the platform name and the first six characters of that id, no icon.
     */
    public void showUser(String account) {
        if (!isValid()) {
            String deviceId = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = "local";
            }
            mDb.putUser(mName + "_" + deviceId,
                    mName + "_" + deviceId.substring(0, Math.min(6, deviceId.length())), "");
            Log.i(TAG, mName + " signed in " + mDb.getUserId()
                    + (mSSODisable ? " (web)" : " (SSO)"));
        }
        HashMap<String, Object> res = new HashMap<String, Object>();
        res.put("id", mDb.getUserId());
        res.put("name", mDb.getUserName());
        res.put("icon", mDb.getUserIcon());
        reportComplete(ACTION_USER_INFOR, res);
    }

    /** Opens Android's share chooser with the text and reports ACTION_SHARE. */
    public void share(ShareParams params) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, params.text);
        if (params.title != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, params.title);
        }
        Intent chooser = Intent.createChooser(send, mName);
        if (!(mContext instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            mContext.startActivity(chooser);
            reportComplete(ACTION_SHARE, new HashMap<String, Object>());
        } catch (final ActivityNotFoundException e) {
            final PlatformActionListener listener = mListener;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(Platform.this, ACTION_SHARE, e);
                    }
                });
            }
        }
    }

    private void reportComplete(final int action, final HashMap<String, Object> res) {
        final PlatformActionListener listener = mListener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(Platform.this, action, res);
                }
            });
        }
    }
}
