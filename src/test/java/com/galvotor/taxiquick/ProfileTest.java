/*
 * Drives the profile screen from the drawer header: edits the name, birth date and picture and
 * saves them, changes the mobile through the SMS code dialog, then reopens the profile to see that
 * the stored values come back. InfoAction holds the stored values, and the test polls it for the
 * uploaded picture path and the new mobile. The drawer header is checked against each change, so
 * profile saves must update it as well. openProfile and pickDate are package-visible because
 * ProfileRulesTest reuses them.
 */
package com.galvotor.taxiquick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Action.InfoAction;
import com.galvotor.taxiquick.Main.MainActivity;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Base64;

/** Job 16: the profile, opened from the drawer header of the main screen. */
public class ProfileTest extends AppTest {

    /** A 2x2 PNG. */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGOQ67EBIgYIBQAYvgOZtJwsvwAAAABJRU5ErkJggg==");

    @Test
    public void editsTheProfileAndTheDrawerHeaderFollows() throws Exception {
        signIn();
        InfoAction info = new InfoAction(app());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Kept for the whole test, so the header assertions later show that the same views are
        // updated in place.
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        openProfile(main);
        // The fields open prefilled from the stored name and mobile.
        assertEquals(info.GetInfo("name"), text(main, R.id.et_profile_name));
        assertEquals(info.GetInfo("mobile"), text(main, R.id.et_profile_mobile));

        // Name, a birth date from the picker and a picture from the image picker, then save.
        ((TextView) main.findViewById(R.id.et_profile_name)).setText("سارا رضایی");
        main.findViewById(R.id.et_profile_birth_date).performClick();
        pickDate(1370, 5, 3);
        assertEquals("1370/5/3", text(main, R.id.et_profile_birth_date));
        main.findViewById(R.id.card_select_profile_image).performClick();
        // The picker activity is only recorded by Robolectric, and its result is handed back on
        // the next line with the content Uri from photo().
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(photo()));
        tap(main.findViewById(R.id.card_save_profile));
        // The stored picture becomes a server path beginning with "uploads/" once the upload has
        // answered.
        waitUntil("the picture stored", () -> info.GetInfo("profile").startsWith("uploads/"));
        try (InputStream uploaded = new URL(SERVER + info.GetInfo("profile")).openStream()) {
            // Downloaded and compared byte for byte, so the server must hold exactly the picked
            // bytes.
            assertArrayEquals(PNG, uploaded.readAllBytes());
        }
        assertEquals("سارا رضایی", ((TextView) header.findViewById(R.id.nav_text_name)).getText().toString());
        waitUntil("the picture in the drawer header", () -> showsPicture(header.findViewById(R.id.img_profile_nav)));

        // A new mobile: the SMS code goes through the dialog, whose short or empty code is refused.
        String mobile = newMobile();
        ((TextView) main.findViewById(R.id.et_profile_mobile)).setText(mobile);
        main.findViewById(R.id.card_save_profile).performClick();
        // The dialog is recognised by its code field, since other dialogs such as the date picker
        // may be the latest one.
        waitUntil("the code dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.et_verify_code) != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextInputLayout code = dialog.findViewById(R.id.til_verify_code);
        // An empty code and a two-digit one are both refused locally, and the dialog stays up for
        // another try.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("کد تایید را وارد کنید", code.getError().toString());
        code.getEditText().setText("12");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("کد تایید باید ۴ رقمی باشد", code.getError().toString());
        // The real code from the server's last SMS for this number is accepted, and the dialog
        // then closes.
        code.getEditText().setText(get("sms/last?mobile=" + mobile).getString("code"));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil("the new mobile stored", () -> info.GetInfo("mobile").equals(mobile));
        assertFalse(dialog.isShowing());
        // The header shows the mobile with Persian digits.
        assertEquals(ActionClass.SetNumberFa(mobile), ((TextView) header.findViewById(R.id.nav_text_phone)).getText().toString());

        // Opened again, the profile shows what was stored.
        main.findViewById(R.id.img_close_profile).performClick();
        // Closing removes the profile's views, which is how the test knows it closed before
        // reopening.
        waitUntil("the profile closed", () -> main.findViewById(R.id.et_profile_name) == null);
        openProfile(main);
        assertEquals("سارا رضایی", text(main, R.id.et_profile_name));
        assertEquals(mobile, text(main, R.id.et_profile_mobile));
        assertEquals("1370/5/3", text(main, R.id.et_profile_birth_date));
        waitUntil("the stored picture", () -> showsPicture(main.findViewById(R.id.img_profile)));
    }

    /**
     * Opens the profile through the header card and returns once its name field exists.
     */
    static void openProfile(MainActivity main) {
        View header = ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        header.findViewById(R.id.nav_profile_card).performClick();
        waitUntil("the profile", () -> main.findViewById(R.id.et_profile_name) != null);
    }

    /** Turns the wheels of the open Persian date picker and presses its select button. */
    static void pickDate(int year, int month, int day) {
        // The latest dialog is taken to be the open date picker.
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((NumberPicker) find(sheet, "سال")).setValue(year);
        ((NumberPicker) find(sheet, "ماه")).setValue(month);
        ((NumberPicker) find(sheet, "روز")).setValue(day);
        // The wheels are found by their Persian year, month and day labels, and the select button
        // by its text.
        find(sheet, "انتخاب").performClick();
    }

    /** The view whose description or text is label. */
    private static View find(View view, String label) {
        // A null content description is compared as empty, and a match may come from either the
        // description or a TextView's text.
        if (label.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())
                || view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Searches depth-first, children in order, and returns the first match or null.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A content Uri of PNG, as the image picker answers. */
    private static Uri photo() {
        Uri uri = Uri.parse("content://media.picker.test/photos/avatar.png");
        // The supplier gives a fresh stream of the PNG bytes each time the app opens this Uri
        // through the content resolver.
        shadowOf(app().getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(PNG));
        return uri;
    }

    /** Glide has loaded the picture into the view (its placeholder and error icon don't count). */
    private static boolean showsPicture(ImageView view) {
        // getRequest reads the request Glide left on the view, and it is null when no load was
        // ever started for it.
        Request request = new DrawableImageViewTarget(view).getRequest();
        return request != null && request.isComplete();
    }
}
