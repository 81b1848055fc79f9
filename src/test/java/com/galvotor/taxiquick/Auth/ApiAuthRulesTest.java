/*
 * Checks ApiAuth's mobile and password rules against the real application context, reading the
 * custom toast each refusal shows through ShadowToast. A mobile passes with eleven digits starting
 * 09 or ten digits starting 9. A password needs six characters, and only an empty one is announced
 * with a toast.
 */
package com.galvotor.taxiquick.Auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;
import android.widget.Toast;

import com.galvotor.taxiquick.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The checks that the register and login screens make before they call the server. */
@RunWith(RobolectricTestRunner.class)
public class ApiAuthRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void mobileIsElevenDigitsFrom09OrTenFrom9() {
        assertTrue(ApiAuth.validateMobile(context, "09121234567"));
        assertTrue(ApiAuth.validateMobile(context, "9121234567"));
        // Accepted numbers show no toast at all.
        assertNull(ShadowToast.getLatestToast());

        String invalid = "شماره تلفن همراه وارد شده معتبر نمی باشد.";
        // A wrong prefix and a wrong length share one message.
        assertRefused("08121234567", invalid);
        assertRefused("8121234567", invalid);
        assertRefused("091212345678", invalid);
        // Persian digits get a message of their own, even though the same number in Latin digits
        // would pass.
        assertRefused("۰۹۱۲۱۲۳۴۵۶۷", "شماره تلفن همراه را به درستی وارد نمایید");
        // An empty mobile gets a third message, which asks for it.
        assertRefused("", "لطفا شماره تلفن همراه را وارد نمایید");
    }

    @Test
    public void passwordNeedsSixCharactersAndOnlyAnEmptyOneIsToldSo() {
        assertTrue(ApiAuth.ValidePassword(context, "abc123"));
        assertFalse(ApiAuth.ValidePassword(context, "abc12"));
        // The five-character password is refused silently, so still no toast exists at this point.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(ApiAuth.ValidePassword(context, ""));
        assertEquals("لطفا رمز عبور خود را وارد نمایید", toast());
    }

    /**
     * The mobile is passed as the assertion message, so a failure names the case that broke.
     */
    private void assertRefused(String mobile, String message) {
        assertFalse(mobile, ApiAuth.validateMobile(context, mobile));
        assertEquals(mobile, message, toast());
    }

    /**
     * Reads the title text of the custom toast layout; with no toast shown, getView is called on
     * null and the test fails there.
     */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return ((TextView) toast.getView().findViewById(R.id.Tv_title_toast)).getText().toString();
    }
}
