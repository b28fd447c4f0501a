/*
 * Drives a cold start from the package's launcher intent, through the login screen's "experience"
 * button, into MainActivity, then checks where the main screen opens. Each screen is built from
 * the intent the previous one recorded as started, so the activities come up in the order the app
 * itself would start them.
 */
package com.zalvazo.smartwristband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.zalvazo.smartwristband.mobile.MainActivity;
import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.SportReviewFrament;
import com.zalvazo.smartwristband.mobile.UserLoginActivity;
import com.zalvazo.smartwristband.stubs.Wristband;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestCase {

    @Test
    public void launcherOpensLoginAndExperienceOpensTodaysSportPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Wristband.attach(app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent resolves to the login screen, not to MainActivity.
        assertEquals(UserLoginActivity.class.getName(), launch.getComponent().getClassName());

        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, launch).setup().get();
        login.findViewById(R.id.login_experience).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the main looper for about a second while worker threads fill the sport page, since
        // no single result is awaited.
        settle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_content_frame) instanceof SportReviewFrament);
        ViewPager pager = (ViewPager) main.findViewById(R.id.ViewPager);
        // The pager must sit on its last page: with a count of 7 the current item must be 6.
        assertEquals(pager.getAdapter().getCount() - 1, pager.getCurrentItem());
        assertTrue(main.getBottomPanel().isOpen());
    }
}
