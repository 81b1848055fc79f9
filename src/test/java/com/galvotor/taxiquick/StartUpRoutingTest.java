/*
 * Drives SplashActivity through each start-up route against a local server and checks which screen
 * it starts next: the sign-in panel, the main screen, or the waiting or tracking screen, or else a
 * dialog that keeps it in place. Each test prepares its state before building the splash: a
 * signed-in token, a posted service, an unreachable proxy, no network, or a token the server
 * rejects. Network failures come from pointing the JVM's HTTPS proxy elsewhere through proxy(),
 * and each test that sets it resets it to 0 in a finally block. dialog() and waitUntil poll so
 * that asynchronous server answers settle before the asserts.
 */
package com.galvotor.taxiquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.galvotor.taxiquick.Action.InfoAction;
import com.galvotor.taxiquick.Auth.PanelActivity;
import com.galvotor.taxiquick.Main.MainActivity;
import com.galvotor.taxiquick.Main.TrackingActivity;
import com.galvotor.taxiquick.Main.WaitingForDriverActivity;
import com.galvotor.taxiquick.Server.NetworkClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import okhttp3.OkHttpClient;

/** Job 1: the splash screen's routing against the server stand-in. */
public class StartUpRoutingTest extends AppTest {

    @Before
    public void animationsFollowTheClock() {
        // The splash's glow breathes until the splash leaves: with frames advancing the clock by
        // themselves, a splash that stays (retry, dialogs) would keep the looper busy for ever.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * With nothing stored, the splash is expected to start the panel; finding its fragment
     * container shows that the panel's layout was inflated.
     */
    @Test
    public void noTokenOpensTheAuthScreens() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        PanelActivity panel = next(splash, PanelActivity.class);
        assertNotNull(panel.findViewById(R.id.fragmentContainer));
    }

    @Test
    public void tokenWithoutServiceOpensTheMainScreen() throws Exception {
        signIn();
        next(splash(), MainActivity.class);
    }

    /**
     * The first splash sees the posted service still waiting and opens the waiting screen. After
     * driver/accept, a second, fresh splash must route to tracking instead and pass the driver as
     * a JSON string in driver_info.
     */
    @Test
    public void tokenWithActiveServiceOpensTheWaitingScreenThenTrackingOnceADriverAccepts() throws Exception {
        String token = signIn();
        JSONObject data = new JSONObject().put("type_service", "in-city").put("total_price", 450000)
                .put("lat_origin", 35.70).put("lng_origin", 51.40).put("address_origin", "میدان آزادی")
                .put("lat_des", 35.76).put("lng_des", 51.41).put("address_des", "میدان تجریش");
        // The server's id_service_app is the value later compared with the service_id extra of
        // both screens.
        String id = post("user/set_service", "token", token, "data", data.toString()).getString("id_service_app");

        Intent waiting = next(splash(), WaitingForDriverActivity.class).getIntent();
        assertEquals(id, waiting.getStringExtra("service_id"));
        assertEquals("میدان تجریش", waiting.getStringExtra("des_address"));

        post("driver/accept", "service_id", id, "driver_name", "حسن کریمی");
        Intent tracking = next(splash(), TrackingActivity.class).getIntent();
        assertEquals(id, tracking.getStringExtra("service_id"));
        assertEquals("حسن کریمی", new JSONObject(tracking.getStringExtra("driver_info")).getString("name"));
    }

    @Test
    public void updateLinkShowsTheUpdateDialogWhoseLeftButtonGoesOn() throws Exception {
        // The stand-in offers its update link only when started with TQ_LATEST_VERSION: a second
        // one is started so, and the app's calls are routed to it through the JVM's HTTPS proxy.
        int port = freePort();
        // Output is written to a log file under target, so the child process never blocks on a
        // full pipe.
        ProcessBuilder builder = new ProcessBuilder("node", "server.js").directory(new File("stubs/server"))
                .redirectErrorStream(true).redirectOutput(new File("target/stand-in-with-update.log"));
        // Fresh ports keep this second server off the ports used by the server the other tests
        // talk to; the HTTP port is both the health-check target and the proxy.
        builder.environment().put("TQ_HTTP_PORT", String.valueOf(port));
        builder.environment().put("TQ_HTTPS_PORT", String.valueOf(freePort()));
        builder.environment().put("TQ_LATEST_VERSION", "99.0");
        Process updating = builder.start();
        try {
            // answers() swallows connection errors, so this keeps polling until the process is
            // listening.
            waitUntil("the stand-in with an update", () -> answers(port));
            proxy(port);
            SplashActivity splash = splash();
            Dialog dialog = dialog("بروزرسانی برنامه");
            // The left button of the update dialog carries on, and with no token stored that leads
            // to the panel.
            dialog.findViewById(R.id.linear_left).performClick();
            next(splash, PanelActivity.class);
        } finally {
            // Cleared before the process is destroyed, so that later tests reach the usual server
            // again.
            proxy(0);
            updating.destroy();
        }
    }

    @Test
    public void retryAfterAFailedCallStartsAgain() throws Exception {
        proxy(freePort()); // nothing listens there: the version check fails
        SplashActivity splash;
        View retry;
        try {
            splash = splash();
            retry = splash.findViewById(R.id.linear_refresh);
            // The retry row appears only after the failed call has returned, so the test waits for
            // it rather than checking once.
            waitUntil("the retry button", () -> retry.getVisibility() == View.VISIBLE);
        } finally {
            // The proxy is lifted before the click, so the second attempt reaches the server and,
            // with no token, ends on the panel.
            proxy(0);
        }
        retry.performClick();
        // Clicking retry hides the row at once, before the new attempt has an answer.
        assertEquals(View.GONE, retry.getVisibility());
        next(splash, PanelActivity.class);
    }

    @Test
    public void offlineShowsTheInternetDialog() {
        // A null active network makes the splash see the device as offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashActivity splash = splash();
        dialog("عدم اتصال به اینترنت");
        assertEquals(View.VISIBLE, splash.findViewById(R.id.linear_refresh).getVisibility());
        // No started activity shows that the splash stays where it is, behind its dialog.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void rejectedTokenShowsTheAuthDialogWhoseRightButtonLeavesTheAccount() {
        InfoAction info = new InfoAction(app());
        // A token the server never issued, stored locally together with a mobile number, is what
        // the server refuses.
        info.SetInfo("token-the-server-never-gave", "مریم احمدی", "09120000000", "", "", 1);
        SplashActivity splash = splash();
        // The right button of that dialog signs out, so the token and the mobile number both read
        // back as empty strings.
        dialog("اعتبار سنجی").findViewById(R.id.linear_right).performClick();
        assertEquals("", info.GetInfo("token"));
        assertEquals("", info.GetInfo("mobile"));
        next(splash, PanelActivity.class);
        assertTrue(splash.isFinishing());
    }

    private static SplashActivity splash() {
        return Robolectric.buildActivity(SplashActivity.class).setup().get();
    }

    /** Waits for the dialog with this title. */
    static Dialog dialog(String title) {
        // Polls the latest dialog, because an earlier dialog may still be the latest for a while;
        // the title read from tv_title must match exactly.
        waitUntil("the dialog " + title, () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing()
                    && title.equals(((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Routes the app's HTTPS calls through a proxy on this port of this machine (0: straight on). */
    private static void proxy(int port) {
        // Port 0 means no proxy: both properties are removed rather than set to 0.
        if (port == 0) {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        } else {
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(port));
        }
        // Connections already open would be used again whatever the proxy.
        ((OkHttpClient) NetworkClient.getRetrofit().callFactory()).connectionPool().evictAll();
    }

    private static int freePort() throws Exception {
        // Binding to port 0 lets the system choose a free port; the socket closes when the try
        // ends, so the number can be handed to another process.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static boolean answers(int port) {
        try {
            // A 200 from /health counts as up; any exception, such as a refused connection, means
            // not yet.
            return ((HttpURLConnection) new URL("http://localhost:" + port + "/health").openConnection()).getResponseCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }
}
