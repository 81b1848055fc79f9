/*
 * Drives PanelActivity's register and login forms against the test server, filling the fields and
 * the five-digit code as a user would. Each test then checks which fragment is resumed in the
 * fragment container, the toasts, field errors and dialogs, and the profile InfoAction stored. The
 * helpers open, shown, submit and type wrap the view lookups, and waitUntil from AppTest runs the
 * looper until each network answer lands. Every account uses a fresh mobile from newMobile, so
 * tests never collide on the server's accounts.
 */
package com.galvotor.taxiquick;

import static com.galvotor.taxiquick.StartUpRoutingTest.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Action.InfoAction;
import com.galvotor.taxiquick.Auth.Fragment.ActiveCodeFragment;
import com.galvotor.taxiquick.Auth.Fragment.LoginFragment;
import com.galvotor.taxiquick.Auth.Fragment.RegisterFragment;
import com.galvotor.taxiquick.Auth.PanelActivity;
import com.galvotor.taxiquick.Main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2-4: register, log in and the SMS code, from the auth screens against the server stand-in. */
public class AuthScreensTest extends AppTest {

    @Test
    public void registerThenTheSmsCodeOpensTheMainScreenWithTheProfileStored() throws Exception {
        // The controller is kept rather than only its activity, so the screen can be recreated
        // below.
        ActivityController<PanelActivity> screen = Robolectric.buildActivity(PanelActivity.class).setup();
        String mobile = newMobile();
        // Four values fill first name, family name, mobile and password, in that order.
        submit(open(screen.get(), R.id.card_register, RegisterFragment.class), R.id.card_register,
                "علی", "رضایی", mobile, "secret123");
        shown(screen.get(), ActiveCodeFragment.class);
        // Turning the phone recreates the screen: the code screen stays, with its mobile and user id.
        PanelActivity panel = screen.recreate().get();
        View code = shown(panel, ActiveCodeFragment.class).requireView();
        assertTrue(text(code, R.id.phone_info).contains(ActionClass.SetNumberFa(mobile)));

        // The code is read from the server's record of the last SMS sent to this mobile; next then
        // waits for MainActivity to be started.
        type(code, get("sms/last?mobile=" + mobile).getString("code"));
        next(panel, MainActivity.class);
        InfoAction info = new InfoAction(app());
        assertFalse(info.GetInfo("token").isEmpty());
        // The stored name is the first and family name joined by one space.
        assertEquals("علی رضایی", info.GetInfo("name"));
        assertEquals(mobile, info.GetInfo("mobile"));
        // The password reached the server as the password too.
        assertEquals("ok", post("user/login", "mobile", mobile, "password", "secret123").getString("auth"));
    }

    @Test
    public void registerRefusesShortNamesBadMobilesShortPasswordsAndTakenMobiles() throws Exception {
        // signIn registers and activates an account, so its mobile is already taken for the last
        // case.
        signIn();
        String taken = new InfoAction(app()).GetInfo("mobile");
        PanelActivity panel = Robolectric.buildActivity(PanelActivity.class).setup().get();
        View form = open(panel, R.id.card_register, RegisterFragment.class);

        // The first four refusals are checked before any server call: a two-letter first name, a
        // two-letter family name, a ten-digit mobile starting 08, and a five-character password.
        // The mobile and password errors land on the field, not in a toast.
        submit(form, R.id.card_register, "عل", "رضایی", newMobile(), "secret123");
        assertEquals("لطفا نام خود را به درستی وارد کنید", toast());
        submit(form, R.id.card_register, "علی", "رض", newMobile(), "secret123");
        assertEquals("لطفا نام خانوادگی خود را به درستی وارد کنید", toast());
        submit(form, R.id.card_register, "علی", "رضایی", "0812345678", "secret123");
        assertEquals("شماره تلفن همراه صحیح نمیباشد", ((EditText) form.findViewById(R.id.edit_phone)).getError().toString());
        submit(form, R.id.card_register, "علی", "رضایی", newMobile(), "12345");
        assertEquals("رمز عبور صحیح نمیباشد", ((EditText) form.findViewById(R.id.edit_password)).getError().toString());

        submit(form, R.id.card_register, "علی", "رضایی", taken, "secret123");
        // Only the taken mobile reaches the server; the wait ends once the card's text view is
        // visible again, and then the toast and the still-shown register form are checked.
        waitUntil("the server's answer", () -> form.findViewById(R.id.tv_card_text).getVisibility() == View.VISIBLE);
        assertEquals("این شماره موبایل قبلا ثبت شده است. از بخش ورود وارد شوید", toast());
        assertTrue(shown(panel, RegisterFragment.class).isVisible());
    }

    @Test
    public void loginOpensTheCodeScreenWhereAWrongCodeShowsItsDialogAndClearsTheFields() throws Exception {
        signIn();
        String mobile = new InfoAction(app()).GetInfo("mobile");
        PanelActivity panel = Robolectric.buildActivity(PanelActivity.class).setup().get();
        submit(open(panel, R.id.card_login, LoginFragment.class), R.id.card_login, mobile, "secret123");
        View code = shown(panel, ActiveCodeFragment.class).requireView();

        String sent = get("sms/last?mobile=" + mobile).getString("code");
        // A wrong code is made by choosing a first digit that differs from the sent one: a sent
        // code 14523 gets 22222, any code not starting with 1 gets 11111.
        type(code, sent.startsWith("1") ? "22222" : "11111");
        dialog("کد فعال سازی");
        // After the dialog, all five code fields must be empty again, and no activity may be
        // started.
        for (int id : new int[]{R.id.Et_1, R.id.Et_2, R.id.Et_3, R.id.Et_4, R.id.Et_5}) {
            assertEquals("", text(code, id));
        }
        assertNull(shadowOf(panel).getNextStartedActivity());
    }

    @Test
    public void loginWithAWrongPasswordAnUnknownMobileOrAnInactiveAccountOpensItsSupportDialog() throws Exception {
        signIn();
        String active = new InfoAction(app()).GetInfo("mobile");
        String inactive = newMobile();
        // The second account is registered straight at the server but never activated.
        post("user/register", "name", "سارا کاظمی", "mobile", inactive, "password", "secret123");
        PanelActivity panel = Robolectric.buildActivity(PanelActivity.class).setup().get();
        View form = open(panel, R.id.card_login, LoginFragment.class);

        // Each row holds a mobile, a password and text found in the dialog expected for that case:
        // wrong password, unknown mobile, inactive account.
        String[][] cases = {{active, "wrong-password", "رمز عبور"}, {newMobile(), "secret123", "کاربر"},
                {inactive, "secret123", "خطا در ورود به حساب"}};
        for (String[] c : cases) {
            submit(form, R.id.card_login, c[0], c[1]);
            // Each dialog is answered through its linear_call view before the next case runs, and
            // the login form must still be shown at the end.
            dialog(c[2]).findViewById(R.id.linear_call).performClick();
        }
        assertTrue(shown(panel, LoginFragment.class).isVisible());
    }

    /** Clicks the auth screen's card and answers the fragment it opens. */
    private static <T extends Fragment> View open(PanelActivity panel, int card, Class<T> type) {
        panel.findViewById(card).performClick();
        return shown(panel, type).requireView();
    }

    private static <T extends Fragment> T shown(PanelActivity panel, Class<T> type) {
        waitUntil(type.getSimpleName(), () -> {
            Fragment shown = panel.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            // Requiring the fragment to be resumed, not just added, makes sure requireView has a
            // view ready for the caller.
            return type.isInstance(shown) && shown.isResumed();
        });
        return type.cast(panel.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer));
    }

    /** Fills the form's text fields in their order on the screen and clicks its button. */
    private static void submit(View form, int button, String... values) {
        // The form is told apart by the number of values: four means the register form, any other
        // count means the login form's mobile and password.
        int[] fields = values.length == 4
                ? new int[]{R.id.edit_name, R.id.edit_nameFamily, R.id.edit_phone, R.id.edit_password}
                : new int[]{R.id.edit_phone, R.id.edit_password};
        for (int i = 0; i < fields.length; i++) {
            EditText field = form.findViewById(fields[i]);
            // Clearing an old error first makes a later getError show only what this submission
            // set.
            field.setError(null);
            field.setText(values[i]);
        }
        form.findViewById(button).performClick();
    }

    /** Types the code digit by digit into the five fields, as the keyboard does. */
    private static void type(View codeScreen, String code) {
        int[] fields = {R.id.Et_1, R.id.Et_2, R.id.Et_3, R.id.Et_4, R.id.Et_5};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) codeScreen.findViewById(fields[i])).append(code.substring(i, i + 1));
        }
    }
}
