/*
 * Runs the login screen's paths end to end against the base class's server. They cover form checks
 * and a password login, an automatic forward when a login is remembered, and a platform sign-in
 * that first registers and fills a profile. They also cover a failed platform sign-in and the
 * "experience" entry from both the register and the login screens. Each path reads the screen's
 * outcome from its next started activity and isFinishing, and reads the account state from
 * AppServerManager and AppConfig.
 */
package com.zalvazo.smartwristband.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.zalvazo.smartwristband.mobile.MainActivity;
import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.UserLoginActivity;
import com.zalvazo.smartwristband.mobile.UserRegisterActivity;
import com.zalvazo.smartwristband.mobile.UserRegisterInformationActivity;
import com.zalvazo.smartwristband.mobile.common.AppConfig;

import cn.sharesdk.sina.weibo.SinaWeibo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The login screen: with an account, through a platform, and "experience". */
public class LoginTest extends AccountTestCase {

    @Test
    public void logsInWithAccount() throws Exception {
        int uid = account("alice", "alice@example.com");
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        EditText passwd = login.findViewById(R.id.login_passwd_et);

        // logIn returns null here because an empty field is refused with a toast and no activity
        // starts.
        assertNull(logIn(login, "", "secret1"));
        assertEquals(login.getString(R.string.login_no_account), ShadowToast.getTextOfLatestToast());
        assertNull(logIn(login, "alice@example.com", ""));
        assertEquals(login.getString(R.string.login_no_passwd), ShadowToast.getTextOfLatestToast());

        // A wrong password keeps the screen open and clears the password field.
        assertNull(logIn(login, "alice@example.com", "wrong12"));
        assertEquals("", passwd.getText().toString());
        assertFalse(login.isFinishing());

        Intent next = logIn(login, "alice@example.com", "secret1");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertTrue(manager().isLogining());
        assertEquals(uid, manager().getUserId());
        AppConfig config = AppConfig.getInstance(login);
        // user.name holds what was typed in the account field, here the email.
        assertEquals("alice@example.com", config.getConfig("user.name"));
        // the profile from GetUserInfo
        assertEquals("2", config.getConfig("user.sex"));
        // These are the values account() submitted (sex 2, 160 cm, 50 kg, born 1990/5/20), read
        // back as strings.
        assertEquals("160", config.getConfig("user.height"));
        assertEquals("50", config.getConfig("user.weight"));
        assertEquals("1990/5/20", config.getConfig("user.born.date"));
    }

    /** Issue 11: started again as the launcher, a remembered login goes straight on; from the side menu it stays. */
    @Test
    public void rememberedLoginGoesOnFromTheLauncher() throws Exception {
        int uid = account("carol", "carol@example.com");
        logIn("carol@example.com");
        // Calls the base class's after-test method mid-test to drop every singleton; onCreate then
        // rebuilds the application on the same storage.
        dropSingletons(); // the app ends
        RuntimeEnvironment.getApplication().onCreate(); // and starts again

        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        // With the login remembered, setup alone makes the screen start MainActivity, with
        // CLEAR_TOP as its only flag, and finish itself.
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
        assertTrue(login.isFinishing());
        assertEquals(uid, manager().getUserId());

        // With StartMode 2 in the intent, the same remembered login starts nothing and the screen
        // stays open.
        login = Robolectric.buildActivity(UserLoginActivity.class, new Intent().putExtra("StartMode", 2)).setup().get();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void logsInThroughPlatform() throws Exception {
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        click(login, R.id.login_sina_weibo);
        // The platform sign-in answers on a worker thread, so the started activity is polled for.
        eventually(() -> assertNotNull(shadowOf(login).peekNextStartedActivity()));
        // unknown (10000): Regist, then the profile screen
        Intent profile = shadowOf(login).getNextStartedActivity();
        assertEquals(UserRegisterInformationActivity.class.getName(), profile.getComponent().getClassName());
        // The profile screen receives the new account's id as Uid and the platform's user name as
        // NickName.
        int uid = profile.getIntExtra("Uid", -1);
        String name = new SinaWeibo(login).getDb().getUserName();
        assertEquals(name, profile.getStringExtra("NickName"));

        UserRegisterInformationActivity info = Robolectric.buildActivity(UserRegisterInformationActivity.class, profile)
                .setup().get();
        // The profile screen finishes only after its submit completes, and the server's stored
        // profile then contains the platform name.
        shadowOf(info).clickMenuItem(21);
        eventually(() -> assertTrue(info.isFinishing()));
        assertTrue(server.profile(uid).contains(name));

        // Hands the profile screen's cancel back to the login screen, which goes on to log in,
        // opens MainActivity and saves the platform name as user.name.
        shadowOf(login).receiveResult(profile, Activity.RESULT_CANCELED, null);
        eventually(() -> assertNotNull(shadowOf(login).peekNextStartedActivity()));
        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(name, AppConfig.getInstance(login).getConfig("user.name"));
        assertEquals(uid, manager().getUserId());
    }

    /** Issue 21: a platform sign-in whose login fails leaves no loading dialog when the screen comes back. */
    @Test
    public void failedPlatformLoginShowsNoLoadingOnReturn() throws Exception {
        ActivityController<UserLoginActivity> controller = Robolectric.buildActivity(UserLoginActivity.class).setup();
        // Points the server setting away from the shared server so the platform login fails; the
        // finally restores it even if the wait times out.
        System.setProperty("smartwristband.server", "http://127.0.0.1:1");
        try {
            click(controller.get(), R.id.login_sina_weibo);
            eventually(AccountTestCase::loadingHidden);
        } finally {
            System.setProperty("smartwristband.server", server.url());
        }
        // After a pause and a resume, the check runs once with no waiting: the loading dialog must
        // already be gone, and the screen must not have finished.
        controller.pause().resume();
        loadingHidden();
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void triesWithoutAccount() throws Exception {
        // from the register screen
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        click(login, R.id.login_register);
        Intent register = shadowOf(login).getNextStartedActivity();
        UserRegisterActivity reg = Robolectric.buildActivity(UserRegisterActivity.class, register).setup().get();
        // The register screen's "experience" starts MainActivity itself and finishes; its result
        // is then fed to the login screen, which finishes as well.
        click(reg, R.id.login_experience);
        assertEquals(MainActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reg.isFinishing());
        shadowOf(login).receiveResult(register, shadowOf(reg).getResultCode(), shadowOf(reg).getResultIntent());
        assertTrue(login.isFinishing());
        // "Experience" leaves user id 88888 with no login, and a height of 170 in the settings.
        assertEquals(88888, manager().getUserId());
        assertFalse(manager().isLogining());
        assertEquals("170", AppConfig.getInstance(login).getConfig("user.height"));

        // from the login screen
        AppConfig.getInstance(login).removeConfig("user.born.date");
        // The born date is removed first, to show that a second "experience", this time from the
        // login screen, writes 1988/12/10 back.
        login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        click(login, R.id.login_experience);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("1988/12/10", AppConfig.getInstance(login).getConfig("user.born.date"));
    }
}
