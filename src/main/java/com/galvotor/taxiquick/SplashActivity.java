/*
 * Runs the launch screen: it plays a timed entrance animation while it checks, in turn, the app
 * version, the stored token and any active trip on the server, and then routes to the login panel,
 * the main screen, trip tracking or the waiting-for-driver screen. Each Retrofit callback ends in
 * one of three ways: showRetry, a dialog, or a call to requestNavigation. requestNavigation keeps
 * the chosen destination in pendingNavigation until SPLASH_MIN_DURATION_MS has passed since the
 * entrance began. Then animateSplashExit fades the views out and runs the destination. The
 * splashExitStarted flag is shared by the back handler, the glow loop and the navigation path.
 * Tapping the retry row clears that flag and starts the chain again from the version check.
 */
package com.galvotor.taxiquick;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.github.ybq.android.spinkit.SpinKitView;
import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Action.InfoAction;
import com.galvotor.taxiquick.Action.ShowAlert;
import com.galvotor.taxiquick.Auth.PanelActivity;
import com.galvotor.taxiquick.Main.MainActivity;
import com.galvotor.taxiquick.Main.TrackingActivity;
import com.galvotor.taxiquick.Main.WaitingForDriverActivity;
import com.galvotor.taxiquick.Server.ApiInterface;
import com.galvotor.taxiquick.Server.NetworkClient;
import com.galvotor.taxiquick.Server.ServerData;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SplashActivity extends AppCompatActivity {

    /**
     * Minimum time, measured from startSplashEntrance, before a destination may run. For example,
     * a destination chosen 1500 ms after the entrance began waits another 2700 ms.
     */
    private static final long SPLASH_MIN_DURATION_MS = 4200;

    private LinearLayout linear_refresh;
    private SpinKitView progress_splash;
    private ShowAlert showAlert;

    private View splashRoot;
    private View splashTopBrand;
    private View splashLogoGlow;
    private View splashLogoRingOuter;
    private View splashLogoRingInner;
    private View splashLogoCard;
    private View splashGoldDot;
    private View splashBrandText;
    private View splashEnglishText;
    private View splashGoldLine;
    private View splashTagline;
    private View splashStatusPill;
    private View splashStatusDot;
    private View splashLightStreak;
    private TextView tvSplashLoading;

    /**
     * Set only in animateSplashExit and cleared by the entrance and by the retry tap. While it is
     * true, requestNavigation, runPendingNavigation, the back handler and the glow loop all do
     * nothing.
     */
    private boolean splashExitStarted = false;
    /**
     * Never reset, so the entrance plays once per activity instance and a retry does not replay
     * it.
     */
    private boolean splashEntranceStarted = false;
    /**
     * Base time for requestNavigation. It uses uptimeMillis, so changes to the wall clock do not
     * shorten or stretch the splash.
     */
    private long splashStartedAt = 0;
    /**
     * Holds the latest destination. A second requestNavigation before the delay ends replaces it,
     * and runPendingNavigation clears it, so only one action runs however many delayed callbacks
     * were posted.
     */
    private Runnable pendingNavigation = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // showAlert is created before CheckVersion because its callbacks open dialogs.
        // startSplashEntrance runs before CheckVersion, so splashStartedAt is already set when any
        // callback reaches requestNavigation.
        Cast();
        bindSplashAnimationViews();
        showAlert = new ShowAlert(this);
        setupBackHandling();
        startSplashEntrance();
        CheckVersion();
    }

    private void Cast() {
        linear_refresh = findViewById(R.id.linear_refresh);
        progress_splash = findViewById(R.id.progress_splash);

        // Clears splashExitStarted so a new destination can be accepted. It also swaps the retry
        // row for the spinner, sets the loading text and reruns the whole chain from the version
        // check.
        linear_refresh.setOnClickListener(v -> {
            splashExitStarted = false;
            linear_refresh.setVisibility(View.GONE);
            progress_splash.setVisibility(View.VISIBLE);
            if (tvSplashLoading != null) {
                tvSplashLoading.setText("در حال تلاش برای اتصال...");
            }
            CheckVersion();
        });
    }

    /**
     * Resolved once per activity. The entrance and exit only test splashRoot for null, so the
     * layout must contain every one of these ids.
     */
    private void bindSplashAnimationViews() {
        splashRoot = findViewById(R.id.splash_root);
        splashTopBrand = findViewById(R.id.splash_top_brand);

        splashLogoGlow = findViewById(R.id.splash_logo_glow);
        splashLogoRingOuter = findViewById(R.id.splash_logo_ring_outer);
        splashLogoRingInner = findViewById(R.id.splash_logo_ring_inner);
        splashLogoCard = findViewById(R.id.splash_logo_card);
        splashGoldDot = findViewById(R.id.splash_gold_dot);

        splashBrandText = findViewById(R.id.tv_splash_brand);
        splashEnglishText = findViewById(R.id.tv_splash_english);
        splashGoldLine = findViewById(R.id.splash_gold_line);
        splashTagline = findViewById(R.id.tv_splash_tagline);

        splashStatusPill = findViewById(R.id.splash_status_pill);
        splashStatusDot = findViewById(R.id.splash_status_dot);
        splashLightStreak = findViewById(R.id.splash_light_streak);
        tvSplashLoading = findViewById(R.id.tv_splash_loading);
    }

    private void setupBackHandling() {
        // While the exit animation runs, back press is ignored. Otherwise it sends the task to the
        // background instead of finishing, so pending network callbacks still land on this
        // activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (splashExitStarted) {
                    return;
                }
                moveTaskToBack(true);
            }
        });
    }

    private void startSplashEntrance() {
        // A missing splash_root skips the whole entrance, and splashStartedAt stays 0. The minimum
        // delay then counts from boot uptime, which in practice lets navigation run at once.
        if (splashEntranceStarted || splashRoot == null) {
            return;
        }
        splashEntranceStarted = true;
        splashExitStarted = false;
        // Clearing pendingNavigation here means that no destination stored before the entrance can
        // run.
        splashStartedAt = SystemClock.uptimeMillis();
        pendingNavigation = null;

        // The root is restored to full opacity because animateSplashExit fades it to 0.
        splashRoot.setAlpha(1f);

        // Initial states.
        splashTopBrand.setAlpha(0f);
        splashLogoGlow.setAlpha(0f);
        splashLogoGlow.setScaleX(0.82f);
        splashLogoGlow.setScaleY(0.82f);
        splashLogoRingOuter.setAlpha(0f);
        splashLogoRingOuter.setRotation(-80f);
        splashLogoRingInner.setAlpha(0f);
        splashLogoRingInner.setRotation(80f);
        splashLogoCard.setAlpha(0f);
        splashLogoCard.setTranslationY(18f);
        splashLogoCard.setScaleX(0.84f);
        splashLogoCard.setScaleY(0.84f);
        splashGoldDot.setAlpha(0f);
        splashGoldDot.setScaleX(0f);
        splashGoldDot.setScaleY(0f);
        splashBrandText.setAlpha(0f);
        splashBrandText.setTranslationY(14f);
        splashEnglishText.setAlpha(0f);
        splashEnglishText.setTranslationY(8f);
        splashGoldLine.setAlpha(0f);
        splashGoldLine.setScaleX(0f);
        splashTagline.setAlpha(0f);
        splashTagline.setTranslationY(10f);
        splashStatusPill.setAlpha(0f);
        splashStatusPill.setTranslationY(10f);
        splashLightStreak.setAlpha(0f);
        splashLightStreak.setTranslationX(160f);

        // Staggered timeline. Start delays run from 180 ms to 2550 ms, and the last fade-in (the
        // status pill) ends at 2300 + 600 = 2900 ms. Everything finishes before the 4200 ms
        // minimum, so a fast server reply never cuts the entrance short.
        splashTopBrand.animate()
                .alpha(1f)
                .setDuration(650)
                .setStartDelay(180)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        // The fade-in ends at 250 + 1500 = 1750 ms, well before the 3000 ms posted settle below,
        // so the settle never cuts into it.
        splashLogoGlow.animate()
                .alpha(0.95f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(1500)
                .setStartDelay(250)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        // The two rings spin in opposite directions: outer from -80° to 280°, inner from 80° to
        // -280°.
        splashLogoRingOuter.animate()
                .alpha(0.95f)
                .rotation(280f)
                .setDuration(1900)
                .setStartDelay(260)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        splashLogoRingInner.animate()
                .alpha(0.72f)
                .rotation(-280f)
                .setDuration(1700)
                .setStartDelay(420)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();

        // The overshoot makes the card briefly pass scale 1 and translation 0 before it settles.
        splashLogoCard.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(1150)
                .setStartDelay(500)
                .setInterpolator(new OvershootInterpolator(1.12f))
                .start();

        splashGoldDot.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(500)
                .setStartDelay(1250)
                .setInterpolator(new OvershootInterpolator(1.3f))
                .start();

        splashBrandText.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(700)
                .setStartDelay(1450)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        splashEnglishText.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(550)
                .setStartDelay(1700)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        splashGoldLine.animate()
                .alpha(1f)
                .scaleX(1f)
                .setDuration(600)
                .setStartDelay(1950)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        splashTagline.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(620)
                .setStartDelay(2100)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        splashStatusPill.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(600)
                .setStartDelay(2300)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        // The streak turns faintly visible at once while still offset +160 px. It slides to -340
        // px, ending at 2550 + 1500 = 4050 ms, and its end action hides it and puts it back at
        // +160 px.
        splashLightStreak.setAlpha(0.10f);
        splashLightStreak.animate()
                .translationX(-340f)
                .setDuration(1500)
                .setStartDelay(2550)
                .setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> {
                    splashLightStreak.setAlpha(0f);
                    splashLightStreak.setTranslationX(160f);
                })
                .start();

        // Once the glow settles, the breathing loop takes over unless the exit has already begun.
        // The settle is posted: a start delay on the same animator would cancel the fade-in above.
        splashLogoGlow.postDelayed(() -> splashLogoGlow.animate()
                .alpha(0.62f)
                .scaleX(0.94f)
                .scaleY(0.94f)
                .setDuration(1600)
                .setStartDelay(0)
                .withEndAction(() -> {
                    if (!splashExitStarted) {
                        startGlowBreathLoop();
                    }
                })
                .start(), 3000);
    }

    /**
     * One breath has two halves. The glow grows to scale 1.04 and alpha 0.86 over 1400 ms, then
     * shrinks back to 0.94 and 0.62 over 1400 ms, then the method calls itself. Every step checks
     * splashExitStarted again, so the loop stops at the next step once the exit has begun; the
     * exit's own glow animation on the same view takes over the running one.
     */
    private void startGlowBreathLoop() {
        if (splashExitStarted || splashLogoGlow == null) {
            return;
        }
        splashLogoGlow.animate()
                .alpha(0.86f)
                .scaleX(1.04f)
                .scaleY(1.04f)
                .setDuration(1400)
                .setStartDelay(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> {
                    if (!splashExitStarted) {
                        splashLogoGlow.animate()
                                .alpha(0.62f)
                                .scaleX(0.94f)
                                .scaleY(0.94f)
                                .setDuration(1400)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .withEndAction(() -> {
                                    if (!splashExitStarted) {
                                        startGlowBreathLoop();
                                    }
                                })
                                .start();
                    }
                })
                .start();
    }

    /**
     * Example: with splashStartedAt = 1000 and now = 3500, elapsed is 2500 and the delay is 1700
     * ms, so the run is posted. With now = 6000 the delay is -800, so it runs immediately.
     * splashRoot must be non-null here because the post goes through it.
     */
    private void requestNavigation(Runnable action) {
        if (splashExitStarted) {
            return;
        }
        pendingNavigation = action;
        long elapsed = SystemClock.uptimeMillis() - splashStartedAt;
        long delay = SPLASH_MIN_DURATION_MS - elapsed;
        if (delay <= 0) {
            runPendingNavigation();
        } else {
            splashRoot.postDelayed(this::runPendingNavigation, delay);
        }
    }

    /**
     * The action is copied and the field cleared before the exit starts. Any other posted callback
     * that fires later then finds null and returns.
     */
    private void runPendingNavigation() {
        if (splashExitStarted || pendingNavigation == null) {
            return;
        }
        Runnable action = pendingNavigation;
        pendingNavigation = null;
        animateSplashExit(action);
    }

    /**
     * Fades each element in 180–380 ms while the root fades from 250 ms to 670 ms, so the
     * destination starts about 670 ms after the exit begins. Each animator passes setStartDelay(0)
     * because a view's ViewPropertyAnimator keeps the start delay set during the entrance, which
     * would otherwise hold the fade-out back by up to 2.3 s.
     */
    private void animateSplashExit(Runnable action) {
        if (splashExitStarted) {
            return;
        }
        // Set first, so the glow loop, the back handler and any later navigation requests stop at
        // once.
        splashExitStarted = true;

        splashStatusPill.animate().alpha(0f).translationY(14f).setDuration(220).setStartDelay(0).start();
        splashTopBrand.animate().alpha(0f).setDuration(200).setStartDelay(0).start();
        splashTagline.animate().alpha(0f).translationY(-8f).setDuration(220).setStartDelay(0).start();
        splashEnglishText.animate().alpha(0f).translationY(-8f).setDuration(190).setStartDelay(0).start();
        splashBrandText.animate().alpha(0f).translationY(-12f).setDuration(230).setStartDelay(0).start();
        splashGoldDot.animate().alpha(0f).scaleX(0f).scaleY(0f).setDuration(180).setStartDelay(0).start();
        splashGoldLine.animate().alpha(0f).scaleX(0f).setDuration(180).setStartDelay(0).start();
        splashLogoRingOuter.animate().alpha(0f).scaleX(1.10f).scaleY(1.10f).setDuration(300).setStartDelay(0).start();
        splashLogoRingInner.animate().alpha(0f).scaleX(0.94f).scaleY(0.94f).setDuration(280).setStartDelay(0).start();

        splashLogoCard.animate()
                .alpha(0f)
                .scaleX(0.90f)
                .scaleY(0.90f)
                .translationY(-7f)
                .setDuration(330)
                .setStartDelay(0)
                .setInterpolator(new AccelerateInterpolator(1.25f))
                .start();

        splashLogoGlow.animate()
                .alpha(0f)
                .scaleX(1.35f)
                .scaleY(1.35f)
                .setDuration(380)
                .setStartDelay(0)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();

        // The root's end action is the only place the destination runs. A null action just leaves
        // the faded splash on screen.
        splashRoot.animate()
                .alpha(0f)
                .setStartDelay(250)
                .setDuration(420)
                .setInterpolator(new AccelerateInterpolator(1.25f))
                .withEndAction(() -> {
                    if (action != null) {
                        action.run();
                    }
                })
                .start();
    }

    /**
     * Sends the installed versionName to the server. A body of exactly no_update continues to
     * GoToMain. Any other text is treated as the update link: the dialog's right button opens it,
     * and the left button dismisses the dialog and continues. An error status, a missing body or
     * text, or a network failure shows the retry row.
     */
    private void CheckVersion() {
        ApiInterface apiService = NetworkClient.getRetrofit().create(ApiInterface.class);

        String versionName;
        try {
            // Looks up this app's own package. If that fails, the retry row is shown and no
            // request is sent.
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            showRetry();
            return;
        }

        Call<ServerData.Update> call = apiService.checkVersion(versionName);
        call.enqueue(new Callback<ServerData.Update>() {
            @Override
            public void onResponse(Call<ServerData.Update> call, Response<ServerData.Update> response) {
                if (!response.isSuccessful() || response.body() == null || response.body().getText() == null) {
                    showRetry();
                    return;
                }

                String serverText = response.body().getText();
                if ("no_update".equals(serverText)) {
                    GoToMain();
                    return;
                }

                showAlert.AlertDialog("update", null, new ShowAlert.ClickOfLinear() {
                    @Override
                    public void linear_right(Dialog dialog) {
                        try {
                            // The server text is used as a URI as it stands. If no activity can
                            // open it, the exception is caught and a toast is shown; the dialog is
                            // not dismissed here.
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(serverText));
                            startActivity(browserIntent);
                        } catch (Exception e) {
                            ActionClass.CustomToast(SplashActivity.this, "امکان باز کردن لینک بروزرسانی وجود ندارد");
                        }
                    }

                    @Override
                    public void linear_left(Dialog dialog) {
                        dialog.dismiss();
                        GoToMain();
                    }
                });
            }

            @Override
            public void onFailure(Call<ServerData.Update> call, Throwable t) {
                showRetry();
            }
        });
    }

    /**
     * Sends the stored token. A body of failed or catch means the token was refused; any other
     * successful body continues to checkActiveService. In the auth dialog, the right button calls
     * ExitApp, and the left button dismisses it, restores the spinner and asks again.
     */
    private void CheckToken() {
        ApiInterface apiService = NetworkClient.getRetrofit().create(ApiInterface.class);
        Call<String> call = apiService.checkToken(new InfoAction(this).GetInfo("token"));
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    showRetry();
                    return;
                }

                String result = response.body();
                if ("failed".equals(result) || "catch".equals(result)) {
                    // The retry row is shown before the dialog, so it stays visible behind the
                    // dialog and remains there if the dialog is left without choosing.
                    showRetry();
                    showAlert.AlertDialog("auth", null, new ShowAlert.ClickOfLinear() {
                        @Override
                        public void linear_right(Dialog dialog) {
                            new InfoAction(SplashActivity.this).ExitApp();
                        }

                        @Override
                        public void linear_left(Dialog dialog) {
                            dialog.dismiss();
                            hideRetryAndResumeLoading();
                            CheckToken();
                        }
                    });
                } else {
                    checkActiveService();
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                showRetry();
            }
        });
    }

    /**
     * The right button opens Wi-Fi settings. The left button opens data-usage settings on API 28
     * and above, or general settings below that. A failure to start either one is ignored, the
     * dialog closes either way, and the retry row set by the caller stays visible.
     */
    private void AlertInternet() {
        showAlert.AlertDialog("wifi", null, new ShowAlert.ClickOfLinear() {
            @Override
            public void linear_right(Dialog dialog) {
                try {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                } catch (Exception ignored) {
                }
                dialog.dismiss();
            }

            @Override
            public void linear_left(Dialog dialog) {
                try {
                    Intent intent;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        intent = new Intent(Settings.ACTION_DATA_USAGE_SETTINGS);
                    } else {
                        intent = new Intent(Settings.ACTION_SETTINGS);
                    }
                    startActivity(intent);
                } catch (Exception ignored) {
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * A stored token counts as absent when it is empty or the literal string "null". With a token,
     * the app needs a connection before it validates the token. Without one, it goes to
     * PanelActivity when online. Offline in either case, the retry row and the connection dialog
     * are shown.
     */
    private void GoToMain() {
        InfoAction infoAction = new InfoAction(this);
        String token = infoAction.GetInfo("token");

        if (!"null".equals(token) && !TextUtils.isEmpty(token)) {
            if (!ActionClass.internetConnection(this)) {
                showRetry();
                AlertInternet();
                return;
            }
            hideRetryAndResumeLoading();
            CheckToken();
        } else {
            if (ActionClass.internetConnection(this)) {
                Intent intent = new Intent(this, PanelActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                requestNavigation(() -> {
                    startActivity(intent);
                    finish();
                });
            } else {
                showRetry();
                AlertInternet();
            }
        }
    }

    /**
     * An active trip is identified by a successful response, a status of ok and a service object.
     * Every other outcome leads to MainActivity, including an error status, an empty or malformed
     * body, a parse exception, a finished or cancelled trip, or a network failure. An active trip
     * goes to tracking when a driver is set, and otherwise to the waiting screen.
     */
    private void checkActiveService() {
        InfoAction infoAction = new InfoAction(this);
        String token = infoAction.GetInfo("token");

        // Checks the token again because this method runs only after CheckToken; an absent token
        // skips the request.
        if (TextUtils.isEmpty(token) || "null".equals(token)) {
            goToMainActivity();
            return;
        }

        ApiInterface apiInterface = NetworkClient.getRetrofit().create(ApiInterface.class);
        Call<ResponseBody> call = apiInterface.getActiveService(token);

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    goToMainActivity();
                    return;
                }

                try {
                    // string() reads the whole body once, so the body cannot be read a second
                    // time.
                    String json = response.body().string();
                    if (TextUtils.isEmpty(json)) {
                        goToMainActivity();
                        return;
                    }

                    JSONObject root = new JSONObject(json);
                    String status = root.optString("status", "");
                    if (!"ok".equalsIgnoreCase(status)) {
                        goToMainActivity();
                        return;
                    }

                    JSONObject service = root.optJSONObject("service");
                    if (service == null) {
                        goToMainActivity();
                        return;
                    }

                    // The id comes from _id, falling back to id_service, then to an empty string.
                    // driving_status defaults to "0"; the other fields default to empty strings.
                    String serviceId = service.optString("_id", service.optString("id_service", ""));
                    String codeService = service.optString("code_service", "");
                    String serviceStatus = service.optString("status", "");
                    String drivingStatus = service.optString("driving_status", "0");
                    String tripStatus = service.optString("trip_status", "");
                    String lastDriverStatus = service.optString("last_driver_status", "");
                    String totalPrice = service.optString("total_price", "");

                    JSONObject origin = service.optJSONObject("origin");
                    JSONObject des = service.optJSONObject("des");
                    String originAddress = origin != null ? origin.optString("address", "") : "";
                    String destinationAddress = des != null ? des.optString("address", "") : "";

                    JSONObject driver = service.optJSONObject("driver");
                    // A driver object counts as assigned only when driver_id, or failing that id,
                    // is non-empty.
                    boolean hasDriver = driver != null && !TextUtils.isEmpty(driver.optString("driver_id", driver.optString("id", "")));

                    // Checked before the cancelled case. Example: trip_status "Completed" (case is
                    // ignored), status "3" or driving_status "3" each send the user to the main
                    // screen. The next check does the same for "cancelled" or "-1".
                    if ("completed".equalsIgnoreCase(tripStatus) || "3".equals(serviceStatus) || "3".equals(drivingStatus)) {
                        goToMainActivity();
                        return;
                    }

                    if ("cancelled".equalsIgnoreCase(tripStatus) || "-1".equals(serviceStatus) || "-1".equals(drivingStatus)) {
                        goToMainActivity();
                        return;
                    }

                    if (hasDriver) {
                        Intent intent = new Intent(SplashActivity.this, TrackingActivity.class);
                        intent.putExtra("service_id", serviceId);
                        intent.putExtra("code_service", codeService);
                        // The driver object travels as a JSON string. driver_location is added
                        // only when present, so the tracking screen may receive no such extra.
                        intent.putExtra("driver_info", driver.toString());
                        intent.putExtra("origin_address", originAddress);
                        intent.putExtra("des_address", destinationAddress);
                        intent.putExtra("total_price", totalPrice);
                        intent.putExtra("service_status", serviceStatus);
                        intent.putExtra("driving_status", drivingStatus);
                        intent.putExtra("trip_status", tripStatus);
                        intent.putExtra("last_driver_status", lastDriverStatus);
                        intent.putExtra("driver_service_id", service.optString("driver_service_id", ""));
                        intent.putExtra("driver_office_service_id", service.optString("driver_office_service_id", ""));

                        JSONObject driverLocation = service.optJSONObject("driver_location");
                        if (driverLocation != null) {
                            intent.putExtra("driver_location", driverLocation.toString());
                        }

                        // Tracking and the main screen use the enter/exit transition; the panel
                        // and waiting screens use the default one.
                        requestNavigation(() -> {
                            startActivity(intent);
                            overridePendingTransition(R.anim.enter, R.anim.exit);
                            finish();
                        });
                    } else {
                        openWaitingForDriver(serviceId, codeService, originAddress, destinationAddress, totalPrice, drivingStatus, tripStatus);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    goToMainActivity();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                t.printStackTrace();
                goToMainActivity();
            }
        });
    }

    /**
     * Builds the waiting screen's extras. service_status is always "0" here, not the server's
     * value. last_driver_status and the driver-side ids are not passed.
     */
    private void openWaitingForDriver(String serviceId,
                                      String codeService,
                                      String originAddress,
                                      String destinationAddress,
                                      String totalPrice,
                                      String drivingStatus,
                                      String tripStatus) {
        Intent intent = new Intent(SplashActivity.this, WaitingForDriverActivity.class);
        intent.putExtra("service_id", serviceId);
        intent.putExtra("code_service", codeService);
        intent.putExtra("origin_address", originAddress);
        intent.putExtra("des_address", destinationAddress);
        intent.putExtra("total_price", totalPrice);
        intent.putExtra("service_status", "0");
        intent.putExtra("driving_status", drivingStatus);
        intent.putExtra("trip_status", tripStatus);

        requestNavigation(() -> {
            startActivity(intent);
            finish();
        });
    }

    /**
     * Reached from most branches of checkActiveService. Going through requestNavigation means it
     * still waits for the minimum splash time and is ignored once an exit has begun.
     */
    private void goToMainActivity() {
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        requestNavigation(() -> {
            startActivity(intent);
            overridePendingTransition(R.anim.enter, R.anim.exit);
            finish();
        });
    }

    /**
     * Shows the retry row in place of the spinner and sets the failure text. splashExitStarted is
     * left unchanged; the retry tap clears it.
     */
    private void showRetry() {
        if (linear_refresh != null) {
            linear_refresh.setVisibility(View.VISIBLE);
        }
        if (progress_splash != null) {
            progress_splash.setVisibility(View.GONE);
        }
        if (tvSplashLoading != null) {
            tvSplashLoading.setText("اتصال برقرار نشد");
        }
    }

    /**
     * Undoes showRetry before a new request and sets the preparing-service text. Each view is
     * null-checked, so it works even if the layout lacks one of them.
     */
    private void hideRetryAndResumeLoading() {
        if (linear_refresh != null) {
            linear_refresh.setVisibility(View.GONE);
        }
        if (progress_splash != null) {
            progress_splash.setVisibility(View.VISIBLE);
        }
        if (tvSplashLoading != null) {
            tvSplashLoading.setText("در حال آماده‌سازی سرویس...");
        }
    }
}
