package com.galvotor.taxiquick;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galvotor.taxiquick.Server.NetworkClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * Base of the tests: the app runs under Robolectric against the server stand-in (stubs/server),
 * which the README's test command starts; stubs/hosts points the app's host names at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static {
        // The host presents itself as Android's VM while Retrofit picks its platform, so that its
        // callbacks reach the main looper as on a device; OkHttp keeps the JVM's platform.
        okhttp3.internal.platform.Platform.get();
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        new Retrofit.Builder();
        System.setProperty("java.vm.name", vm);
    }

    protected static final String SERVER = "https://app-server.example:2665/";

    /**
     * Lets the app's calls still under way answer before the test ends: an answer landing after it
     * would touch this test's views while the next test sets up.
     */
    @After
    public void answerCallsUnderWay() {
        Dispatcher calls = ((OkHttpClient) NetworkClient.getRetrofit().callFactory()).dispatcher();
        waitUntil("the app's calls answered", () -> calls.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) until the condition holds, for at most 20 s of real time. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Taps the middle of the view as a finger would: the touch goes to its window at that place,
     * so a view lying over it there takes it instead. A view scrolled out of sight is scrolled in first.
     */
    protected static void tap(View view) {
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** The text of the latest toast that ActionClass.CustomToast showed, or null. */
    protected static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : text(toast.getView(), R.id.Tv_title_toast);
    }

    /** Waits for the activity to start the next one, and starts it as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent[] started = new Intent[1];
        waitUntil(type.getSimpleName() + " to be started", () -> {
            started[0] = shadowOf(from).getNextStartedActivity();
            return started[0] != null;
        });
        assertTrue("started " + started[0], started[0].getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    private static int mobiles;

    /** A mobile number that no other test (or earlier run against the same server) has used. */
    protected static String newMobile() {
        return String.format("091%08d", (System.currentTimeMillis() * 10 + mobiles++) % 100_000_000L);
    }

    /**
     * Signs a new user up at the server stand-in (register, the SMS code, activation) and stores
     * the token and profile as ActiveCodeFragment does; answers the token.
     */
    protected static String signIn() throws Exception {
        String mobile = newMobile();
        String idUser = post("user/register", "name", "مریم احمدی", "mobile", mobile, "password", "secret123").getString("id_user");
        String code = get("sms/last?mobile=" + mobile).getString("code");
        JSONObject user = post("user/activeCode", "active_code", code, "id_user", idUser);
        new com.galvotor.taxiquick.Action.InfoAction(app()).SetInfo(user.getString("token"), user.getString("name"),
                user.getString("mobile"), user.getString("birth_date"), user.getString("profile_image"), 1);
        return user.getString("token");
    }

    /** A POST with form fields to the server stand-in (its driver side and account set-up); answers its JSON. */
    protected static JSONObject post(String path, String... fields) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            if (body.length() > 0) body.append('&');
            body.append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(read(connection));
    }

    protected static JSONObject get(String path) throws Exception {
        return new JSONObject(read((HttpURLConnection) new URL(SERVER + path).openConnection()));
    }

    private static String read(HttpURLConnection connection) throws IOException {
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try (InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
