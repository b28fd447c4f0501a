/*
 * Stand-in for ShareSDK's OnekeyShare share dialog (cn.sharesdk.onekeyshare), written from the
 * app's calls only. The setters keep what the app fills in; show hands the text (with the title as
 * subject) to Android's own share chooser (Intent.ACTION_SEND), where the user picks the app to
 * share with.
 */
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class OnekeyShare {

    private int mNotificationIcon;
    private String mNotificationTitle;
    private String mTitle;
    private String mTitleUrl;
    private String mText;
    private String mUrl;
    private String mSite;
    private String mSiteUrl;
    private String mVenueName;
    private String mVenueDescription;
    private boolean mSilent;
    private String mPlatform;

    /** Icon and text of the notification shown while a share is sent. */
    public void setNotification(int icon, String title) {
        mNotificationIcon = icon;
        mNotificationTitle = title;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitleUrl(String titleUrl) {
        mTitleUrl = titleUrl;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setSite(String site) {
        mSite = site;
    }

    public void setSiteUrl(String siteUrl) {
        mSiteUrl = siteUrl;
    }

    public void setVenueName(String venueName) {
        mVenueName = venueName;
    }

    public void setVenueDescription(String venueDescription) {
        mVenueDescription = venueDescription;
    }

    /** true: share without an edit page. */
    public void setSilent(boolean silent) {
        mSilent = silent;
    }

    /** The platform NAME to share to directly. */
    public void setPlatform(String platform) {
        mPlatform = platform;
    }

    /** Opens Android's share chooser with the text. */
    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, mText);
        if (mTitle != null) {
            send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        }
        Intent chooser = Intent.createChooser(send, mNotificationTitle);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }
}
