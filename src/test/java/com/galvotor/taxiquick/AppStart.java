package com.galvotor.taxiquick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.galvotor.taxiquick.Services.ResponseService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * Starts the app as the Android host would (README: the start command): the application, the
 * service it starts, SplashActivity, then each activity that the app starts in turn. Prints each
 * screen reached and writes a PNG of it under target/screens. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTest {

    /** A screen is pictured this long after it opens, once its entrance animations are over. */
    private static final long PICTURE_AFTER_MS = 3600;

    @Test
    public void start() throws Exception {
        Intent service = shadowOf(app()).getNextStartedService();
        System.out.println("service started: " + service.getComponent().getClassName());
        Robolectric.buildService(ResponseService.class, service).create().startCommand(0, 1);

        Intent started = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        for (int number = 1; started != null; number++) {
            started = open(number, started);
        }
    }

    /** Opens the screen as the system would and pictures it; answers the intent it starts next, or null. */
    private static Intent open(int number, Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        Activity screen = controller.get();
        boolean[] pictured = {false};
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            picture(number, screen);
            pictured[0] = true;
        }, PICTURE_AFTER_MS);
        controller.setup();
        waitUntil("the picture of " + type.getSimpleName(), () -> pictured[0]);

        long end = System.currentTimeMillis() + 30_000;
        Intent next = shadowOf(screen).getNextStartedActivity();
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            next = shadowOf(screen).getNextStartedActivity();
        }
        if (next == null || next.getComponent() == null) {
            System.out.println("no further screen: " + (next == null ? "waiting for the user" : next));
            return null;
        }
        return next;
    }

    private static void picture(int number, Activity screen) {
        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + number + "-" + screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        System.out.println("screen " + number + ": " + screen.getClass().getName() + " -> " + file);
    }
}
