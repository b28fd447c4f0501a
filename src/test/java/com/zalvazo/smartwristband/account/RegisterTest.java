/*
 * Walks the register form through each validation toast, a successful registration and a taken
 * nickname. It then fills the first profile screen through its date and wheel dialogs and checks
 * what reaches the server and AppConfig. fill types the three fields and taps register, and when
 * given a toast id it asserts that toast and that nothing started. pick sets a three-digit value,
 * one wheel per digit.
 */
package com.zalvazo.smartwristband.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.UserRegisterActivity;
import com.zalvazo.smartwristband.mobile.UserRegisterInformationActivity;
import com.zalvazo.smartwristband.mobile.common.AppConfig;
import com.zalvazo.smartwristband.mobile.common.TimeUtils;
import com.zalvazo.smartwristband.mobile.view.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The register screen and the first profile screen it opens. */
public class RegisterTest extends AccountTestCase {

    /**
     * A toast of 0 marks a valid form that goes to the server, so nothing is asserted here and the
     * caller waits for the answer itself.
     */
    private static void fill(UserRegisterActivity reg, String email, String passwd, String nick, int toast) {
        ((EditText) reg.findViewById(R.id.register_email_et)).setText(email);
        ((EditText) reg.findViewById(R.id.register_passwd_et)).setText(passwd);
        ((EditText) reg.findViewById(R.id.register_nickname)).setText(nick);
        click(reg, R.id.register_button);
        if (toast != 0) {
            assertEquals(reg.getString(toast), ShadowToast.getTextOfLatestToast());
            // getNextStartedActivity also consumes the record, so a failed try leaves no intent
            // behind for the next check.
            assertNull(shadowOf(reg).getNextStartedActivity());
        }
    }

    @Test
    public void registersThenSendsProfile() throws Exception {
        UserRegisterActivity reg = Robolectric.buildActivity(UserRegisterActivity.class).setup().get();
        // The cases follow the screen's order of checks: empty then malformed email, empty then
        // 5-character password, empty then 1-character nickname.
        fill(reg, "", "secret2", "bob", R.string.register_email_null);
        fill(reg, "bob@example", "secret2", "bob", R.string.register_email_err);
        fill(reg, "bob@example.com", "", "bob", R.string.register_passwd_null);
        fill(reg, "bob@example.com", "12345", "bob", R.string.register_passwd_err);
        fill(reg, "bob@example.com", "secret2", "", R.string.register_nickname_null);
        fill(reg, "bob@example.com", "secret2", "b", R.string.register_nickname_err);
        fill(reg, "bob@example.com", "secret2", "bob", 0);
        eventually(() -> assertNotNull(shadowOf(reg).peekNextStartedActivity()));
        Intent profile = shadowOf(reg).getNextStartedActivity();
        assertEquals(UserRegisterInformationActivity.class.getName(), profile.getComponent().getClassName());
        int uid = profile.getIntExtra("Uid", -1);
        // The registration yields a positive UId, which the profile screen receives as Uid.
        assertTrue(uid > 0);
        // a taken name
        fill(reg, "bob2@example.com", "secret2", "bob", 0);
        // A new email with the nickname "bob" again is refused; the toast can be checked only
        // after the loading dialog closes.
        eventually(AccountTestCase::loadingHidden);
        assertEquals(reg.getString(R.string.register_fail), ShadowToast.getTextOfLatestToast());

        UserRegisterInformationActivity info = Robolectric.buildActivity(UserRegisterInformationActivity.class, profile)
                .setup().get();
        click(info, R.id.linear_birthday);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 2 and day 14 show as 1992/3/14.
        date.updateDate(1992, 2, 14);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1992/3/14", text(info, R.id.tv_birthday_time));
        // Digits 1, 8 and 2 on the hundreds, tens and units wheels give 182 cm; 0, 7 and 5 below
        // give 75 kg.
        pick(info, R.id.linear_height_result, 1, 8, 2);
        assertEquals("182cm", text(info, R.id.tv_height_result));
        pick(info, R.id.linear_weight_result, 0, 7, 5);
        assertEquals("75kg", text(info, R.id.tv_weight_result));
        click(info, R.id.radio_man);

        shadowOf(info).clickMenuItem(21);
        eventually(() -> assertTrue(info.isFinishing()));
        String sent = server.profile(uid);
        // The server receives height and weight as floats and sex 1 for the man button, and Age is
        // the current year minus 1992, the birth year alone.
        for (String field : new String[] {"\"UId\":\"" + uid + "\"", "\"Sex\":1", "\"Height\":182.0", "\"Weight\":75.0",
                "\"NickName\":\"bob\"", "\"BornDate\":\"1992/3/14\"", "\"Age\":" + (TimeUtils.getCurrentYear() - 1992)}) {
            assertTrue(sent + " lacks " + field, sent.contains(field));
        }
        AppConfig config = AppConfig.getInstance(info);
        assertEquals("1992/3/14", config.getConfig("user.born.date"));
        // AppConfig keeps the same values as whole-number strings.
        assertEquals("182", config.getConfig("user.height"));
        assertEquals("75", config.getConfig("user.weight"));
        assertEquals("1", config.getConfig("user.sex"));

        // Returning the profile screen's cancel to the register screen brings up the success
        // toast.
        shadowOf(reg).receiveResult(profile, Activity.RESULT_CANCELED, null);
        assertEquals(reg.getString(R.string.register_succ), ShadowToast.getTextOfLatestToast());
    }

    /** Opens a row's three-wheel dialog, turns the wheels to the digits and confirms. */
    private static void pick(Activity activity, int row, int hundreds, int tens, int units) {
        click(activity, row);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((WheelView) dialog.findViewById(R.id.wheel)).setCurrentItem(hundreds);
        ((WheelView) dialog.findViewById(R.id.wheel1)).setCurrentItem(tens);
        ((WheelView) dialog.findViewById(R.id.wheel2)).setCurrentItem(units);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling after the button click lets the dialog's handler write the row's text before the
        // caller reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
