package com.zalvazo.smartwristband.account;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.zalvazo.smartwristband.AppTestCase;
import com.zalvazo.smartwristband.mobile.AppApplication;
import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.UserLoginActivity;
import com.zalvazo.smartwristband.mobile.data.mode.UserInformation;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The account tests' shared steps: an account on the stand-in server, and the login screen's form. */
abstract class AccountTestCase extends AppTestCase {

    static AppServerManager manager() {
        return AppServerManager.getInstance((AppApplication) RuntimeEnvironment.getApplication());
    }

    /** Registers an account on the server with its profile (woman, 160 cm, 50 kg, born 1990/5/20); its UId. */
    static int account(String name, String email) throws Exception {
        int uid = server.register(name, "secret1", email);
        UserInformation profile = new UserInformation();
        profile.setUid(String.valueOf(uid));
        profile.setSex(2);
        profile.setHeight(160);
        profile.setWeight(50);
        profile.setBornDate("1990/5/20");
        manager().submitUserInformation(profile, null);
        eventually(() -> assertNotNull(server.profile(uid)));
        return uid;
    }

    /** Fills the login form and taps "log in"; the activity the screen starts, or null. */
    static Intent logIn(UserLoginActivity login, String account, String passwd) throws Exception {
        ((EditText) login.findViewById(R.id.login_email_et)).setText(account);
        ((EditText) login.findViewById(R.id.login_passwd_et)).setText(passwd);
        login.findViewById(R.id.login_button).performClick();
        eventually(AccountTestCase::loadingHidden);
        return shadowOf(login).getNextStartedActivity();
    }

    /** Logs in with the account from the launcher's login screen; the MainActivity intent it starts. */
    static Intent logIn(String account) throws Exception {
        return logIn(Robolectric.buildActivity(UserLoginActivity.class).setup().get(), account, "secret1");
    }

    /** The login and register screens' loading dialog is closed: the server's last answer is in. */
    static void loadingHidden() {
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
