/*
 * Robolectric tests that drive MainActivity as the app runs it and check what the user sees: which
 * fragment fills main_content_frame, the action bar's mode and titles, the sliding menu, dialogs
 * and toasts. Every test first sets mActivity, through start() or a kept ActivityController, and
 * the helpers then read that field. Each helper that acts on the screen ends with idle(), so the
 * work the action posts has run before the test asserts. Some tests also set state before the
 * screen exists, such as a stored band address or a push broadcast, and then follow its effect
 * through the app object, the stored config or the tips icon.
 */
package com.zalvazo.smartwristband.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.weibo.TencentWeibo;

import com.actionbarsherlock.app.ActionBar;
import com.android.internal.view.menu.ActionMenuItemView;
import com.zalvazo.smartwristband.AppTestCase;
import com.zalvazo.smartwristband.mobile.AppApplication;
import com.zalvazo.smartwristband.mobile.InstructionsFragment;
import com.zalvazo.smartwristband.mobile.MainActivity;
import com.zalvazo.smartwristband.mobile.MyApplicationFragment;
import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.RecommendFragment;
import com.zalvazo.smartwristband.mobile.SettingsFragment;
import com.zalvazo.smartwristband.mobile.SleepReviewFrament;
import com.zalvazo.smartwristband.mobile.SportGoalFragment;
import com.zalvazo.smartwristband.mobile.SportReviewFrament;
import com.zalvazo.smartwristband.mobile.SportTrendFragment;
import com.zalvazo.smartwristband.mobile.TipsFragment;
import com.zalvazo.smartwristband.mobile.UserDataFragment;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.view.ChartViewTrend;
import com.zalvazo.smartwristband.stubs.Wristband;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The main screen (issue 7): side menu, back key, pushed screens and their way back, My
 * application, recommend and push tips, each through MainActivity as the app runs it. BLE stays
 * off (no Wristband attached), so no test reaches the System.exit of MainActivity.onDestroy.
 */
public class MainScreenTest extends AppTestCase {
    /**
     * The tests click the tips action and find its item view by this id, so it has to match the id
     * the activity's menu gives that item.
     */
    private static final int MENU_IDEA = 3;

    /**
     * The activity under test. It is assigned by start(), or by the controller in the re-creation
     * test, and each helper dereferences it without a null check.
     */
    private MainActivity mActivity;

    /**
     * setup() runs create, start, resume and visible. The idle that follows lets work posted
     * during setup finish before any test looks at the fragments.
     */
    private void start() {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /**
     * Advances the paused main looper's clock by one second and runs every task due within that
     * time, so a postDelayed of up to 1000 ms has already fired when this returns.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Returns whatever fragment the frame holds now, or null if it holds none. Tests compare this
     * result by class or by instance.
     */
    private Fragment content() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    /**
     * Fragment transactions committed in a click listener run asynchronously, so without the idle
     * content() would still return the previous screen.
     */
    private void click(int id) {
        mActivity.findViewById(id).performClick();
        idle();
    }

    /**
     * Expects the id to resolve to a TextView on the current screen. A missing id gives a
     * NullPointerException and a view of another kind gives a ClassCastException.
     */
    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first pre-order search that returns the first TextView whose text exactly equals the
     * given string. The search can start from any view, and it returns null when nothing matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        // The instanceof test inside the loop condition ends the loop at once for a leaf view, so
        // only ViewGroups are descended into.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Counts the ChartViewTrend instances in the subtree, the root included. For example, a layout
     * holding two charts inside nested frames gives 2.
     */
    private static int charts(View view) {
        int count = view instanceof ChartViewTrend ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += charts(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    /**
     * Returns the ActionBarSherlock action bar, which every navigation-mode and display-option
     * check reads.
     */
    private ActionBar bar() {
        return mActivity.getSupportActionBar();
    }

    /** A back-key press as the window delivers it: down (tracked), then up to MainActivity.onKeyUp. */
    private void back() {
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs anything the key handling posted, such as a dialog or a fragment pop, before the
        // caller asserts.
        idle();
    }

    /** The resource of the tips icon the action bar shows (its item view has the item's id). */
    private int tipsIcon() {
        ActionMenuItemView item = (ActionMenuItemView) mActivity.findViewById(MENU_IDEA);
        // getCreatedFromResId gives the drawable resource the icon was loaded from, so the tests
        // compare it directly with R.drawable ids.
        return shadowOf(item.getItemData().getIcon()).getCreatedFromResId();
    }

    private void openTips() {
        click(MENU_IDEA);
    }

    /**
     * The review screen is recognised by its list navigation, the Sport/Sleep drop-down, with no
     * custom view shown. The other screens tested here show standard navigation instead.
     */
    private void assertReviewBar() {
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar().getNavigationMode());
        assertFalse((bar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_CUSTOM) != 0);
    }

    @Test
    public void sideMenuShowsEachScreenWithItsTitleAndDropDownSwitchesReview() throws Exception {
        // The app opens on the sport review.
        start();
        assertTrue(content() instanceof SportReviewFrament);
        assertReviewBar();
        // The drop-down's text is light on the dark action bar.
        TextView navTitle = findText(mActivity.findViewById(Resources.getSystem()
                .getIdentifier("action_bar_container", "id", "android")), "Sport");
        // Color.luminance runs from 0 for black to 1 for white, so a value above 0.5 means a light
        // text colour.
        assertTrue(Color.luminance(navTitle.getCurrentTextColor()) > 0.5f);

        // Each row holds a menu button id, the fragment class that button should show, and the
        // title string expected in action_bar_title.
        Object[][] items = {{R.id.rb_target, SportGoalFragment.class, R.string.target},
                {R.id.rb_tendency, SportTrendFragment.class, R.string.sport_trend_title},
                {R.id.rb_myapply, MyApplicationFragment.class, R.string.myapply},
                {R.id.rb_setting, SettingsFragment.class, R.string.setting}};
        for (Object[] item : items) {
            // The previous pass asserts that the menu is closed, so the menu is toggled open again
            // before each click.
            mActivity.toggle();
            click((Integer) item[0]);
            // The trend's sleep charts come from a worker thread; leaving before they are in fails.
            for (int i = 0; i < 30 && item[1] == SportTrendFragment.class && charts(content().getView()) < 4; i++) {
                settle();
            }
            assertSame(item[1], content().getClass());
            assertEquals(mActivity.getString((Integer) item[2]), text(R.id.action_bar_title));
            assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar().getNavigationMode());
            assertFalse(mActivity.getSlidingMenu().isMenuShowing());
        }

        click(R.id.rb_main);
        assertTrue(content() instanceof SportReviewFrament);
        assertReviewBar();
        // Drop-down position 1 is the sleep review and position 0 is the sport review.
        bar().setSelectedNavigationItem(1);
        idle();
        assertTrue(content() instanceof SleepReviewFrament);
        bar().setSelectedNavigationItem(0);
        idle();
        assertTrue(content() instanceof SportReviewFrament);
    }

    @Test
    public void backKeyClosesPanelThenOpensMenuThenAsksToLeave() throws Exception {
        start();
        // The bottom panel starts open, and it is the first thing the back key acts on.
        assertTrue(mActivity.getBottomPanel().isOpen());

        back();
        assertFalse(mActivity.getBottomPanel().isOpen());
        assertFalse(mActivity.getSlidingMenu().isMenuShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        back();
        assertTrue(mActivity.getSlidingMenu().isMenuShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        back();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.app_exit_confirm), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // cancel: stays
        idle();
        assertFalse(mActivity.isFinishing());

        back();
        // The negative button confirms leaving, which is the opposite of the usual button roles,
        // and the activity finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void pushedScreenShowsArrowAndTitleAndReturnRestoresTheBar() throws Exception {
        start();
        SportReviewFrament review = (SportReviewFrament) content();
        openTips();
        assertTrue(content() instanceof TipsFragment);
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar().getNavigationMode());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.image_back).getVisibility());
        assertEquals(mActivity.getString(R.string.sport_recommand), text(R.id.text_title));
        assertFalse(mActivity.getSlidingMenu().isMenuShowing());

        // The back key pops the pushed screen: the review and its Sport/Sleep drop-down come back.
        back();
        // assertSame shows that popping restores the same review instance instead of building a
        // new one.
        assertSame(review, content());
        assertReviewBar();
        assertFalse(mActivity.getSlidingMenu().isMenuShowing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A title screen reached afterwards has its title view (setActionBarTitlePadding).
        mActivity.toggle();
        click(R.id.rb_setting);
        click(R.id.btn_user_data);
        assertTrue(content() instanceof UserDataFragment);
        assertEquals(mActivity.getString(R.string.user_title), text(R.id.text_title));

        // The arrow pops it: Settings is back under its centred title, the menu works again.
        click(R.id.image_back);
        assertTrue(content() instanceof SettingsFragment);
        assertEquals(mActivity.getString(R.string.setting), text(R.id.action_bar_title));
        // After the arrow, the back key acts as it does on a top-level screen and opens the menu.
        back();
        assertTrue(mActivity.getSlidingMenu().isMenuShowing());
    }

    /** Issue 21: turned on a pushed screen, the re-created main screen starts at the review as on a top-level one. */
    @Test
    public void turnedOnAPushedScreenItStartsAtTheReview() throws Exception {
        // The controller is kept so that recreate() can destroy the activity and build a new one
        // from its saved state. get() then returns the new instance.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = controller.get();
        idle();
        openTips();
        assertTrue(content() instanceof TipsFragment);
        mActivity = controller.recreate().get();
        idle();
        assertTrue(content() instanceof SportReviewFrament);
        assertReviewBar();
        // An empty back stack means the tips screen pushed before re-creation was not restored
        // over the review.
        assertTrue(mActivity.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void myApplicationOpensInstructionsAndUnbindsAfterAsking() throws Exception {
        // Storing the band address before start makes the main screen come up with a bound band,
        // which sync_note then confirms.
        AppConfig.getInstance(org.robolectric.RuntimeEnvironment.getApplication())
                .setConfig("remote.ble.address", Wristband.ADDRESS);
        start();
        assertEquals(mActivity.getString(R.string.sync_note), text(R.id.sync_process_text));
        mActivity.toggle();
        click(R.id.rb_myapply);

        click(R.id.btn_instructions);
        assertTrue(content() instanceof InstructionsFragment);
        assertEquals(mActivity.getString(R.string.instructions_title), text(R.id.text_title));
        assertTrue(shadowOf(content().getView()).innerText().contains(mActivity.getString(R.string.instructions_text)));
        click(R.id.image_back);
        assertTrue(content() instanceof MyApplicationFragment);
        assertEquals(mActivity.getString(R.string.myapply), text(R.id.action_bar_title));

        // Unbind asks first: cancel keeps the band.
        click(R.id.btn_unconnect);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.app_ble_disconnect), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Cancelling leaves the stored address as it was.
        assertEquals(Wristband.ADDRESS, AppConfig.getInstance(mActivity).getConfig("remote.ble.address"));

        click(R.id.btn_unconnect);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Confirming clears the address to null, shows the toast, and turns the sync text into the
        // no-devices note.
        assertNull(AppConfig.getInstance(mActivity).getConfig("remote.ble.address"));
        assertEquals(mActivity.getString(R.string.unconnect_succ), ShadowToast.getTextOfLatestToast());
        assertEquals(mActivity.getString(R.string.sync_no_devices), text(R.id.sync_process_text));
    }

    @Test
    public void recommendSharesTypedTextAndShowsEachResult() throws Exception {
        start();
        mActivity.toggle();
        click(R.id.rb_setting);
        click(R.id.btn_recommend);
        RecommendFragment recommend = (RecommendFragment) content();
        assertEquals(mActivity.getString(R.string.recommend), text(R.id.text_title));

        ((EditText) mActivity.findViewById(R.id.recommend_et)).setText("Try this band");
        click(R.id.recommend_sina_weibo);
        // The share goes out as a chooser, and the actual ACTION_SEND intent with the typed text
        // is wrapped in its EXTRA_INTENT.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Try this band", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(mActivity.getString(R.string.recommend_success), ShadowToast.getTextOfLatestToast());

        // No app can take the share: the error toast.
        shadowOf(mActivity.getApplication()).checkActivities(true);
        click(R.id.recommend_tencent_weibo);
        assertEquals(mActivity.getString(R.string.auth_error), ShadowToast.getTextOfLatestToast());

        // A cancelled share (reported by the platform) shows auth_cancel; other actions show nothing.
        Platform platform = ShareSDK.getPlatform(mActivity, TencentWeibo.NAME);
        // The reset clears earlier toasts, so the null check below sees only what onCancel shows.
        ShadowToast.reset();
        recommend.onCancel(platform, Platform.ACTION_USER_INFOR);
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        recommend.onCancel(platform, Platform.ACTION_SHARE);
        idle();
        assertEquals(mActivity.getString(R.string.auth_cancel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pushMessageMarksTipsNewUntilTipsAreOpened() throws Exception {
        start();
        AppApplication app = (AppApplication) mActivity.getApplication();
        // With no push received yet, the plain selector icon is shown.
        assertEquals(R.drawable.selector_menu_idea, tipsIcon());

        // A sleep message raises only the sleep flag: the sport icon stays; text without keys does nothing.
        push("{\"SleepTips\":true}");
        assertTrue(app.isPushSleepTipsNew());
        assertFalse(app.isPushSportTipsNew());
        assertEquals(R.drawable.selector_menu_idea, tipsIcon());
        // Clearing the sleep flag lets the next check prove that a message without either key
        // raises neither flag.
        app.setPushSleepTipsNew(false);
        push("{\"Other\":true}");
        assertFalse(app.isPushSleepTipsNew() || app.isPushSportTipsNew());

        push("{\"SportTips\":true}");
        assertTrue(app.isPushSportTipsNew());
        assertEquals(R.drawable.ic_idea_new, tipsIcon());

        openTips();
        assertTrue(content() instanceof TipsFragment);
        // Opening the tips screen clears the sport flag.
        assertFalse(app.isPushSportTipsNew());
        back();
        assertTrue(content() instanceof SportReviewFrament);
        // Once back on the review, the icon has returned to the plain selector.
        assertEquals(R.drawable.selector_menu_idea, tipsIcon());
    }

    /** A custom message as the push service delivers it to the app. */
    private void push(String extras) {
        // The intent targets the app's own package, and the JSON keys in EXTRA_EXTRA decide which
        // tips flag is raised. The idle lets the receiver run before the test checks the flags.
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        intent.setPackage(mActivity.getPackageName());
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, "tips");
        intent.putExtra(JPushInterface.EXTRA_EXTRA, extras);
        mActivity.getApplicationContext().sendBroadcast(intent);
        idle();
    }
}
