/*
 * Drives MainActivity's side-menu header and its Settings screens through Robolectric, against the
 * server the AccountTestCase base provides, and asserts what the user sees and what reaches the
 * server or the band. Each test builds its own MainActivity with main, which clears the active
 * network first. Settings buttons are reached through settings, which clicks the Settings tab and
 * then the button, settling after each click. The tests share the server, the account manager and
 * AppConfig with the base class, so a test that points the app at another server puts the base
 * server's URL back in a finally block.
 */
package com.zalvazo.smartwristband.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvazo.smartwristband.mobile.MainActivity;
import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.UserLoginActivity;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.stubs.Wristband;

import cn.sharesdk.tencent.qzone.QZone;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The side menu's header and the account parts of Settings. */
public class SettingsTest extends AccountTestCase {

    /**
     * Builds MainActivity and runs it through setup with the given intent. A null intent means a
     * launch with no login extras. The network is cleared before setup because, as
     * BackgroundJobsTest notes, a start with no network schedules no upgrade timer.
     */
    private static MainActivity main(Intent intent) {
        // offline: no upgrade timer to outlive the test
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Settings, then one of its buttons. */
    private static void settings(MainActivity main, int button) throws InterruptedException {
        // The tab is clicked and settled before the button, so the button clicked is the one the
        // Settings screen shows.
        click(main, R.id.rb_setting);
        settle();
        click(main, button);
        settle();
    }

    @Test
    public void headerLogsInAndRefreshes() throws Exception {
        // The user id from account is needed to upload a portrait for this user and, later, to
        // check what the server serves under that id.
        int uid = account("carol", "carol@example.com");
        // A plain 48x32 PNG, so the header's avatar can later be recognised by its size alone.
        File icon = File.createTempFile("avatar", ".png");
        ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "png", icon);
        manager().setUserId(uid);
        manager().updatePortrait(icon, null);
        // The upload completes asynchronously, so the check is retried until the server serves the
        // icon at /Wrist/HeadIcon/<uid>.png.
        eventually(() -> new URL(server.url() + "/Wrist/HeadIcon/" + uid + ".png").openStream().close());
        // User id 0 puts the manager back to logged out, so MainActivity opens with the login
        // button in the header.
        manager().setUserId(0);

        MainActivity main = main(null);
        assertEquals(main.getString(R.string.login), text(main, R.id.tv_login));
        assertTrue(main.findViewById(R.id.tv_login).isEnabled());
        click(main, R.id.tv_login);
        // Clicking the header starts login for a result with StartMode 2. The request is then
        // cleared so later checks of started activities do not see it.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, request.intent.getIntExtra("StartMode", 0));
        shadowOf(main).clearNextStartedActivities();

        // The login screen is built from the intent the header sent, so it runs in that start
        // mode. The test expects logIn to return null and the screen to finish.
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, request.intent).setup().get();
        assertNull(logIn(login, "carol", "secret1"));
        assertTrue(login.isFinishing());
        // The menu state is read before the result arrives, so the test can show that receiving
        // the result toggles it.
        boolean menuShowing = main.getSlidingMenu().isMenuShowing();
        // Result code 0 with no data. The header refresh that the next lines check follows from
        // this result alone.
        shadowOf(main).receiveResult(request.intent, 0, null);
        eventually(() -> {
            // The avatar loads later, so its size is polled. 48x32 shows it is the portrait
            // uploaded above rather than a default image.
            Bitmap avatar = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.nav_touxiang)).getDrawable()).getBitmap();
            assertEquals("48x32", avatar.getWidth() + "x" + avatar.getHeight());
        });
        assertEquals("carol", text(main, R.id.tv_login));
        // Once logged in, the header shows the user's name and can no longer be clicked.
        assertFalse(main.findViewById(R.id.tv_login).isEnabled());
        assertNotEquals(menuShowing, main.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void logsOut() throws Exception {
        account("dave", "dave@example.com");
        // MainActivity starts with the intent logIn returns, so it opens already logged in.
        MainActivity main = main(logIn("dave@example.com"));
        // showUser is called on a QZone platform first, so the later isValid check shows that
        // logging out clears that platform's state.
        new QZone(main).showUser(null);
        settle();
        assertEquals("dave@example.com", text(main, R.id.tv_login));

        // Exit-login must toast, invalidate QZone, end the manager's login, drop user.id from
        // AppConfig and bring the clickable login header back.
        settings(main, R.id.setting_exit_login);
        assertEquals(main.getString(R.string.login_exit_succ), ShadowToast.getTextOfLatestToast());
        assertFalse(new QZone(main).isValid());
        assertFalse(manager().isLogining());
        assertNull(AppConfig.getInstance(main).getConfig("user.id"));
        assertEquals(main.getString(R.string.login), text(main, R.id.tv_login));
        assertTrue(main.findViewById(R.id.tv_login).isEnabled());
    }

    @Test
    public void showsAndSendsUserData() throws Exception {
        int uid = account("erin", "erin@example.com");
        Intent intent = logIn("erin@example.com");
        // The band is attached and its address is stored before MainActivity starts, so the
        // profile send has a bound band to write to.
        Wristband band = Wristband.attach(RuntimeEnvironment.getApplication());
        AppConfig.getInstance(RuntimeEnvironment.getApplication()).setConfig("remote.ble.address", Wristband.ADDRESS);
        MainActivity main = main(intent);
        // The screen shows the account's stored profile: 1990/5/20, 160 cm, 50 kg, female, and the
        // login name.
        settings(main, R.id.btn_user_data);
        assertEquals("1990/5/20", text(main, R.id.tv_birthday_time));
        assertEquals("160cm", text(main, R.id.tv_height_result));
        assertEquals("50kg", text(main, R.id.tv_weight_result));
        assertTrue(((RadioButton) main.findViewById(R.id.radio_woman)).isChecked());
        assertEquals("erin@example.com", text(main, R.id.user_data_name));

        // "send": the band write (the wristband's part), then AddUserInfo and the config
        click(main, R.id.radio_man);
        // Menu item 3 is this screen's send action, the same id BleJobsTest calls
        // MENU_PROFILE_SEND.
        shadowOf(main).clickMenuItem(3);
        eventually(() -> {
            // The band is settled inside the retried block so its replies keep coming while the
            // test waits for the server's copy of the profile.
            Wristband.settle();
            String sent = server.profile(uid);
            // Sex 1 follows from the radio_man click above. The nickname sent is the login name.
            assertTrue(sent, sent.contains("\"Sex\":1") && sent.contains("\"NickName\":\"erin@example.com\""));
        });
        // The first value written to the band is the sex, 1, which matches the user.sex config.
        assertEquals(1, band.getProfile()[0]);
        assertEquals("1", AppConfig.getInstance(main).getConfig("user.sex"));
    }

    @Test
    public void sendsFeedback() throws Exception {
        MainActivity main = main(null);
        settings(main, R.id.btn_feedback);
        // With no message the send stops at one toast, with a message but no contact at another. A
        // request goes out only when both fields are filled.
        shadowOf(main).clickMenuItem(3);
        assertEquals(main.getString(R.string.feedback_commit_noinfo), ShadowToast.getTextOfLatestToast());
        ((TextView) main.findViewById(R.id.feedback_edit)).setText("The band is great");
        shadowOf(main).clickMenuItem(3);
        assertEquals(main.getString(R.string.feedback_commit_nophone), ShadowToast.getTextOfLatestToast());
        ((TextView) main.findViewById(R.id.feedback_edit_contact)).setText("5550100");
        // The server's list may already hold entries from other tests, so the count before the
        // send locates this test's entry and counts the later ones.
        int before = server.feedbacks().size();
        shadowOf(main).clickMenuItem(3);
        eventually(() -> assertEquals(main.getString(R.string.feedback_ok), ShadowToast.getTextOfLatestToast()));
        // UId is 0 because this test never logs in.
        assertEquals("{UId=0, ContactWay=5550100, Message=The band is great}", server.feedbacks().get(before).toString());

        // no server
        System.setProperty("smartwristband.server", "http://127.0.0.1:1");
        // Port 1 on the loopback address has no listener, so the send fails and the error toast
        // shows. The finally block restores the URL even if the wait times out.
        try {
            shadowOf(main).clickMenuItem(3);
            eventually(() -> assertEquals(main.getString(R.string.feedback_err), ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("smartwristband.server", server.url());
        }
        // The failed send added nothing to the server's list.
        assertEquals(before + 1, server.feedbacks().size());

        // Issue 21: the user leaves before the reply comes (the server holds it); its toast still shows.
        synchronized (server) {
            shadowOf(main).clickMenuItem(3);
            click(main, R.id.image_back);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        eventually(() -> assertEquals(main.getString(R.string.feedback_ok), ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 2, server.feedbacks().size());
    }
}
