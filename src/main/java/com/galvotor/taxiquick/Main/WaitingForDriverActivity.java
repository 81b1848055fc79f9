/*
 * Runs the screen a rider sees after requesting a ride, while the app waits for a driver to accept
 * it. onCreate starts ResponseService, fills the trip details from the launching Intent, starts
 * looping title and car animations, and listens for local driver-accept broadcasts. A broadcast
 * whose service id matches serviceId stops the animations and hands the trip details to
 * TrackingActivity. The cancel button asks for confirmation and then posts a cancel request. A
 * success reply closes the screen; other replies re-enable or hide the button. onDestroy stops the
 * animations and unregisters the receiver.
 */
package com.galvotor.taxiquick.Main;

import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.ybq.android.spinkit.SpinKitView;
import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Action.InfoAction;
import com.galvotor.taxiquick.Action.ShowAlert;
import com.galvotor.taxiquick.R;
import com.galvotor.taxiquick.Server.ApiInterface;
import com.galvotor.taxiquick.Server.NetworkClient;
import com.galvotor.taxiquick.Services.ResponseService;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WaitingForDriverActivity extends AppCompatActivity {

    private ImageView carImage;
    private SpinKitView spinKit;

    private TextView tvTitle;
    private TextView tvCode;
    private TextView tvOrigin;
    private TextView tvDestination;
    private TextView tvPrice;
    private Button btnCancel;

    /**
     * Created only once the car view has been laid out, so both animators stay null until then;
     * every cancel call checks for null.
     */
    private ObjectAnimator carAnimator;
    private ObjectAnimator carBounceAnimator;

    private BroadcastReceiver driverAcceptReceiver;

    /**
     * Read from the Intent in getIntentData. It is compared against incoming broadcasts and sent
     * with the cancel request, so a null or blank value disables both.
     */
    private String serviceId;
    private String codeService;

    /**
     * Bound to the main looper so the runnable may update tvTitle directly.
     */
    private Handler waitingTitleHandler = new Handler(Looper.getMainLooper());
    /**
     * Cycles 0, 1, 2, 3 and back to 0, giving the number of dots appended to the title on the next
     * tick.
     */
    private int waitingDotStep = 0;

    /**
     * Reposts itself every 500 ms until stopWaitingTitleAnimation removes it, so a full no-dot to
     * three-dot cycle takes 2 seconds.
     */
    private final Runnable waitingTitleRunnable = new Runnable() {
        @Override
        public void run() {
            String suffix = "";

            switch (waitingDotStep) {
                case 0:
                    suffix = "";
                    break;
                case 1:
                    suffix = ".";
                    break;
                case 2:
                    suffix = "..";
                    break;
                case 3:
                    suffix = "...";
                    break;
            }

            tvTitle.setText("در انتظار پیدا کردن راننده" + suffix);

            waitingDotStep++;
            // Wraps after 3 so the switch always hits one of its four cases.
            if (waitingDotStep > 3) {
                waitingDotStep = 0;
            }

            waitingTitleHandler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_for_driver);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(
                    systemBars.left,
                    systemBars.top,
                    systemBars.right,
                    systemBars.bottom
            );
            return insets;
        });

        // Started before anything else, since the driver-accept broadcasts handled below come from
        // ResponseService.
        ensureResponseServiceRunning();

        // initViews must run before getIntentData, which writes into the text views it looks up.
        initViews();
        getIntentData();
        animateInitialContent();
        startCarAnimation();
        startWaitingTitleAnimation();
        registerDriverAcceptReceiver();

        btnCancel.setOnClickListener(v -> cancelService());

        // An enabled callback with an empty body consumes the back press, so the screen can only
        // be left through cancellation or a driver match.
        getOnBackPressedDispatcher().addCallback(
                this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Disabled
                    }
                }
        );
    }

    private void ensureResponseServiceRunning() {
        Intent serviceIntent = new Intent(this, ResponseService.class);

        // From Android O, apps in the background may not call startService freely, so
        // startForegroundService is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    private void initViews() {
        carImage = findViewById(R.id.car_image);
        spinKit = findViewById(R.id.spin_kit);

        tvTitle = findViewById(R.id.tv_waiting_title);
        tvCode = findViewById(R.id.tv_code_service);
        tvOrigin = findViewById(R.id.tv_origin);
        tvDestination = findViewById(R.id.tv_destination);
        tvPrice = findViewById(R.id.tv_price);
        btnCancel = findViewById(R.id.btn_cancel_service);
    }

    private void getIntentData() {
        Intent intent = getIntent();

        // Two extra keys are accepted. The second is read only when the first is missing or only
        // whitespace.
        serviceId = intent.getStringExtra("id_service_app");
        if (serviceId == null || serviceId.trim().isEmpty()) {
            serviceId = intent.getStringExtra("service_id");
        }

        codeService = intent.getStringExtra("code_service");

        String originAddress = intent.getStringExtra("origin_address");
        String desAddress = intent.getStringExtra("des_address");
        String totalPrice = intent.getStringExtra("total_price");

        tvCode.setText("کد رهگیری: " + (codeService != null ? codeService : "---"));
        tvOrigin.setText(originAddress != null ? originAddress : "نامشخص");
        tvDestination.setText(desAddress != null ? desAddress : "نامشخص");

        // A price that already contains the currency word is shown as is. Any other price is
        // reduced to digits, reformatted and given the currency word.
        if (totalPrice != null) {
            if (totalPrice.contains("ریال")) {
                tvPrice.setText(totalPrice);
            } else {
                try {
                    // The regex keeps only ASCII digits, Persian digits and commas, so "1,250,000
                    // T" becomes "1,250,000". After ActionClass.persianToEnglishNumbers the commas
                    // are removed before parsing.
                    String englishNumber = ActionClass.persianToEnglishNumbers(
                            totalPrice.replaceAll("[^0-9۰-۹,]", "")
                    ).replace(",", "");

                    int price = Integer.parseInt(englishNumber);

                    tvPrice.setText(ActionClass.SetNumberFa(String.valueOf(price)) + " ریال");
                } catch (NumberFormatException e) {
                    tvPrice.setText(totalPrice + " ریال");
                }
            }
        } else {
            tvPrice.setText("۰ ریال");
        }
    }

    private void startWaitingTitleAnimation() {
        waitingDotStep = 0;
        // Removing any pending run first keeps repeated starts from stacking two loops that would
        // tick twice as fast.
        waitingTitleHandler.removeCallbacks(waitingTitleRunnable);
        waitingTitleHandler.post(waitingTitleRunnable);
    }

    private void stopWaitingTitleAnimation() {
        waitingTitleHandler.removeCallbacks(waitingTitleRunnable);
    }

    private void startCarAnimation() {
        // Posted so the widths are read after layout. Before that, getWidth returns 0 and the car
        // would not move.
        carImage.post(() -> {
            float roadWidth = ((View) carImage.getParent()).getWidth();
            float carWidth = carImage.getWidth();

            // The car starts one car-width off the left edge and runs past the right edge. With a
            // 1000 px road and a 120 px car it moves from -120 to 1120 every 2600 ms, then jumps
            // back.
            float start = -carWidth;
            float end = roadWidth + carWidth;

            carImage.setTranslationX(start);

            carAnimator = ObjectAnimator.ofFloat(carImage, "translationX", start, end);
            carAnimator.setDuration(2600);
            carAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            carAnimator.setRepeatMode(ObjectAnimator.RESTART);
            carAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            carAnimator.start();

            // A small vertical wobble from -2 to 2 and back to -2 px every 700 ms, running
            // independently of the horizontal pass.
            carBounceAnimator = ObjectAnimator.ofFloat(carImage, "translationY", -2f, 2f, -2f);
            carBounceAnimator.setDuration(700);
            carBounceAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            carBounceAnimator.setRepeatMode(ObjectAnimator.RESTART);
            carBounceAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            carBounceAnimator.start();
        });
    }

    private void registerDriverAcceptReceiver() {
        driverAcceptReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String eventServiceId = intent.getStringExtra(ResponseService.EXTRA_ID_SERVICE_APP);

                // Broadcasts are ignored unless they carry an id equal to this screen's serviceId,
                // so a match for another request cannot move this screen on.
                if (eventServiceId == null || serviceId == null) {
                    return;
                }

                if (!eventServiceId.equals(serviceId)) {
                    return;
                }

                String driverInfo = intent.getStringExtra(ResponseService.EXTRA_DRIVER_INFO);

                Toast.makeText(
                        WaitingForDriverActivity.this,
                        "راننده پیدا شد!",
                        Toast.LENGTH_SHORT
                ).show();

                // The title loop and the animators are stopped before finishing; onDestroy repeats
                // the cancels, and those cancels are guarded against null.
                stopWaitingTitleAnimation();

                if (carAnimator != null) {
                    carAnimator.cancel();
                }

                if (carBounceAnimator != null) {
                    carBounceAnimator.cancel();
                }

                Intent trackingIntent = new Intent(
                        WaitingForDriverActivity.this,
                        TrackingActivity.class
                );

                trackingIntent.putExtra("id_service_app", serviceId);
                trackingIntent.putExtra("driver_info", driverInfo);
                // The displayed texts are forwarded rather than the raw extras. This means
                // placeholder values and the already formatted price, with its currency word, are
                // what TrackingActivity receives.
                trackingIntent.putExtra("origin_address", tvOrigin.getText().toString());
                trackingIntent.putExtra("des_address", tvDestination.getText().toString());
                trackingIntent.putExtra("total_price", tvPrice.getText().toString());

                startActivity(trackingIntent);
                finish();
            }
        };

        // Registered in onCreate and unregistered in onDestroy, so matches are handled for the
        // whole lifetime of the screen, even while it is stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                driverAcceptReceiver,
                new IntentFilter(ResponseService.ACTION_DRIVER_ACCEPT)
        );
    }

    private void cancelService() {
        // Without an id there is nothing to send, so the user is told and no dialog appears.
        if (TextUtils.isEmpty(serviceId)) {
            Toast.makeText(
                    this,
                    "شناسه سرویس موجود نیست",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        new ShowAlert(this).AlertDialog(
                "cancel_service",
                "آیا از لغو کردن این سرویس مطمئن هستید؟",
                new ShowAlert.ClickOfLinear() {
                    @Override
                    public void linear_right(Dialog dialog) {
                        performCancelService();
                    }

                    @Override
                    public void linear_left(Dialog dialog) {
                        // Cancelled.
                    }
                }
        );
    }

    private void performCancelService() {
        InfoAction infoAction = new InfoAction(WaitingForDriverActivity.this);

        String token = infoAction.GetInfo("token");

        // The saved token is sent with the request, so an empty one stops here before any network
        // call.
        if (TextUtils.isEmpty(token)) {
            Toast.makeText(
                    WaitingForDriverActivity.this,
                    "اطلاعات ورود در دسترس نیست",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Disabled while the request is in flight to prevent duplicate cancels. Every path except
        // success and the arrived or started replies re-enables it.
        btnCancel.setEnabled(false);

        ApiInterface apiInterface = NetworkClient.getRetrofit().create(ApiInterface.class);

        Call<ResponseBody> call = apiInterface.cancelServiceApp(
                token,
                serviceId
        );

        // Retrofit on Android delivers these callbacks on the main thread, so views and toasts are
        // used directly.
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(
                    Call<ResponseBody> call,
                    Response<ResponseBody> response
            ) {
                // An HTTP error or an empty body is treated the same as a connection failure.
                if (!response.isSuccessful() || response.body() == null) {
                    btnCancel.setEnabled(true);
                    Toast.makeText(
                            WaitingForDriverActivity.this,
                            "خطا در ارتباط با سرور",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }

                try {
                    String responseBody = response.body().string();

                    JSONObject jsonObject = new JSONObject(responseBody);

                    // Defaults make a missing "status" count as failure and a missing "message"
                    // fall through to the generic error toast.
                    String status = jsonObject.optString("status", "error");
                    String message = jsonObject.optString("message", "");

                    if ("success".equalsIgnoreCase(status)) {
                        Toast.makeText(
                                WaitingForDriverActivity.this,
                                "سرویس با موفقیت لغو شد",
                                Toast.LENGTH_SHORT
                        ).show();

                        // Finishing leaves onDestroy to stop the animations and unregister the
                        // receiver.
                        finish();
                        return;
                    }

                    // Re-enabled first, because the cases below either return or fall through, and
                    // none of them disables it again.
                    btnCancel.setEnabled(true);

                    if ("driver_already_arrived".equalsIgnoreCase(message)
                            || "trip_already_started".equalsIgnoreCase(message)) {

                        Toast.makeText(
                                WaitingForDriverActivity.this,
                                "بعد از رسیدن راننده به مبدا امکان لغو سرویس وجود ندارد.",
                                Toast.LENGTH_LONG
                        ).show();

                        // The button is hidden rather than just left disabled, since these replies
                        // mean cancellation can no longer succeed.
                        btnCancel.setVisibility(View.GONE);
                        return;
                    }

                    // Only a toast is shown here, and the button stays enabled so the user can try
                    // again.
                    if ("service_state_changed".equalsIgnoreCase(message)) {
                        Toast.makeText(
                                WaitingForDriverActivity.this,
                                "وضعیت سرویس تغییر کرده است.",
                                Toast.LENGTH_SHORT
                        ).show();
                        return;
                    }

                    Toast.makeText(
                            WaitingForDriverActivity.this,
                            "خطا در لغو سرویس",
                            Toast.LENGTH_SHORT
                    ).show();

                } catch (Exception e) {
                    btnCancel.setEnabled(true);

                    Toast.makeText(
                            WaitingForDriverActivity.this,
                            "پاسخ سرور نامعتبر است",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                btnCancel.setEnabled(true);

                Toast.makeText(
                        WaitingForDriverActivity.this,
                        "خطا در ارتباط با سرور",
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes any pending title tick, which would otherwise keep reposting itself on the main
        // looper after the screen is gone.
        stopWaitingTitleAnimation();

        if (carAnimator != null) {
            carAnimator.cancel();
        }

        if (carBounceAnimator != null) {
            carBounceAnimator.cancel();
        }

        if (driverAcceptReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(driverAcceptReceiver);
        }
    }

    /**
     * Fades the sections in on a staggered schedule: header at 0 ms, road at 100, status at 220,
     * card at 300 and button at 420. Road, card and button also rise 12 to 18 px into place.
     */
    private void animateInitialContent() {
        View header = findViewById(R.id.waiting_header);
        View road = findViewById(R.id.road_container);
        View status = findViewById(R.id.waiting_status_block);
        View card = findViewById(R.id.card_details);
        View button = findViewById(R.id.btn_cancel_service);

        // Each view is looked up by id and skipped if absent, so a layout without one of them
        // still animates the rest.
        if (header != null) {
            header.setAlpha(0f);
            header.animate().alpha(1f).setDuration(350).start();
        }

        if (road != null) {
            road.setAlpha(0f);
            road.setTranslationY(12f);
            road.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(450)
                    .setStartDelay(100)
                    .start();
        }

        if (status != null) {
            status.setAlpha(0f);
            status.animate()
                    .alpha(1f)
                    .setDuration(400)
                    .setStartDelay(220)
                    .start();
        }

        if (card != null) {
            card.setAlpha(0f);
            card.setTranslationY(18f);
            card.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(450)
                    .setStartDelay(300)
                    .start();
        }

        if (button != null) {
            button.setAlpha(0f);
            button.setTranslationY(12f);
            button.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .setDuration(350)
                    .setStartDelay(420)
                    .start();
        }
    }
}
