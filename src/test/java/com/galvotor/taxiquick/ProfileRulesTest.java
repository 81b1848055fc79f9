/*
 * Checks the rules behind the profile screen: local and server-side validation of a new mobile,
 * the comparison that marks a birth date as future, and agreement between the app's today and the
 * server's Persian date. Mobile errors are read from the TextInputLayout's error, local ones right
 * after the save click and server ones by polling. The birth-date rule is tested directly through
 * reflection, and then once through the real picker with today's date.
 */
package com.galvotor.taxiquick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galvotor.taxiquick.ProfileTest.openProfile;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Action.InfoAction;
import com.galvotor.taxiquick.Main.MainActivity;
import com.galvotor.taxiquick.Main.Panel.ProfileFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;

/** The rules the profile rests on: the mobile checks, the future birth date, today's Persian date. */
public class ProfileRulesTest extends AppTest {

    @Test
    public void mobileRules() throws Exception {
        signIn();
        // Read before any edit, so the end of the test can show that a failed verification left it
        // unchanged.
        String stored = new InfoAction(app()).GetInfo("mobile");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openProfile(main);
        TextInputLayout field = main.findViewById(R.id.til_profile_mobile);

        // These errors are set synchronously by the save click, so saveMobile's immediate read is
        // enough; both malformed numbers are rejected with the same message.
        assertEquals("شماره موبایل را وارد کنید", saveMobile(main, ""));
        assertEquals("شماره موبایل معتبر نیست", saveMobile(main, "9123456789"));
        assertEquals("شماره موبایل معتبر نیست", saveMobile(main, "08123456789"));
        // No code dialog means nothing was sent to the server for the invalid input.
        assertNull(ShadowDialog.getLatestDialog());

        String taken = newMobile();
        post("user/register", "name", "کاربر دیگر", "mobile", taken, "password", "secret123");
        // The duplicate is found only by the server, so the immediate result is ignored and the
        // error is polled for.
        saveMobile(main, taken);
        waitUntil("the server's answer", () -> field.getError() != null);
        assertEquals("این شماره موبایل قبلاً ثبت شده است", field.getError().toString());

        // A wrong code keeps the dialog open and the stored mobile.
        String mobile = newMobile();
        saveMobile(main, mobile);
        waitUntil("the code dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The real code comes from the server's last SMS, and the next line swaps only its first
        // digit between 1 and 2, for example "1234" to "2234", so it keeps its length but is
        // always wrong.
        String code = get("sms/last?mobile=" + mobile).getString("code");
        ((TextView) dialog.findViewById(R.id.et_verify_code)).setText((code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        // The toast uses a custom layout, so its text is read from Tv_title_toast.
        waitUntil("the wrong-code toast", () -> ShadowToast.getLatestToast() != null && "کد تایید اشتباه است".contentEquals(
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.Tv_title_toast)).getText()));
        assertTrue(dialog.isShowing());
        assertEquals(stored, new InfoAction(app()).GetInfo("mobile"));
    }

    @Test
    public void birthDateRules() throws Exception {
        // isFutureDate is private, hence the reflective lookup with its year, month, day and int[]
        // today parameters.
        Method isFuture = ProfileFragment.class.getDeclaredMethod("isFutureDate", int.class, int.class, int.class, int[].class);
        isFuture.setAccessible(true);
        int[] today = {1402, 5, 10};
        // The fragment is never attached; the check runs on the detached instance.
        ProfileFragment fragment = new ProfileFragment();
        // With today at 1402/5/10, a later day, month or year counts as future.
        assertEquals(true, isFuture.invoke(fragment, 1402, 5, 11, today));
        assertEquals(true, isFuture.invoke(fragment, 1402, 6, 1, today));
        assertEquals(true, isFuture.invoke(fragment, 1403, 1, 1, today));
        assertEquals(false, isFuture.invoke(fragment, 1402, 5, 10, today));
        // The 31st of month 4 is not future despite its larger day number, so years and months are
        // compared before days.
        assertEquals(false, isFuture.invoke(fragment, 1402, 4, 31, today));
        assertEquals(false, isFuture.invoke(fragment, 1401, 12, 30, today));

        // ActionClass.DayDate is today's date as the server's Persian calendar has it.
        String token = signIn();
        JSONObject data = new JSONObject().put("type_service", "ekhtiar").put("lat_origin", 35.7).put("lng_origin", 51.4)
                .put("total_price", "900000");
        String id = post("user/set_service", "token", token, "data", data.toString()).getString("id_service_app");
        // Cancelling the new service right away yields a service whose date_service holds the
        // server's year/month/day split on "/".
        String[] serverToday = post("driver/status", "service_id", id, "status", "cancelled")
                .getJSONObject("service").getString("date_service").split("/");
        int[] dayDate = ActionClass.DayDate();
        assertArrayEquals(new int[]{Integer.parseInt(serverToday[0]), Integer.parseInt(serverToday[1]),
                Integer.parseInt(serverToday[2])}, dayDate);

        // Today itself is not in the future: the picker takes it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openProfile(main);
        main.findViewById(R.id.et_profile_birth_date).performClick();
        ProfileTest.pickDate(dayDate[0], dayDate[1], dayDate[2]);
        // The picked date is written unpadded as year/month/day.
        assertEquals(dayDate[0] + "/" + dayDate[1] + "/" + dayDate[2], text(main, R.id.et_profile_birth_date));
    }

    /** Types the mobile and presses save; answers the mobile field's error. */
    private static String saveMobile(MainActivity main, String mobile) {
        ((TextView) main.findViewById(R.id.et_profile_mobile)).setText(mobile);
        main.findViewById(R.id.card_save_profile).performClick();
        CharSequence error = ((TextInputLayout) main.findViewById(R.id.til_profile_mobile)).getError();
        return error == null ? null : error.toString();
    }
}
