package com.galvotor.taxiquick;

import static org.junit.Assert.assertNotNull;

import com.galvotor.taxiquick.Auth.PanelActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 1: the splash screen's routing against the server stand-in. */
public class StartUpRoutingTest extends AppTest {

    @Test
    public void noTokenOpensTheAuthScreens() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        PanelActivity panel = next(splash, PanelActivity.class);
        assertNotNull(panel.findViewById(R.id.fragmentContainer));
    }
}
