/*
 * Checks that the app runs under TaxiQuickApplication and that a freshly set up SplashActivity
 * inflates its progress view and root layout, while the retry row starts hidden (GONE) before any
 * start-up call has failed.
 */
package com.galvotor.taxiquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.galvotor.taxiquick.Server.TaxiQuickApplication;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashActivityTest extends AppTest {

    @Test
    public void applicationAndSplashStart() {
        assertEquals(TaxiQuickApplication.class, app().getClass());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(splash.findViewById(R.id.progress_splash));
        assertEquals(View.GONE, splash.findViewById(R.id.linear_refresh).getVisibility());
        assertNotNull(splash.findViewById(R.id.splash_root));
    }
}
