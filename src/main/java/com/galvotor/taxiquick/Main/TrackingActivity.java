/*
 * Shows a passenger's live trip: a MapLibre map with an animated car marker and origin and
 * destination pins, plus a bottom sheet with driver, price and payment details and controls to
 * call the driver, cancel, pay, or close a time-billed "ekhtiar" service. Live updates arrive as
 * local broadcasts from ResponseService, whose receivers are registered between onStart and
 * onStop, while Retrofit calls fetch service details, poll trip status, register cash payment,
 * submit a finish time and cancel. A payment deep link can reopen the activity, and its result is
 * merged with the server's payment fields and a per-service SharedPreferences cache. For ekhtiar
 * services payment stays locked until the driver approves a proposed finish time, moving the state
 * to waiting, approved or rejected.
 */
package com.galvotor.taxiquick.Main;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Action.InfoAction;
import com.galvotor.taxiquick.Action.ShowAlert;
import com.galvotor.taxiquick.R;
import com.galvotor.taxiquick.Server.ApiInterface;
import com.galvotor.taxiquick.Server.NetworkClient;
import com.galvotor.taxiquick.Services.ResponseService;
import com.galvotor.taxiquick.Widget.WheelTimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.MapLibre;
import org.maplibre.android.annotations.Icon;
import org.maplibre.android.annotations.IconFactory;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All state lives in instance fields that are touched from UI listeners, broadcast receivers and
 * Retrofit callbacks. The payment and finish-time flags below are read by many methods, so
 * changing how one branch sets them usually needs a matching check in updatePaymentMethodUi,
 * updateStatusText and fetchServiceDetailsFromServer.
 */
public class TrackingActivity extends AppCompatActivity {

    private static final String TAG = "TrackingActivity";

    /**
     * Name of the SharedPreferences file for cached payment state; entries inside it are keyed per
     * service as serviceId plus "_method", "_paid" or "_locked", so service "42" uses "42_method",
     * "42_paid" and "42_locked".
     */
    private static final String PREF_PAYMENT_STATE = "payment_state";

    /**
     * Zoom used whenever the camera follows the driver, both from the follow button and from each
     * marker update while followDriver is set.
     */
    private static final double DEFAULT_ZOOM = 16.0;

    /**
     * Values held in selectedPaymentMethod and in the cache. The server's method is compared with
     * the cash value ignoring case, and any other value is treated as online.
     */
    private static final String PAYMENT_METHOD_ONLINE = "online";
    private static final String PAYMENT_METHOD_CASH = "cash";
    /**
     * Status strings that applyPaymentStateFromServer accepts as proof of payment; "success" is
     * also the status the cash-confirmation endpoint returns on success.
     */
    private static final String PAYMENT_STATUS_SUCCESS = "success";
    private static final String PAYMENT_STATUS_PAID = "paid";
    private static final String PAYMENT_STATUS_CASH_CONFIRMED = "cash_confirmed";

    /**
     * Values of the server's finish_time_status field and of the approval field in
     * finish_time_approval broadcasts, all compared ignoring case.
     */
    private static final String FINISH_TIME_STATUS_APPROVED = "approved";
    private static final String FINISH_TIME_STATUS_REJECTED = "rejected";
    private static final String FINISH_TIME_STATUS_WAITING = "pending";

    /**
     * Values of driver_approval_status. A match on either this field or finish_time_status is
     * enough to take a branch in fetchServiceDetailsFromServer, and the waiting spelling here
     * differs from FINISH_TIME_STATUS_WAITING, so both are checked.
     */
    private static final String DRIVER_APPROVAL_APPROVED = "approved";
    private static final String DRIVER_APPROVAL_REJECTED = "rejected";
    private static final String DRIVER_APPROVAL_WAITING = "waiting";

    /**
     * How long a locally recorded online payment survives a server reply that does not yet show it
     * as paid: 30 × 1000 = 30,000 ms. Example: the link reports success at time t; a refresh at
     * t+12 s that still says unpaid keeps the local state, one at t+40 s resets it.
     */
    private static final long PAYMENT_VERIFICATION_GRACE_MS = 30 * 1000;
    private MapView mapView;
    /**
     * Map instance delivered by getMapAsync, null until then; mapReady turns true only after its
     * style has loaded, so marker code checks both before touching the map.
     */
    private MapLibreMap neshanMap;
    /**
     * Last point the driver marker was sent to, meaning the end of its animation rather than the
     * frame on screen; it is the next animation's start, the follow button's target and part of
     * the camera fit.
     */
    private LatLng lastDriverPosition;
    private Marker driverMarker;
    private Marker originMarker;
    private Marker destinationMarker;
    private Icon driverIcon;
    private Icon originIcon;
    private Icon destinationIcon;
    /**
     * Upright car bitmap scaled once after the style loads; every rotated marker icon is derived
     * from this original, so successive rotations do not compound.
     */
    private Bitmap driverBitmap;
    /**
     * DRIVER_ICON_SIZE is in dp and converted by dpToPx; MARKER_ANIMATION_DURATION is the time in
     * ms the car takes to glide between two reported positions.
     */
    private static final int DRIVER_ICON_SIZE = 70;
    private static final long MARKER_ANIMATION_DURATION = 900;
    private boolean mapReady = false;
    /**
     * Set true again by the follow button; while true, each driver update recentres the camera on
     * the car.
     */
    private boolean followDriver = true;
    /**
     * Driver position received before the map was ready. (0, 0) means none, matching
     * isValidCoordinate's rejection of that exact point.
     */
    private double pendingLat = 0;
    private double pendingLng = 0;
    private float pendingBearing = 0;

    private String serviceId;
    private String serviceType = "";
    private String currentTripStatus = "";

    /**
     * tripStarted is set when a started status arrives for an ekhtiar service.
     * serviceStartTimeMillis is today's date at the server's start time, and 0 until parsed; the
     * finish sheet refuses to open while it is 0.
     */
    private boolean isEkhtiarService = false;
    private boolean tripStarted = false;
    private long serviceStartTimeMillis = 0;
    private String serviceStartTimeText = "";
    /**
     * Blocks a second finish sheet while one is open; cleared by the sheet's dismiss listener and
     * when a finish time is confirmed.
     */
    private boolean finishSheetShowing = false;


    private MaterialButton btnFinishEkhtiarService;
    private MaterialButton btnCancelService;
    /**
     * Record whether each LocalBroadcastManager receiver is registered, so onStop unregisters only
     * what onStart registered.
     */
    private boolean driverLocationReceiverRegistered = false;
    private boolean tripStatusReceiverRegistered = false;
    /**
     * Time of the latest live status broadcast; syncTripStatus drops any poll reply whose request
     * started before this moment.
     */
    private long lastLiveStatusTime = 0;
    /**
     * Origin and destination coordinates from the server. 0 means unknown, and isValidCoordinate
     * skips (0, 0) pairs when placing markers and fitting the camera.
     */
    private double originLat = 0;
    private double originLng = 0;
    private double destinationLat = 0;
    private double destinationLng = 0;
    /**
     * The single running marker animation; cancelled before a new one starts and in onDestroy.
     */
    private ValueAnimator markerAnimator;
    /**
     * Driver details resolved by updateDriverInfoFromJson. callDriver reads the phone number from
     * it, and syncTripStatus only fills it while it is still null.
     */
    private JSONObject driverInfoJson;
    private BottomSheetBehavior<View> trackingBottomSheetBehavior;
    private ImageButton btnFollowDriver;
    private ImageButton btnCallDriver;
    private TextView txtDriverCarSummary;
    private TextView txtOriginTitle;
    private TextView txtDestinationTitle;
    private TextView txtSpeedValue;

    private TextView tvDriverName;
    private TextView tvCarPelak;
    private TextView tvPrice;
    private TextView tvPriceLabel;

    private LinearLayout paymentMethodRow;

    private MaterialButton btnChangePaymentMethod;

    private TextView tvPaymentMethod;
    private TextView tvPaymentStatus;

    /**
     * Payment starts as cash until the cache, a deep link or the server says otherwise.
     */
    private String selectedPaymentMethod = PAYMENT_METHOD_CASH;
    /**
     * Price as a string for the payment sheet and labels; for an approved ekhtiar service it is
     * replaced by the approved final price.
     */
    private String totalPriceValue = "";

    /**
     * paymentPaid means the amount is settled; paymentMethodLocked means the method can no longer
     * be changed from the row. A cash confirmation sets both, while an ekhtiar service before
     * approval is locked but unpaid.
     */
    private boolean paymentPaid = false;
    private boolean paymentMethodLocked = false;
    /**
     * Together these drive the grace window in applyPaymentStateFromServer; the start time is also
     * read by onResume to limit how long after opening the browser a return still triggers a
     * refresh.
     */
    private boolean paymentVerificationPending = false;
    private long paymentVerificationStartedAt = 0;
    /**
     * Set just before the browser opens the payment page, and cleared by onResume or by
     * handlePaymentDeepLink, so only one of them reacts to a single return.
     */
    private boolean waitingPaymentReturn = false;

    private TextView txtTripStatus;
    private TextView txtTrackingMeta;
    /**
     * Car class from the server's type_car; "vip" selects the VIP minimum and per-minute price,
     * anything else the normal ones.
     */
    private String typeServiceCar = "normal";
    /**
     * Ekhtiar tariff read from the server's ekhtiar_price object: minimum billable minutes and
     * price per minute for normal and VIP cars. Zero means not yet loaded and blocks the
     * finish-time confirmation.
     */
    private int ekhtiarMinTimeNormal = 0;
    private int ekhtiarPriceTimeNormal = 0;

    private int ekhtiarMinTimeVip = 0;
    private int ekhtiarPriceTimeVip = 0;

    /**
     * Result of the last finish calculation: billed minutes (never below the minimum), their
     * price, and whether the minimum was applied.
     */
    private int finalEkhtiarMinutes = 0;
    private int finalEkhtiarPrice = 0;
    private boolean ekhtiarMinimumTimeApplied = false;
    private String serviceEndTimeText = "";


    /**
     * Hour and minute last chosen on the wheel picker, also its starting values the next time it
     * opens; both start at 0.
     */
    private int selectedHour = 0;
    private int selectedMinute = 0;

    /**
     * Finish-time flags, always written together so at most one is true: waiting for the driver,
     * approved, or rejected. Approval is what unlocks payment for an ekhtiar service.
     */
    private boolean finishTimeApprovalWaiting = false;
    private boolean finishTimeApproved = false;
    private boolean finishTimeRejected = false;

    /**
     * Values the driver approved, filled from the approval broadcast or from server details, and
     * shown in the meta line and price label.
     */
    private String approvedFinishTimeText = "";
    private long approvedFinishTimeMillis = 0;
    private int approvedFinishMinutes = 0;
    private int approvedFinalPrice = 0;

    /**
     * Values the passenger proposed and that await approval. They fill any field an approval
     * message lacks, and are cleared on rejection.
     */
    private String pendingFinishTimeText = "";
    private long pendingFinishTimeMillis = 0;
    private int pendingFinishMinutes = 0;
    private int pendingFinalPrice = 0;

    /**
     * Guard against a second finish-time submission or a second cancel request while the first
     * call is still in flight.
     */
    private boolean submittingFinishTime = false;
    private boolean cancellingService = false;
    /**
     * Order matters here: views are bound before any data is written to them, and the payment deep
     * link is checked first, because when it matches it already sets serviceId and starts the
     * server refresh, so reading the normal launch extras and the payment cache is skipped. The
     * map and the response service are started in both cases.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MapLibre must be initialised before the layout containing the MapView is inflated.
        MapLibre.getInstance(this);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_tracking);

        // Edge-to-edge drawing lets content run under the system bars, so the root view is padded
        // by their insets to keep controls reachable.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        initViews();

        boolean paymentResultHandled = handlePaymentDeepLink(getIntent());
        if (!paymentResultHandled) {
            // getIntentData sets isEkhtiarService before loadCachedPaymentState runs, which lets
            // the cache be skipped and cleared for ekhtiar services.
            getIntentData();
            loadCachedPaymentState();
            updatePaymentMethodUi();
            fetchServiceDetailsFromServer();
        }
        initMap(savedInstanceState);
        ensureResponseServiceRunning();
    }

    /**
     * Runs when the activity is already alive and receives a new intent, such as the payment
     * return link; setIntent keeps getIntent returning the latest one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handlePaymentDeepLink(intent);
    }

    /**
     * Handles only links with scheme taxiquick, host payment and path /result (scheme and host
     * ignoring case, path exactly) and returns false otherwise. A service_id query parameter
     * replaces the current serviceId. status=ok records an online payment awaiting server
     * verification and caches it; status=no_ok unlocks the method with online still selected; any
     * other status only shows a toast. Every matching link then refreshes details and trip status
     * and returns true.
     */
    private boolean handlePaymentDeepLink(Intent intent) {
        // Cleared first so that onResume, which runs after onNewIntent, does not also refresh for
        // the same browser return.
        waitingPaymentReturn = false;

        if (intent == null || intent.getData() == null) return false;

        Uri data = intent.getData();

        if (!"taxiquick".equalsIgnoreCase(data.getScheme())) {
            return false;
        }

        if (!"payment".equalsIgnoreCase(data.getHost())) {
            return false;
        }

        if (!"/result".equals(data.getPath())) {
            return false;
        }

        String serviceIdFromBank = data.getQueryParameter("service_id");
        String paymentStatus = data.getQueryParameter("status");

        // An empty or missing service_id keeps the id already held, for example from the original
        // launch intent.
        if (!TextUtils.isEmpty(serviceIdFromBank)) {
            serviceId = serviceIdFromBank;
        }

        if ("ok".equalsIgnoreCase(paymentStatus)) {
            selectedPaymentMethod = PAYMENT_METHOD_ONLINE;

            paymentPaid = true;
            paymentMethodLocked = true;
            // Starts the 30 s window during which a server reply that still reports unpaid does
            // not undo this local success.
            paymentVerificationPending = true;
            paymentVerificationStartedAt = System.currentTimeMillis();

            saveCachedPaymentState();
            updatePaymentMethodUi();

            Toast.makeText(
                    this,
                    "پرداخت آنلاین با موفقیت انجام شد",
                    Toast.LENGTH_LONG
            ).show();
        } else if ("no_ok".equalsIgnoreCase(paymentStatus)) {
            paymentPaid = false;
            paymentMethodLocked = false;
            selectedPaymentMethod = PAYMENT_METHOD_ONLINE;

            updatePaymentMethodUi();

            Toast.makeText(
                    this,
                    "پرداخت آنلاین ناموفق بود",
                    Toast.LENGTH_LONG
            ).show();
        } else {
            Toast.makeText(
                    this,
                    "نتیجه پرداخت دریافت شد",
                    Toast.LENGTH_SHORT
            ).show();
        }

        // Runs for every matching link, so the server can confirm or overturn what the link
        // reported.
        fetchServiceDetailsFromServer();
        syncTripStatus();

        return true;
    }

    /**
     * Receives driver location broadcasts carrying JSON in EXTRA_DRIVER_LOCATION. Messages for
     * another service are dropped by isServiceRelated; coordinates come from a nested location
     * object when present, otherwise from the root, and a valid point moves the marker. Parse
     * errors are swallowed, so one bad message does not stop later ones.
     */
    private final BroadcastReceiver driverLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String json = intent.getStringExtra(ResponseService.EXTRA_DRIVER_LOCATION);
            if (TextUtils.isEmpty(json)) return;

            try {
                JSONObject object = new JSONObject(json);

                if (!isServiceRelated(object)) return;

                JSONObject location = object.optJSONObject("location");

                double lat = getLatitude(object, location);
                double lng = getLongitude(object, location);
                float bearing = getBearing(object, location);

                if (isValidCoordinate(lat, lng)) {
                    updateDriverMarker(lat, lng, bearing);

                    // Speed is read from the same object the coordinates came from; a zero or
                    // missing speed leaves the last shown value in place.
                    double speed = location != null
                            ? location.optDouble("speed", 0)
                            : object.optDouble("speed", 0);

                    if (txtSpeedValue != null && speed > 0) {
                        // Formatted with the default locale, so digits follow it; %.0f rounds, so
                        // 42.6 shows as 43.
                        txtSpeedValue.setText(String.format("%.0f km/h", speed));
                    }
                }

            } catch (Exception ignored) {
            }
        }
    };
    /**
     * Handles every action in the status filter registered in onStart. A finish_time_approval
     * extra takes priority and ends processing once it parses; otherwise the arrival and to-origin
     * actions map to fixed statuses, then an explicit trip status extra is used, and last a status
     * or trip_status field inside the EXTRA_DATA JSON. Both paths stamp lastLiveStatusTime so an
     * older poll reply cannot overwrite what arrived live.
     */
    private BroadcastReceiver tripStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            String action = intent.getAction();
            if (action == null) return;

            String finishTimeApprovalJson = intent.getStringExtra("finish_time_approval");
            if (!TextUtils.isEmpty(finishTimeApprovalJson)) {
                try {
                    JSONObject approvalData = new JSONObject(finishTimeApprovalJson);

                    String approvalStatus = approvalData.optString("approval", "");
                    String approvalServiceId = approvalData.optString("id_service_app", "");

                    // An approval for a different service is ignored; if either id is empty the
                    // message is accepted.
                    if (!TextUtils.isEmpty(approvalServiceId)
                            && !TextUtils.isEmpty(serviceId)
                            && !serviceId.equals(approvalServiceId)) {
                        return;
                    }

                    lastLiveStatusTime = System.currentTimeMillis();

                    if (FINISH_TIME_STATUS_APPROVED.equalsIgnoreCase(approvalStatus)) {
                        handleFinishTimeApproved(approvalData);
                    } else if (FINISH_TIME_STATUS_REJECTED.equalsIgnoreCase(approvalStatus)) {
                        handleFinishTimeRejected();
                    }

                    // Any other approval value, such as pending, is consumed without changing
                    // state.
                    return;
                } catch (Exception ignored) {
                }
            }

            // Stamped even when no usable status follows, which still suppresses a poll reply
            // already in flight.
            String tripStatus = intent.getStringExtra(ResponseService.EXTRA_TRIP_STATUS);
            lastLiveStatusTime = System.currentTimeMillis();

            if (ResponseService.ACTION_DRIVER_ARRIVED_ORIGIN.equals(action)) {
                updateStatusText("arrived_origin");
                return;
            }

            if (ResponseService.ACTION_DRIVER_TO_ORIGIN.equals(action)) {
                updateStatusText("to_origin");
                return;
            }

            if (tripStatus != null && !tripStatus.isEmpty()) {
                updateStatusText(tripStatus);
                return;
            }

            String dataString = intent.getStringExtra(ResponseService.EXTRA_DATA);
            if (dataString != null && !dataString.isEmpty()) {
                try {
                    JSONObject dataJson = new JSONObject(dataString);

                    if (dataJson.has("status")) {
                        updateStatusText(dataJson.getString("status"));
                    } else if (dataJson.has("trip_status")) {
                        updateStatusText(dataJson.getString("trip_status"));
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        }
    };

    /**
     * Binds views and installs listeners. The cancel and finish buttons start hidden and are shown
     * later from the trip status; the bottom sheet callback keeps the floating finish button above
     * the sheet as it drags or changes state.
     */
    private void initViews() {
        mapView = findViewById(R.id.mapViewTracking);
        btnFollowDriver = findViewById(R.id.btnFollowDriver);
        btnFinishEkhtiarService = findViewById(R.id.btnFinishEkhtiarService);
        btnCancelService = findViewById(R.id.btnCancelService);

        if (btnCancelService != null) {
            btnCancelService.setOnClickListener(v -> cancelService());
            btnCancelService.setVisibility(View.GONE);
        }

        if (btnFinishEkhtiarService != null) {
            btnFinishEkhtiarService.setOnClickListener(v -> showFinishEkhtiarServiceBottomSheet());

            btnFinishEkhtiarService.setVisibility(View.GONE);
        }

        txtTripStatus = findViewById(R.id.txtTripStatus);
        txtTrackingMeta = findViewById(R.id.txtTrackingMeta);

        View trackingBottomSheet = findViewById(R.id.trackingBottomSheet);

        trackingBottomSheetBehavior = BottomSheetBehavior.from(trackingBottomSheet);
        trackingBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        trackingBottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                updateFinishButtonPosition();
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                updateFinishButtonPosition();
            }
        });

        // Posted so the first placement happens after layout, when the sheet and its parent have
        // real heights.
        trackingBottomSheet.post(this::updateFinishButtonPosition);

        tvDriverName = findViewById(R.id.tv_driver_name);
        tvCarPelak = findViewById(R.id.tv_car_pelak);
        txtDriverCarSummary = findViewById(R.id.txtDriverCarSummary);
        tvPrice = findViewById(R.id.tv_price);
        tvPriceLabel = findViewById(R.id.txtPriceLabel);

        paymentMethodRow = findViewById(R.id.paymentMethodRow);
        btnChangePaymentMethod = findViewById(R.id.btnChangePaymentMethod);
        tvPaymentMethod = findViewById(R.id.tvPaymentMethod);
        tvPaymentStatus = findViewById(R.id.tvPaymentStatus);

        // Shared by the row and its button: an ekhtiar service awaiting approval and a locked
        // method each get a toast instead of the sheet; otherwise the method sheet opens.
        // showPaymentMethodBottomSheet repeats both checks.
        View.OnClickListener paymentMethodClickListener = v -> {
            if (isEkhtiarService && !finishTimeApproved) {
                Toast.makeText(
                        this,
                        "پرداخت این سرویس پس از پایان سرویس انجام می‌شود",
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            if (paymentMethodLocked) {
                Toast.makeText(
                        this,
                        "روش پرداخت برای این سفر نهایی شده است",
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            showPaymentMethodBottomSheet();
        };

        if (paymentMethodRow != null) {
            paymentMethodRow.setOnClickListener(paymentMethodClickListener);
        }

        if (btnChangePaymentMethod != null) {
            btnChangePaymentMethod.setOnClickListener(paymentMethodClickListener);
        }

        txtOriginTitle = findViewById(R.id.txtOriginTitle);
        txtDestinationTitle = findViewById(R.id.txtDestinationTitle);
        txtSpeedValue = findViewById(R.id.txtSpeedValue);

        if (btnFollowDriver != null) {
            btnFollowDriver.setOnClickListener(v -> {
                // Pressing follow recentres at DEFAULT_ZOOM only once a driver position has been
                // received; before that it just re-enables following.
                followDriver = true;

                if (lastDriverPosition != null) {
                    moveCameraToDriver(lastDriverPosition, DEFAULT_ZOOM);
                }
            });
        }

        btnCallDriver = findViewById(R.id.btnCallDriver);
        if (btnCallDriver != null) {
            btnCallDriver.setOnClickListener(v -> callDriver());
        }
    }

    /**
     * Opens the payment start page for serviceId in a browser. Before launching it sets
     * waitingPaymentReturn and stamps paymentVerificationStartedAt, which onResume uses to refresh
     * details when the user comes back within five minutes. No payment is recorded here; the
     * result arrives through the deep link or the server.
     */
    private void startOnlinePayment() {
        if (isEkhtiarService && !finishTimeApproved) {
            Toast.makeText(
                    this,
                    "پرداخت این سرویس پس از پایان سرویس انجام می‌شود",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (TextUtils.isEmpty(serviceId)) {
            Toast.makeText(
                    this,
                    "شناسه سرویس در دسترس نیست",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // serviceId is appended as a path segment, so Uri.Builder encodes any reserved characters
        // in it.
        Uri paymentStartUri = Uri.parse("https://payments.example")
                .buildUpon()
                .appendPath("service")
                .appendPath("payment")
                .appendPath("start")
                .appendPath(serviceId)
                .build();

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, paymentStartUri);
        browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);

        try {
            waitingPaymentReturn = true;
            paymentVerificationStartedAt = System.currentTimeMillis();

            startActivity(browserIntent);
        } catch (ActivityNotFoundException exception) {
            Toast.makeText(
                    this,
                    "مرورگر برای باز کردن صفحه پرداخت پیدا نشد",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Prefers driver_mobile and falls back to mobile from the resolved driver info. ACTION_DIAL
     * only fills in the dialer, so no call permission is needed.
     */
    private void callDriver() {
        if (driverInfoJson == null) return;

        String driverMobile = driverInfoJson.optString(
                "driver_mobile",
                driverInfoJson.optString("mobile", "")
        );

        if (TextUtils.isEmpty(driverMobile)) {
            Toast.makeText(this, "شماره راننده در دسترس نیست", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + driverMobile));
        startActivity(callIntent);
    }

    /**
     * Reads the launch extras: service id (id_service_app, else service_id), type, trip status
     * (trip_status, else service_status), driver info JSON, addresses and price. A service counts
     * as ekhtiar when its type is ekhtiar or its destination address equals one fixed text.
     * Missing extras leave the views and defaults untouched.
     */
    private void getIntentData() {
        Intent intent = getIntent();
        if (intent == null) return;

        serviceId = intent.getStringExtra("id_service_app");

        if (TextUtils.isEmpty(serviceId)) {
            serviceId = intent.getStringExtra("service_id");
        }

        serviceType = intent.getStringExtra("type_service");

        currentTripStatus = intent.getStringExtra("trip_status");

        if (TextUtils.isEmpty(currentTripStatus)) {
            currentTripStatus = intent.getStringExtra("service_status");
        }

        // Runs before any server data arrives so the cancel button reflects the launch status; an
        // empty status keeps the previous one.
        updateCancelServiceVisibility(currentTripStatus);

        // getStringExtra returns null for a missing extra, so the type is normalised to empty for
        // later code.
        if (TextUtils.isEmpty(serviceType)) {
            serviceType = "";
        }

        String driverInfoString = intent.getStringExtra("driver_info");

        if (!TextUtils.isEmpty(driverInfoString)) {
            try {
                JSONObject parsedDriverInfo = new JSONObject(driverInfoString);
                driverInfoJson = parsedDriverInfo;
                updateDriverInfoFromJson(parsedDriverInfo);
            } catch (Exception ignored) {
            }
        }

        String originAddress = intent.getStringExtra("origin_address");
        String destinationAddress = intent.getStringExtra("des_address");

        boolean isEkhtiarFromIntent = "ekhtiar".equalsIgnoreCase(serviceType)
                || "سرویس در اختیار".equals(destinationAddress);

        if (isEkhtiarFromIntent) {
            isEkhtiarService = true;
            serviceType = "ekhtiar";

            if (btnFinishEkhtiarService != null) {
                btnFinishEkhtiarService.setVisibility(View.GONE);
            }
        }

        String totalPrice = intent.getStringExtra("total_price");

        if (!TextUtils.isEmpty(originAddress)) {
            txtOriginTitle.setText(originAddress);
        }

        if (!TextUtils.isEmpty(destinationAddress)) {
            txtDestinationTitle.setText(destinationAddress);
        }

        if (!TextUtils.isEmpty(totalPrice)) {
            // totalPriceValue keeps the output of ActionClass.GetformatInteger, the same helper
            // applied again whenever it is displayed.
            totalPriceValue = ActionClass.GetformatInteger(totalPrice);
            tvPrice.setText(
                    ActionClass.SetNumberFa(ActionClass.GetformatInteger(totalPrice)) + " ریال"
            );
        }
    }

    /**
     * Resolves driver fields from a flat object or one with a nested driver object and writes
     * name, plate and car summary to the card, with placeholders when empty. Example:
     * {"name":"B","car_color":"white","driver":{"name":"A","car_color":null}} resolves to name A
     * and colour white. Each label falls back through two keys: driver_name then name, car_plate
     * then car_pelak, car_model then car_type.
     */
    private void updateDriverInfoFromJson(JSONObject driverInfo) {
        if (driverInfo == null) return;

        // Driver fields nested under "driver" take precedence over top-level ones
        JSONObject resolvedInfo = driverInfo;

        if (driverInfo.has("driver") && driverInfo.optJSONObject("driver") != null) {
            try {
                JSONObject driver = driverInfo.optJSONObject("driver");
                JSONObject merged = new JSONObject();

                Iterator<String> driverKeys = driver.keys();

                while (driverKeys.hasNext()) {
                    String key = driverKeys.next();
                    merged.put(key, driver.opt(key));
                }

                Iterator<String> rootKeys = driverInfo.keys();

                while (rootKeys.hasNext()) {
                    String key = rootKeys.next();
                    // A JSON null copied from the nested object counts as missing, so the root
                    // value fills it.
                    if (!merged.has(key) || merged.isNull(key)) {
                        merged.put(key, driverInfo.opt(key));
                    }
                }

                resolvedInfo = merged;
            } catch (Exception ignored) {
            }
        }

        // The resolved object is stored so callDriver sees the merged keys as well.
        driverInfoJson = resolvedInfo;

        String name = resolvedInfo.optString("driver_name", resolvedInfo.optString("name", ""));

        if (tvDriverName != null) {
            tvDriverName.setText(TextUtils.isEmpty(name) ? "راننده" : name);
        }

        String plate = resolvedInfo.optString("car_plate", resolvedInfo.optString("car_pelak", ""));

        if (tvCarPelak != null) {
            tvCarPelak.setText(TextUtils.isEmpty(plate) ? "---" : plate);
        }

        String model = resolvedInfo.optString("car_model", resolvedInfo.optString("car_type", ""));
        String color = resolvedInfo.optString("car_color", "");

        // Model and colour are joined with a bullet, so model X and colour white give "X • white";
        // either one alone is shown alone.
        String carSummary = "";

        if (!TextUtils.isEmpty(model)) {
            carSummary = model;
        }

        if (!TextUtils.isEmpty(color)) {
            carSummary = TextUtils.isEmpty(carSummary)
                    ? color
                    : carSummary + " • " + color;
        }

        if (txtDriverCarSummary != null) {
            txtDriverCarSummary.setText(TextUtils.isEmpty(carSummary) ? "---" : carSummary);
        }
    }

    /**
     * Puts the payment row into its pre-approval state for ekhtiar services: base-price label, the
     * stored price, fixed explanatory texts, and a disabled, dimmed row with every child disabled.
     * It forces unpaid-and-locked so the click listener refuses changes. Non-ekhtiar services
     * return at once.
     */
    private void updateEkhtiarPaymentUi() {
        if (!isEkhtiarService) return;

        if (tvPriceLabel != null) {
            tvPriceLabel.setText("قیمت پایه");
        }

        if (tvPrice != null && !TextUtils.isEmpty(totalPriceValue)) {
            tvPrice.setText(
                    ActionClass.SetNumberFa(ActionClass.GetformatInteger(totalPriceValue)) + " ریال"
            );
        }

        if (tvPaymentMethod != null) {
            tvPaymentMethod.setText("پرداخت پس از تایید زمان");
        }

        if (tvPaymentStatus != null) {
            tvPaymentStatus.setText("مبلغ نهایی پس از پایان سرویس محاسبه می‌شود");
            tvPaymentStatus.setVisibility(View.VISIBLE);
        }

        paymentPaid = false;
        paymentMethodLocked = true;

        if (paymentMethodRow != null) {
            paymentMethodRow.setEnabled(false);
            paymentMethodRow.setClickable(false);
            paymentMethodRow.setFocusable(false);
            paymentMethodRow.setAlpha(0.78f);
            setChildrenEnabled(paymentMethodRow, false);
        }
    }

    /**
     * Loads the service record and reconciles local state with it; requires a serviceId and a
     * stored token. The reply drives, in order: the ekhtiar finish-time state, car class and
     * service type, the ekhtiar tariff, the start time, origin and destination, the shown price,
     * the payment state and finally the map markers. Any parse error abandons the rest of the
     * update, and a failed request changes nothing.
     */
    private void fetchServiceDetailsFromServer() {
        if (TextUtils.isEmpty(serviceId)) return;

        InfoAction infoAction = new InfoAction(this);
        String token = infoAction.GetInfo("token");

        if (TextUtils.isEmpty(token)) return;

        ApiInterface apiInterface = NetworkClient.getRetrofit().create(ApiInterface.class);

        Call<okhttp3.ResponseBody> call = apiInterface.getServiceDetails(
                token,
                serviceId
        );

        call.enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    return;
                }

                try {
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);

                    String finishTimeStatus = json.optString("finish_time_status", "");
                    String driverApprovalStatus = json.optString("driver_approval_status", "");
                    String serviceEndTime = json.optString("service_end_time", "");
                    int finalServiceMinutes = json.optInt("final_service_minutes", 0);
                    int finalServicePrice = json.optInt("final_service_price", 0);

                    // Opened by the payment link alone, no extra has told the service type yet.
                    String serverServiceType = json.optString("type_service", json.optString("service_type", ""));
                    if ("ekhtiar".equalsIgnoreCase(serverServiceType)) {
                        isEkhtiarService = true;
                    }

                    // If approval is already known locally it is kept, and server values only
                    // refine it when the server also reports approval. Otherwise, unless a
                    // rejection is known locally, the server's waiting, approved or rejected
                    // status is adopted.
                    if (isEkhtiarService) {
                        if (finishTimeApproved) {
                            // Local approval the server does not yet confirm: the approved values
                            // stay, and any blank or non-positive one is filled from the pending
                            // proposal.
                            if (!FINISH_TIME_STATUS_APPROVED.equalsIgnoreCase(finishTimeStatus)
                                    && !DRIVER_APPROVAL_APPROVED.equalsIgnoreCase(driverApprovalStatus)) {
                                if (TextUtils.isEmpty(approvedFinishTimeText)) {
                                    approvedFinishTimeText = pendingFinishTimeText;
                                }

                                if (approvedFinishMinutes <= 0) {
                                    approvedFinishMinutes = pendingFinishMinutes;
                                }

                                if (approvedFinalPrice <= 0) {
                                    approvedFinalPrice = pendingFinalPrice;
                                }
                            } else {
                                // Server confirms approval: each non-empty or positive server
                                // value replaces the stored one, so a zero price in the reply
                                // keeps the earlier price.
                                approvedFinishTimeText = !TextUtils.isEmpty(serviceEndTime)
                                        ? serviceEndTime
                                        : approvedFinishTimeText;

                                approvedFinishMinutes = finalServiceMinutes > 0
                                        ? finalServiceMinutes
                                        : approvedFinishMinutes;

                                approvedFinalPrice = finalServicePrice > 0
                                        ? finalServicePrice
                                        : approvedFinalPrice;

                                if (approvedFinalPrice > 0) {
                                    totalPriceValue = String.valueOf(approvedFinalPrice);
                                }
                            }

                            // Shows the approved status, then the end time with the formatted
                            // price appended; with no positive price only the time is shown.
                            runOnUiThread(() -> {
                                if (txtTripStatus != null) {
                                    txtTripStatus.setText("زمان پایان سرویس توسط راننده تأیید شد");
                                }

                                if (txtTrackingMeta != null) {
                                    String priceText = approvedFinalPrice > 0
                                            ? ActionClass.SetNumberFa(
                                            ActionClass.GetformatInteger(String.valueOf(approvedFinalPrice))
                                    ) + " ریال"
                                            : "";

                                    txtTrackingMeta.setText(
                                            "زمان پایان: "
                                                    + approvedFinishTimeText
                                                    + (priceText.isEmpty()
                                                    ? ""
                                                    : " • مبلغ: " + priceText)
                                    );
                                }

                                if (isEkhtiarService) {
                                    enableEkhtiarPaymentAfterApproval();
                                }

                                if (approvedFinalPrice > 0 && tvPrice != null) {
                                    tvPrice.setText(
                                            ActionClass.SetNumberFa(
                                                    ActionClass.GetformatInteger(String.valueOf(approvedFinalPrice))
                                            ) + " ریال"
                                    );
                                }
                            });
                        } else if (!finishTimeRejected) {
                            if (FINISH_TIME_STATUS_WAITING.equalsIgnoreCase(finishTimeStatus)
                                    || DRIVER_APPROVAL_WAITING.equalsIgnoreCase(driverApprovalStatus)) {
                                finishTimeApprovalWaiting = true;
                                finishTimeApproved = false;
                                finishTimeRejected = false;

                                // The server's proposal becomes the pending values shown in the
                                // waiting text.
                                pendingFinishTimeText = serviceEndTime;
                                pendingFinishMinutes = finalServiceMinutes;
                                pendingFinalPrice = finalServicePrice;

                                showWaitingForFinishTimeApproval();
                            } else if (FINISH_TIME_STATUS_APPROVED.equalsIgnoreCase(finishTimeStatus)
                                    || DRIVER_APPROVAL_APPROVED.equalsIgnoreCase(driverApprovalStatus)) {
                                finishTimeApprovalWaiting = false;
                                finishTimeApproved = true;
                                finishTimeRejected = false;

                                approvedFinishTimeText = serviceEndTime;
                                approvedFinishMinutes = finalServiceMinutes;
                                approvedFinalPrice = finalServicePrice;
                                // Copied into the calculation fields too, so later reads of
                                // finalEkhtiarMinutes and finalEkhtiarPrice match the approval.
                                finalEkhtiarMinutes = approvedFinishMinutes;
                                finalEkhtiarPrice = approvedFinalPrice;
                                serviceEndTimeText = approvedFinishTimeText;

                                if (approvedFinalPrice > 0) {
                                    totalPriceValue = String.valueOf(approvedFinalPrice);
                                }

                                enableEkhtiarPaymentAfterApproval();

                                runOnUiThread(() -> {
                                    if (txtTripStatus != null) {
                                        txtTripStatus.setText("زمان پایان سرویس توسط راننده تأیید شد");
                                    }

                                    if (txtTrackingMeta != null) {
                                        String priceText = approvedFinalPrice > 0
                                                ? ActionClass.SetNumberFa(
                                                ActionClass.GetformatInteger(String.valueOf(approvedFinalPrice))
                                        ) + " ریال"
                                                : "";

                                        txtTrackingMeta.setText(
                                                "زمان پایان: "
                                                        + approvedFinishTimeText
                                                        + (priceText.isEmpty()
                                                        ? ""
                                                        : " • مبلغ: " + priceText)
                                        );
                                    }

                                    if (approvedFinalPrice > 0 && tvPrice != null) {
                                        tvPrice.setText(
                                                ActionClass.SetNumberFa(
                                                        ActionClass.GetformatInteger(String.valueOf(approvedFinalPrice))
                                                ) + " ریال"
                                        );
                                    }
                                });
                            } else if (FINISH_TIME_STATUS_REJECTED.equalsIgnoreCase(finishTimeStatus)
                                    || DRIVER_APPROVAL_REJECTED.equalsIgnoreCase(driverApprovalStatus)) {
                                handleFinishTimeRejected();
                            }
                        }
                    }

                    // type_car defaults to normal when absent; an empty value keeps the previous
                    // class.
                    String serverTypeCar = json.optString("type_car", "normal");
                    if (!TextUtils.isEmpty(serverTypeCar)) {
                        typeServiceCar = serverTypeCar;
                    }

                    if (!TextUtils.isEmpty(serverServiceType)) {
                        serviceType = serverServiceType;
                    }

                    // Checked on the possibly updated serviceType, so either the intent or the
                    // server can mark the service as ekhtiar; the tariff is read only in that
                    // case.
                    if ("ekhtiar".equalsIgnoreCase(serviceType)) {
                        isEkhtiarService = true;

                        JSONObject ekhtiarPrice = json.optJSONObject("ekhtiar_price");

                        if (ekhtiarPrice != null) {
                            ekhtiarMinTimeNormal = ekhtiarPrice.optInt("min_time_service", 0);
                            ekhtiarPriceTimeNormal = ekhtiarPrice.optInt("price_time_normal", 0);

                            ekhtiarMinTimeVip = ekhtiarPrice.optInt("min_time_service_vip", 0);
                            ekhtiarPriceTimeVip = ekhtiarPrice.optInt("price_time_vip", 0);
                        }
                    }

                    // time_service is parsed as hours and minutes of today; an unparseable value
                    // still replaces the stored text but keeps the previous start time.
                    String serverTimeService = json.optString("time_service", "");

                    if (!TextUtils.isEmpty(serverTimeService)) {
                        serviceStartTimeText = serverTimeService.trim();
                        long parsedServiceStartTime = parseServiceStartTime(serviceStartTimeText);

                        if (parsedServiceStartTime > 0) {
                            serviceStartTimeMillis = parsedServiceStartTime;
                        }
                    }

                    // getJSONObject throws if origin is not an object, which ends the whole update
                    // through the catch below.
                    if (json.has("origin")) {
                        JSONObject origin = json.getJSONObject("origin");

                        if (origin.has("lat")) {
                            originLat = origin.optDouble("lat", 0);
                        }

                        if (origin.has("lng")) {
                            originLng = origin.optDouble("lng", 0);
                        }

                        if (origin.has("address") && !origin.isNull("address")) {
                            String originAddress = origin.getString("address");
                            txtOriginTitle.setText(originAddress);
                        }
                    }

                    if (json.has("des")) {
                        JSONObject des = json.getJSONObject("des");

                        if (des.has("lat")) {
                            destinationLat = des.optDouble("lat", 0);
                        }

                        if (des.has("lng")) {
                            destinationLng = des.optDouble("lng", 0);
                        }

                        if (des.has("address") && !des.isNull("address")) {
                            String destinationAddress = des.getString("address");
                            txtDestinationTitle.setText(destinationAddress);
                        }
                    }

                    // Price precedence: a positive final_service_price wins for ekhtiar services,
                    // otherwise total_price when the key is present.
                    if (isEkhtiarService && finalServicePrice > 0) {
                        totalPriceValue = String.valueOf(finalServicePrice);

                        if (tvPrice != null) {
                            tvPrice.setText(
                                    ActionClass.SetNumberFa(
                                            ActionClass.GetformatInteger(String.valueOf(finalServicePrice))
                                    ) + " ریال"
                            );
                        }
                    } else if (json.has("total_price")) {
                        String serverPrice = json.optString("total_price");
                        totalPriceValue = serverPrice;

                        if (tvPrice != null && !TextUtils.isEmpty(serverPrice)) {
                            tvPrice.setText(
                                    ActionClass.SetNumberFa(
                                            ActionClass.GetformatInteger(serverPrice)
                                    ) + " ریال"
                            );
                        }
                    }

                    // Regular services and approved ekhtiar services take their payment state from
                    // the server; every other ekhtiar state is reset to unpaid, has its cache
                    // cleared and shows the pre-approval row.
                    if (!isEkhtiarService) {
                        applyPaymentStateFromServer(json);
                        updatePaymentMethodUi();
                    } else if (finishTimeApproved) {
                        applyPaymentStateFromServer(json);
                        updatePaymentMethodUi();
                    } else if (finishTimeRejected || finishTimeApprovalWaiting) {
                        resetPaymentState();
                        clearCachedPaymentState();
                        updateEkhtiarPaymentUi();
                    } else {
                        resetPaymentState();
                        clearCachedPaymentState();
                        updateEkhtiarPaymentUi();
                    }

                    // Markers are placed once coordinates are known; this does nothing until the
                    // map style has loaded, and initMap places them again at that point.
                    addOriginDestinationMarkers();

                } catch (Exception ignored) {
                }
            }

            @Override
            public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
            }
        });
    }

    /**
     * Opens the method picker showing the amount due. Tapping a choice only changes
     * selectedPaymentMethod and the card highlight; nothing is recorded until continue, which
     * dismisses the sheet and starts either the browser payment or the cash confirmation. A choice
     * made before dismissing without continuing stays in selectedPaymentMethod.
     */
    private void showPaymentMethodBottomSheet() {
        if (isEkhtiarService && !finishTimeApproved) {
            Toast.makeText(
                    this,
                    "پرداخت این سرویس پس از پایان سرویس انجام می‌شود",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (paymentMethodLocked) {
            Toast.makeText(
                    this,
                    "روش پرداخت برای این سفر نهایی شده است",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);

        View sheetView = getLayoutInflater().inflate(
                R.layout.layout_payment_method,
                null
        );

        bottomSheetDialog.setContentView(sheetView);

        TextView tvPaymentAmount = sheetView.findViewById(R.id.tvPaymentAmount);
        MaterialCardView cardCashPayment = sheetView.findViewById(R.id.cardCashPayment);
        MaterialCardView cardOnlinePayment = sheetView.findViewById(R.id.cardOnlinePayment);
        RadioButton rbCashPayment = sheetView.findViewById(R.id.rbCashPayment);
        RadioButton rbOnlinePayment = sheetView.findViewById(R.id.rbOnlinePayment);
        MaterialButton btnPaymentContinue = sheetView.findViewById(R.id.btnPaymentContinue);

        if (tvPaymentAmount != null) {
            tvPaymentAmount.setText(
                    TextUtils.isEmpty(totalPriceValue)
                            ? "مبلغ قابل پرداخت: --"
                            : "مبلغ قابل پرداخت: "
                            + ActionClass.SetNumberFa(ActionClass.GetformatInteger(totalPriceValue))
                            + " ریال"
            );
        }

        boolean onlineSelected = PAYMENT_METHOD_ONLINE.equals(selectedPaymentMethod);

        applyPaymentSelectionUi(
                cardCashPayment,
                cardOnlinePayment,
                rbCashPayment,
                rbOnlinePayment,
                btnPaymentContinue,
                onlineSelected
        );

        View.OnClickListener cashSelectedListener = v -> {
            selectedPaymentMethod = PAYMENT_METHOD_CASH;

            applyPaymentSelectionUi(
                    cardCashPayment,
                    cardOnlinePayment,
                    rbCashPayment,
                    rbOnlinePayment,
                    btnPaymentContinue,
                    false
            );
        };

        View.OnClickListener onlineSelectedListener = v -> {
            selectedPaymentMethod = PAYMENT_METHOD_ONLINE;

            applyPaymentSelectionUi(
                    cardCashPayment,
                    cardOnlinePayment,
                    rbCashPayment,
                    rbOnlinePayment,
                    btnPaymentContinue,
                    true
            );
        };

        if (cardCashPayment != null) {
            cardCashPayment.setOnClickListener(cashSelectedListener);
        }

        if (rbCashPayment != null) {
            rbCashPayment.setOnClickListener(cashSelectedListener);
        }

        if (cardOnlinePayment != null) {
            cardOnlinePayment.setOnClickListener(onlineSelectedListener);
        }

        if (rbOnlinePayment != null) {
            rbOnlinePayment.setOnClickListener(onlineSelectedListener);
        }

        if (btnPaymentContinue != null) {
            btnPaymentContinue.setOnClickListener(v -> {
                // Refreshes the row with the newly chosen method before leaving the sheet.
                updatePaymentMethodUi();

                if (PAYMENT_METHOD_ONLINE.equals(selectedPaymentMethod)) {
                    bottomSheetDialog.dismiss();
                    startOnlinePayment();
                } else {
                    bottomSheetDialog.dismiss();
                    confirmCashPayment();
                }
            });
        }

        bottomSheetDialog.show();
    }

    /**
     * Marks cash as paid and locked locally and caches that at once, then registers it with the
     * server; registerCashPaymentOnServer reverts paid and locked if the server does not confirm.
     * The guards match the online path: an ekhtiar service before approval and a missing serviceId
     * are refused.
     */
    private void confirmCashPayment() {
        if (isEkhtiarService && !finishTimeApproved) {
            Toast.makeText(
                    this,
                    "پرداخت این سرویس پس از پایان سرویس انجام می‌شود",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (TextUtils.isEmpty(serviceId)) {
            Toast.makeText(
                    this,
                    "شناسه سرویس در دسترس نیست",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        selectedPaymentMethod = PAYMENT_METHOD_CASH;

        paymentPaid = true;
        paymentMethodLocked = true;

        saveCachedPaymentState();
        updatePaymentMethodUi();

        Toast.makeText(
                this,
                "پرداخت نقدی تایید شد",
                Toast.LENGTH_SHORT
        ).show();

        registerCashPaymentOnServer();
    }

    /**
     * Sends the cash confirmation. Any non-success outcome, whether an HTTP error, an empty body,
     * a status other than success, an unparseable reply or a network failure, clears paid and
     * locked and refreshes the row. A missing token or serviceId returns without a request,
     * leaving the local state as set by confirmCashPayment.
     */
    private void registerCashPaymentOnServer() {
        InfoAction infoAction = new InfoAction(this);
        String token = infoAction.GetInfo("token");

        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(serviceId)) {
            return;
        }

        ApiInterface apiInterface = NetworkClient.getRetrofit().create(ApiInterface.class);

        Call<okhttp3.ResponseBody> call = apiInterface.confirmCashPayment(
                token,
                serviceId
        );

        call.enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    paymentPaid = false;
                    paymentMethodLocked = false;

                    updatePaymentMethodUi();

                    Toast.makeText(
                            TrackingActivity.this,
                            "خطا در ارتباط با سرور",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }

                try {
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);

                    String status = json.optString("status", "error");

                    if (PAYMENT_STATUS_SUCCESS.equals(status)) {
                        Toast.makeText(
                                TrackingActivity.this,
                                "پرداخت نقدی تایید شد",
                                Toast.LENGTH_SHORT
                        ).show();
                    } else {
                        paymentPaid = false;
                        paymentMethodLocked = false;

                        updatePaymentMethodUi();

                        Toast.makeText(
                                TrackingActivity.this,
                                "خطا در ثبت پرداخت نقدی",
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                } catch (Exception e) {
                    paymentPaid = false;
                    paymentMethodLocked = false;

                    updatePaymentMethodUi();

                    Toast.makeText(
                            TrackingActivity.this,
                            "پاسخ سرور نامعتبر",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }

            @Override
            public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
                paymentPaid = false;
                paymentMethodLocked = false;

                updatePaymentMethodUi();

                Toast.makeText(
                        TrackingActivity.this,
                        "خطا در ارتباط با سرور",
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    /**
     * Highlights the chosen card with a green 2 dp stroke and gives the other a gray 1 dp stroke,
     * checks the matching radio button and sets the continue label for the method. Both radio
     * states are set explicitly on every call.
     */
    private void applyPaymentSelectionUi(
            MaterialCardView cardCashPayment,
            MaterialCardView cardOnlinePayment,
            RadioButton rbCashPayment,
            RadioButton rbOnlinePayment,
            MaterialButton btnPaymentContinue,
            boolean onlineSelected
    ) {
        if (rbCashPayment != null) {
            rbCashPayment.setChecked(!onlineSelected);
        }

        if (rbOnlinePayment != null) {
            rbOnlinePayment.setChecked(onlineSelected);
        }

        if (cardCashPayment != null) {
            cardCashPayment.setStrokeColor(
                    ContextCompat.getColor(
                            this,
                            onlineSelected ? R.color.gray : R.color.green
                    )
            );
            cardCashPayment.setStrokeWidth(
                    dpToPx(onlineSelected ? 1 : 2)
            );
        }

        if (cardOnlinePayment != null) {
            cardOnlinePayment.setStrokeColor(
                    ContextCompat.getColor(
                            this,
                            onlineSelected ? R.color.green : R.color.gray
                    )
            );
            cardOnlinePayment.setStrokeWidth(
                    dpToPx(onlineSelected ? 2 : 1)
            );
        }

        if (btnPaymentContinue != null) {
            btnPaymentContinue.setText(
                    onlineSelected
                            ? "ادامه و پرداخت آنلاین"
                            : "تأیید پرداخت نقدی"
            );
        }
    }

    /**
     * Decides paid state from a server reply. The method is payment_method, else type_pay, else
     * cash. It counts as paid when is_paid or paid is true, payment_paid is 1, or payment_status
     * or online_payment_status says paid or success (payment_status also accepts cash_confirmed).
     * Paid locks the method and caches it; unpaid resets and clears the cache, except inside the
     * online grace window.
     */
    private void applyPaymentStateFromServer(JSONObject json) {
        // An ekhtiar service before approval is reset whatever the server reports.
        if (isEkhtiarService && !finishTimeApproved) {
            resetPaymentState();
            clearCachedPaymentState();
            updateEkhtiarPaymentUi();
            return;
        }

        if (json == null) return;

        String serverPaymentMethod = json.optString(
                "payment_method",
                ""
        );

        if (TextUtils.isEmpty(serverPaymentMethod)) {
            serverPaymentMethod = json.optString(
                    "type_pay",
                    PAYMENT_METHOD_CASH
            );
        }

        if (TextUtils.isEmpty(serverPaymentMethod)) {
            serverPaymentMethod = PAYMENT_METHOD_CASH;
        }

        String paymentStatus = json.optString(
                "payment_status",
                "unpaid"
        );

        String onlinePaymentStatus = json.optString(
                "online_payment_status",
                ""
        );

        boolean isPaidFlag =
                json.optBoolean("is_paid", false)
                        || json.optBoolean("paid", false)
                        || json.optInt("payment_paid", 0) == 1;

        boolean isCashMethod =
                PAYMENT_METHOD_CASH.equalsIgnoreCase(serverPaymentMethod);

        boolean isPaymentStatusPaid =
                PAYMENT_STATUS_PAID.equalsIgnoreCase(paymentStatus)
                        || PAYMENT_STATUS_SUCCESS.equalsIgnoreCase(paymentStatus)
                        || PAYMENT_STATUS_CASH_CONFIRMED.equalsIgnoreCase(paymentStatus)
                        || PAYMENT_STATUS_PAID.equalsIgnoreCase(onlinePaymentStatus)
                        || PAYMENT_STATUS_SUCCESS.equalsIgnoreCase(onlinePaymentStatus);

        boolean isVerifiedPaid = isPaidFlag || isPaymentStatusPaid;

        // Example: payment_method "card" with payment_status "paid" becomes online, paid and
        // locked, because only the cash value is matched by name.
        if (isVerifiedPaid) {
            selectedPaymentMethod = isCashMethod
                    ? PAYMENT_METHOD_CASH
                    : PAYMENT_METHOD_ONLINE;

            paymentPaid = true;
            paymentMethodLocked = true;

            paymentVerificationPending = false;
            paymentVerificationStartedAt = 0;

            saveCachedPaymentState();
        } else {
            // Keep the locally confirmed online payment while the server may still be verifying it
            if (paymentVerificationPending
                    && paymentPaid
                    && paymentMethodLocked
                    && PAYMENT_METHOD_ONLINE.equals(selectedPaymentMethod)
                    && System.currentTimeMillis() - paymentVerificationStartedAt <= PAYMENT_VERIFICATION_GRACE_MS) {
                return;
            }

            // After the reset the server's method becomes the selection, while paid and locked
            // stay cleared.
            resetPaymentState();

            selectedPaymentMethod = isCashMethod
                    ? PAYMENT_METHOD_CASH
                    : PAYMENT_METHOD_ONLINE;

            clearCachedPaymentState();
        }
    }

    /**
     * Lets the passenger pick a finish time for an ekhtiar service and previews duration and
     * price. It refuses while waiting, after approval, when a sheet is already open, or before a
     * start time is known, the last also re-fetching details. Confirming recomputes everything
     * from the start time and the picked clock time, stores the proposal in the pending fields and
     * submits it.
     */
    private void showFinishEkhtiarServiceBottomSheet() {
        if (!isEkhtiarService) return;

        if (finishTimeApprovalWaiting) {
            Toast.makeText(
                    this,
                    "در حال حاضر منتظر تأیید راننده هستیم",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (finishTimeApproved) {
            Toast.makeText(
                    this,
                    "زمان پایان این سرویس قبلاً توسط راننده تأیید شده است",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (finishSheetShowing) {
            return;
        }

        if (serviceStartTimeMillis <= 0) {
            Toast.makeText(
                    this,
                    "ساعت شروع سرویس هنوز دریافت نشده است",
                    Toast.LENGTH_LONG
            ).show();

            fetchServiceDetailsFromServer();
            return;
        }

        finishSheetShowing = true;

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);

        View sheetView = getLayoutInflater().inflate(
                R.layout.bottom_sheet_finish_ekhtiar_service,
                null
        );

        bottomSheetDialog.setContentView(sheetView);

        TextView tvStartTime = sheetView.findViewById(R.id.tvStartTime);
        TextView tvFinishTime = sheetView.findViewById(R.id.tvFinishTime);
        TextView tvFinishDuration = sheetView.findViewById(R.id.tvFinishDuration);
        TextView tvFinalPrice = sheetView.findViewById(R.id.tvFinalPrice);
        TextView tvEkhtiarPriceDescription = sheetView.findViewById(R.id.tvEkhtiarPriceDescription);

        View cardFinishTime = sheetView.findViewById(R.id.cardFinishTime);
        MaterialButton btnConfirmFinish = sheetView.findViewById(R.id.btnConfirmFinishEkhtiar);

        tvStartTime.setText(formatTime(serviceStartTimeMillis));

        // The initial finish time is now, truncated to the minute to match the start time's
        // precision.
        Calendar selectedFinishCalendar = Calendar.getInstance();
        selectedFinishCalendar.set(Calendar.SECOND, 0);
        selectedFinishCalendar.set(Calendar.MILLISECOND, 0);

        serviceEndTimeText = formatTime(selectedFinishCalendar.getTimeInMillis());
        tvFinishTime.setText(serviceEndTimeText);

        updateEkhtiarFinishCalculation(
                tvFinishDuration,
                tvFinalPrice,
                tvEkhtiarPriceDescription,
                serviceStartTimeMillis,
                selectedFinishCalendar.getTimeInMillis()
        );

        // Only the hour and minute of the calendar change, so its date stays today even when the
        // picked time is before the start; the past-midnight case is handled when the duration is
        // computed.
        View.OnClickListener openFinishTimePicker = v -> {
            WheelTimePickerDialog wheelTimePickerDialog = new WheelTimePickerDialog(
                    TrackingActivity.this,
                    selectedHour,
                    selectedMinute,
                    (hour, minute) -> {
                        selectedHour = hour;
                        selectedMinute = minute;

                        selectedFinishCalendar.set(Calendar.HOUR_OF_DAY, selectedHour);
                        selectedFinishCalendar.set(Calendar.MINUTE, selectedMinute);
                        selectedFinishCalendar.set(Calendar.SECOND, 0);
                        selectedFinishCalendar.set(Calendar.MILLISECOND, 0);

                        serviceEndTimeText = formatTime(selectedFinishCalendar.getTimeInMillis());
                        tvFinishTime.setText(serviceEndTimeText);

                        updateEkhtiarFinishCalculation(
                                tvFinishDuration,
                                tvFinalPrice,
                                tvEkhtiarPriceDescription,
                                serviceStartTimeMillis,
                                selectedFinishCalendar.getTimeInMillis()
                        );
                    }
            );

            wheelTimePickerDialog.show();
        };

        if (cardFinishTime != null) {
            cardFinishTime.setOnClickListener(openFinishTimePicker);
        }

        if (tvFinishTime != null) {
            tvFinishTime.setOnClickListener(openFinishTimePicker);
        }

        if (btnConfirmFinish != null) {
            btnConfirmFinish.setOnClickListener(v -> {
                if (submittingFinishTime) {
                    Toast.makeText(
                            this,
                            "در حال ارسال زمان پایان...",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }

                if (finishTimeApprovalWaiting) {
                    Toast.makeText(
                            this,
                            "در حال حاضر منتظر تأیید راننده هستیم",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }

                long startMillis = serviceStartTimeMillis;
                long finishMillis = selectedFinishCalendar.getTimeInMillis();

                Calendar startCalendar = Calendar.getInstance();
                startCalendar.setTimeInMillis(startMillis);

                Calendar finishCalendarFixed = Calendar.getInstance();
                finishCalendarFixed.setTimeInMillis(finishMillis);

                // Compared as minutes since midnight because both calendars carry today's date.
                int startTotalMinutes =
                        startCalendar.get(Calendar.HOUR_OF_DAY) * 60
                                + startCalendar.get(Calendar.MINUTE);

                int finishTotalMinutes =
                        finishCalendarFixed.get(Calendar.HOUR_OF_DAY) * 60
                                + finishCalendarFixed.get(Calendar.MINUTE);

                // A finish time earlier than the start means the service ran past midnight
                if (finishTotalMinutes < startTotalMinutes) {
                    finishCalendarFixed.add(Calendar.DAY_OF_YEAR, 1);
                    finishMillis = finishCalendarFixed.getTimeInMillis();
                }

                // Example: start 23:30 (1410 minutes), finish picked 00:15 (15 minutes); 15 <
                // 1410, so a day is added and the difference is 45 minutes.
                long diffMillis = finishMillis - startMillis;

                if (diffMillis < 0) {
                    Toast.makeText(
                            this,
                            "ساعت پایان نمی‌تواند قبل از ساعت شروع باشد",
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // Minutes round up: 90,500 ms is one whole minute plus a remainder, giving 2.
                long minutesLong = diffMillis / (1000 * 60);

                if (diffMillis % (1000 * 60) > 0) {
                    minutesLong++;
                }

                int durationMinutes = (int) minutesLong;

                int minServiceMinutes = 0;
                int pricePerMinute = 0;

                if ("vip".equalsIgnoreCase(typeServiceCar)) {
                    minServiceMinutes = ekhtiarMinTimeVip;
                    pricePerMinute = ekhtiarPriceTimeVip;
                } else {
                    minServiceMinutes = ekhtiarMinTimeNormal;
                    pricePerMinute = ekhtiarPriceTimeNormal;
                }

                // The tariff must be loaded; otherwise the confirmation is refused and details are
                // fetched again.
                if (minServiceMinutes <= 0 || pricePerMinute <= 0) {
                    Toast.makeText(
                            this,
                            "اطلاعات قیمت سرویس هنوز دریافت نشده است",
                            Toast.LENGTH_LONG
                    ).show();

                    fetchServiceDetailsFromServer();
                    return;
                }

                // Billing never goes below the minimum: with a minimum of 60 and a per-minute
                // price of 5000, a 45-minute service bills 60 × 5000 = 300,000 and a 75-minute one
                // 375,000.
                finalEkhtiarMinutes = Math.max(durationMinutes, minServiceMinutes);
                ekhtiarMinimumTimeApplied = durationMinutes < minServiceMinutes;

                finalEkhtiarPrice = finalEkhtiarMinutes * pricePerMinute;

                serviceEndTimeText = formatTime(finishMillis);

                pendingFinishTimeText = serviceEndTimeText;
                pendingFinishTimeMillis = finishMillis;
                pendingFinishMinutes = finalEkhtiarMinutes;
                pendingFinalPrice = finalEkhtiarPrice;

                // The server receives the finish hour and minute as picked, together with the
                // computed duration and price.
                int finishHourForServer = finishCalendarFixed.get(Calendar.HOUR_OF_DAY);
                int finishMinuteForServer = finishCalendarFixed.get(Calendar.MINUTE);

                // The sheet closes before the request; a failed submission leaves nothing waiting,
                // so the passenger can reopen the sheet and try again.
                bottomSheetDialog.dismiss();
                finishSheetShowing = false;

                submitFinishTimeToServer(
                        finishHourForServer,
                        finishMinuteForServer,
                        serviceEndTimeText,
                        finishMillis,
                        finalEkhtiarMinutes,
                        finalEkhtiarPrice
                );
            });
        }

        bottomSheetDialog.setOnDismissListener(dialog -> finishSheetShowing = false);
        bottomSheetDialog.show();
    }

    /**
     * Sends the proposed finish time, duration and price. Only a success status with the message
     * waiting_driver_approval enters the waiting state, taking finish_time, duration_minutes and
     * final_price from the reply's data when present and the submitted values otherwise. Known
     * error messages map to specific toasts, and submittingFinishTime is cleared on every response
     * and on failure.
     */
    private void submitFinishTimeToServer(
            int finishHour,
            int finishMinute,
            String finishTimeText,
            long finishTimeMillis,
            int finalMinutes,
            int finalPrice
    ) {
        if (submittingFinishTime) return;

        if (TextUtils.isEmpty(serviceId)) {
            Toast.makeText(
                    this,
                    "شناسه سرویس در دسترس نیست",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        InfoAction infoAction = new InfoAction(this);
        String token = infoAction.GetInfo("token");

        if (TextUtils.isEmpty(token)) {
            Toast.makeText(
                    this,
                    "اطلاعات ورود در دسترس نیست",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        submittingFinishTime = true;

        ApiInterface apiInterface = NetworkClient.getRetrofit().create(ApiInterface.class);

        Call<okhttp3.ResponseBody> call = apiInterface.submitFinishTime(
                token,
                serviceId,
                finishHour,
                finishMinute,
                finishTimeText,
                finalMinutes,
                finalPrice
        );

        call.enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                submittingFinishTime = false;

                if (!response.isSuccessful() || response.body() == null) {
                    Toast.makeText(
                            TrackingActivity.this,
                            "ارسال زمان پایان سرویس ناموفق بود",
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                try {
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);

                    String status = json.optString("status", "");
                    String message = json.optString("message", "");

                    if ("success".equalsIgnoreCase(status)
                            && "waiting_driver_approval".equalsIgnoreCase(message)) {
                        JSONObject data = json.optJSONObject("data");

                        if (data != null) {
                            // The reply's values, when present, override the submitted ones and
                            // are what the waiting text shows.
                            pendingFinishTimeText = data.optString("finish_time", finishTimeText);
                            pendingFinishMinutes = data.optInt("duration_minutes", finalMinutes);
                            pendingFinalPrice = data.optInt("final_price", finalPrice);
                        } else {
                            pendingFinishTimeText = finishTimeText;
                            pendingFinishMinutes = finalMinutes;
                            pendingFinalPrice = finalPrice;
                        }

                        pendingFinishTimeMillis = finishTimeMillis;

                        finishTimeApprovalWaiting = true;
                        finishTimeApproved = false;
                        finishTimeRejected = false;

                        showWaitingForFinishTimeApproval();

                        Toast.makeText(
                                TrackingActivity.this,
                                "زمان پایان برای تأیید راننده ارسال شد",
                                Toast.LENGTH_SHORT
                        ).show();
                    } else {
                        String errorMessage = "ثبت زمان پایان سرویس ناموفق بود";

                        // Unknown messages, including an empty one, keep the generic error text.
                        switch (message) {
                            case "token":
                                errorMessage = "توکن نامعتبر است";
                                break;
                            case "service_id":
                                errorMessage = "شناسه سرویس ارسال نشده است";
                                break;
                            case "service_not_found":
                                errorMessage = "سرویس پیدا نشد";
                                break;
                            case "driver_server_error":
                                errorMessage = "ارتباط با سرور راننده برقرار نشد";
                                break;
                        }

                        Toast.makeText(
                                TrackingActivity.this,
                                errorMessage,
                                Toast.LENGTH_LONG
                        ).show();
                    }

                } catch (Exception e) {
                    Toast.makeText(
                            TrackingActivity.this,
                            "پاسخ سرور قابل پردازش نیست",
                            Toast.LENGTH_LONG
                    ).show();
                }
            }

            @Override
            public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
                submittingFinishTime = false;

                Toast.makeText(
                        TrackingActivity.this,
                        "خطا در ارتباط با سرور",
                        Toast.LENGTH_LONG
                ).show();
            }
        });
    }

    /**
     * Enters the waiting state and reflects it: status text, the proposed time in the meta line
     * and a disabled, faded finish button. While the flag stays set, updateStatusText keeps
     * showing the waiting text.
     */
    private void showWaitingForFinishTimeApproval() {
        finishTimeApprovalWaiting = true;
        finishTimeApproved = false;
        finishTimeRejected = false;

        if (txtTripStatus != null) {
            txtTripStatus.setText("در انتظار تأیید زمان پایان توسط راننده");
        }

        if (txtTrackingMeta != null) {
            txtTrackingMeta.setText("زمان پایان پیشنهادی: " + pendingFinishTimeText);
        }

        if (btnFinishEkhtiarService != null) {
            btnFinishEkhtiarService.setEnabled(false);
            btnFinishEkhtiarService.setAlpha(0.55f);
        }
    }

    /**
     * Applies a driver approval. Each field comes from the message when present, else from the
     * pending proposal, so a message without final_service_price keeps the proposed price. A
     * positive price becomes the price shown and paid; the labels are updated through
     * runOnUiThread and payment is unlocked.
     */
    private void handleFinishTimeApproved(JSONObject approvalData) {
        finishTimeApprovalWaiting = false;
        finishTimeApproved = true;
        finishTimeRejected = false;
        lastLiveStatusTime = System.currentTimeMillis();

        if (approvalData != null) {
            approvedFinishTimeText = approvalData.optString(
                    "service_end_time",
                    pendingFinishTimeText
            );

            approvedFinishTimeMillis = approvalData.optLong(
                    "service_end_time_millis",
                    pendingFinishTimeMillis
            );

            approvedFinishMinutes = approvalData.optInt(
                    "final_service_minutes",
                    pendingFinishMinutes
            );

            approvedFinalPrice = approvalData.optInt(
                    "final_service_price",
                    pendingFinalPrice
            );

        } else {
            approvedFinishTimeText = pendingFinishTimeText;
            approvedFinishMinutes = pendingFinishMinutes;
            approvedFinalPrice = pendingFinalPrice;
        }

        if (approvedFinalPrice > 0) {
            totalPriceValue = String.valueOf(approvedFinalPrice);
        }

        runOnUiThread(() -> {
            if (txtTripStatus != null) {
                txtTripStatus.setText("زمان پایان سرویس توسط راننده تأیید شد");
            }

            if (txtTrackingMeta != null) {
                String priceText = approvedFinalPrice > 0
                        ? ActionClass.SetNumberFa(
                        ActionClass.GetformatInteger(String.valueOf(approvedFinalPrice))
                ) + " ریال"
                        : "";

                txtTrackingMeta.setText(
                        "زمان پایان: "
                                + approvedFinishTimeText
                                + (priceText.isEmpty()
                                ? ""
                                : " • مبلغ: " + priceText)
                );
            }

            if (isEkhtiarService) {
                enableEkhtiarPaymentAfterApproval();
            }

            if (approvedFinalPrice > 0 && tvPrice != null) {
                tvPrice.setText(
                        ActionClass.SetNumberFa(
                                ActionClass.GetformatInteger(String.valueOf(approvedFinalPrice))
                        ) + " ریال"
                );
            }
        });

        Toast.makeText(
                this,
                "راننده زمان پایان سرویس را تأیید کرد",
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Records a rejection, discards the pending proposal and brings the finish button back,
     * enabled and opaque, so another time can be proposed.
     */
    private void handleFinishTimeRejected() {
        finishTimeApprovalWaiting = false;
        finishTimeApproved = false;
        finishTimeRejected = true;

        pendingFinishTimeText = "";
        pendingFinishTimeMillis = 0;
        pendingFinishMinutes = 0;
        pendingFinalPrice = 0;

        if (txtTripStatus != null) {
            txtTripStatus.setText("راننده زمان پایان سرویس را تأیید نکرد");
        }

        if (txtTrackingMeta != null) {
            txtTrackingMeta.setText("لطفاً زمان پایان سرویس را دوباره انتخاب کنید");
        }

        if (btnFinishEkhtiarService != null) {
            btnFinishEkhtiarService.setEnabled(true);
            btnFinishEkhtiarService.setAlpha(1f);
            btnFinishEkhtiarService.setVisibility(View.VISIBLE);
        }

        Toast.makeText(
                this,
                "راننده زمان پایان را تأیید نکرد؛ می‌توانید زمان دیگری انتخاب کنید",
                Toast.LENGTH_LONG
        ).show();
    }

    /**
     * Unlocks the payment row once an ekhtiar service's finish time is approved; it has no effect
     * for other services or before approval.
     */
    private void enableEkhtiarPaymentAfterApproval() {
        if (!isEkhtiarService) return;
        if (!finishTimeApproved) return;
        // A payment already made for the approved time stays.
        if (paymentPaid) return;

        paymentMethodLocked = false;
        paymentPaid = false;

        updatePaymentMethodUi();
    }

    /**
     * Live preview for the finish sheet, using the same past-midnight rollover, minute round-up
     * and minimum-time rule as the confirm handler, and writing duration, price and an explanation
     * to the sheet. Without a tariff it shows only the duration and a calculating message. It also
     * updates finalEkhtiarMinutes, finalEkhtiarPrice and ekhtiarMinimumTimeApplied.
     */
    private void updateEkhtiarFinishCalculation(
            TextView tvFinishDuration,
            TextView tvFinalPrice,
            TextView tvEkhtiarPriceDescription,
            long serviceStartMillis,
            long serviceEndMillis
    ) {
        if (!isEkhtiarService) return;
        if (serviceStartMillis <= 0 || serviceEndMillis <= 0) return;

        try {
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(serviceStartMillis);

            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTimeInMillis(serviceEndMillis);

            int startTotalMinutes =
                    startCalendar.get(Calendar.HOUR_OF_DAY) * 60
                            + startCalendar.get(Calendar.MINUTE);

            int endTotalMinutes =
                    endCalendar.get(Calendar.HOUR_OF_DAY) * 60
                            + endCalendar.get(Calendar.MINUTE);

            long endMillis = serviceEndMillis;

            if (endTotalMinutes < startTotalMinutes) {
                endCalendar.add(Calendar.DAY_OF_YEAR, 1);
                endMillis = endCalendar.getTimeInMillis();
            }

            long diffMillis = endMillis - serviceStartMillis;

            if (diffMillis < 0) return;

            long minutesLong = diffMillis / (1000 * 60);

            if (diffMillis % (1000 * 60) > 0) {
                minutesLong++;
            }

            int durationMinutes = (int) minutesLong;

            int minServiceMinutes = 0;
            int pricePerMinute = 0;

            if ("vip".equalsIgnoreCase(typeServiceCar)) {
                minServiceMinutes = ekhtiarMinTimeVip;
                pricePerMinute = ekhtiarPriceTimeVip;
            } else {
                minServiceMinutes = ekhtiarMinTimeNormal;
                pricePerMinute = ekhtiarPriceTimeNormal;
            }

            if (minServiceMinutes <= 0 || pricePerMinute <= 0) {
                if (tvFinishDuration != null) {
                    tvFinishDuration.setText(ActionClass.SetNumberFa(String.valueOf(durationMinutes)) + " دقیقه");
                }

                if (tvFinalPrice != null) {
                    tvFinalPrice.setText("قیمت در حال محاسبه...");
                }

                return;
            }

            finalEkhtiarMinutes = Math.max(durationMinutes, minServiceMinutes);
            ekhtiarMinimumTimeApplied = durationMinutes < minServiceMinutes;

            finalEkhtiarPrice = finalEkhtiarMinutes * pricePerMinute;

            // The displayed minutes are the actual duration, while the price may be based on the
            // minimum instead.
            if (tvFinishDuration != null) {
                tvFinishDuration.setText(
                        ActionClass.SetNumberFa(String.valueOf(durationMinutes)) + " دقیقه"
                );
            }

            if (tvFinalPrice != null) {
                tvFinalPrice.setText(
                        ActionClass.SetNumberFa(
                                ActionClass.GetformatInteger(String.valueOf(finalEkhtiarPrice))
                        ) + " ریال"
                );
            }

            // The explanation differs when the minimum was applied, for example 45 minutes of
            // service billed as 60.
            if (tvEkhtiarPriceDescription != null) {
                if (ekhtiarMinimumTimeApplied) {
                    tvEkhtiarPriceDescription.setText(
                            "مدت سرویس "
                                    + ActionClass.SetNumberFa(String.valueOf(durationMinutes))
                                    + " دقیقه است.\n"
                                    + "حداقل زمان سرویس "
                                    + ActionClass.SetNumberFa(String.valueOf(minServiceMinutes))
                                    + " دقیقه است؛ بنابراین مبلغ بر اساس "
                                    + ActionClass.SetNumberFa(String.valueOf(minServiceMinutes))
                                    + " دقیقه محاسبه شده است."
                    );
                } else {
                    tvEkhtiarPriceDescription.setText(
                            "مدت سرویس "
                                    + ActionClass.SetNumberFa(String.valueOf(durationMinutes))
                                    + " دقیقه است و مبلغ بر اساس همین مدت محاسبه شده است."
                    );
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats as 24-hour HH:mm in the device's default time zone; Locale.US keeps ASCII digits,
     * for example 23:05.
     */
    private String formatTime(long millis) {
        SimpleDateFormat format =
                new SimpleDateFormat("HH:mm", Locale.US);

        return format.format(millis);
    }

    /**
     * Turns an H:mm text into today's date at that time with zero seconds, returning 0 for empty,
     * malformed or out-of-range input. Extra parts are ignored, so 08:30:45 gives 08:30:00.
     * Examples: "8:5" gives 08:05, and "24:00" gives 0.
     */
    private long parseServiceStartTime(String timeText) {
        if (TextUtils.isEmpty(timeText)) return 0;

        try {
            String cleanTime = timeText.trim();
            String[] parts = cleanTime.split(":");

            if (parts.length < 2) return 0;

            int hour = Integer.parseInt(parts[0]);
            int minute = Integer.parseInt(parts[1]);

            if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
                return 0;
            }

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            return calendar.getTimeInMillis();

        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Renders the payment row from selectedPaymentMethod, paymentPaid and paymentMethodLocked. An
     * ekhtiar service before approval gets fixed pending texts and a disabled row. Otherwise the
     * label shows the method with a paid or confirmed suffix, the status line appears only for
     * paid online or locked cash, and the row stays clickable even when locked so its listener can
     * explain why; locking dims it to 0.65 and disables its children.
     */
    private void updatePaymentMethodUi() {
        if (isEkhtiarService && !finishTimeApproved) {
            if (tvPaymentMethod != null) {
                tvPaymentMethod.setText("پرداخت پس از تأیید زمان پایان");
            }

            if (tvPaymentStatus != null) {
                tvPaymentStatus.setText("ابتدا زمان پایان باید توسط راننده تأیید شود");
                tvPaymentStatus.setVisibility(View.VISIBLE);
            }

            if (paymentMethodRow != null) {
                paymentMethodRow.setEnabled(false);
                paymentMethodRow.setClickable(false);
                paymentMethodRow.setFocusable(false);
                paymentMethodRow.setAlpha(0.78f);
                setChildrenEnabled(paymentMethodRow, false);
            }

            return;
        }

        if (tvPaymentMethod != null) {
            if (PAYMENT_METHOD_ONLINE.equals(selectedPaymentMethod)) {
                tvPaymentMethod.setText(
                        paymentPaid
                                ? "آنلاین - پرداخت شده"
                                : "آنلاین"
                );
            } else {
                tvPaymentMethod.setText(
                        paymentMethodLocked
                                ? "نقدی - تایید شده"
                                : "نقدی"
                );
            }
        }

        if (tvPaymentStatus != null) {
            if (paymentPaid && PAYMENT_METHOD_ONLINE.equals(selectedPaymentMethod)) {
                tvPaymentStatus.setText("پرداخت شده");
                tvPaymentStatus.setVisibility(View.VISIBLE);
            } else if (paymentMethodLocked && PAYMENT_METHOD_CASH.equals(selectedPaymentMethod)) {
                tvPaymentStatus.setText("پرداخت نقدی تایید شد");
                tvPaymentStatus.setVisibility(View.VISIBLE);
            } else {
                tvPaymentStatus.setText("");
                tvPaymentStatus.setVisibility(View.GONE);
            }
        }

        if (paymentMethodRow != null) {
            paymentMethodRow.setEnabled(true);
            paymentMethodRow.setClickable(true);
            paymentMethodRow.setFocusable(true);
            paymentMethodRow.setAlpha(paymentMethodLocked ? 0.65f : 1f);
            setChildrenEnabled(paymentMethodRow, !paymentMethodLocked);
        }
    }

    /**
     * Recursively sets enabled and clickable on every descendant, but not on the view passed in;
     * callers set that view themselves.
     */
    private void setChildrenEnabled(View view, boolean enabled) {
        if (view == null) return;

        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                child.setEnabled(enabled);
                child.setClickable(enabled);
                setChildrenEnabled(child, enabled);
            }
        }
    }

    /**
     * Persists the three payment fields under per-service keys with apply(), which writes in the
     * background; nothing is saved without a serviceId.
     */
    private void saveCachedPaymentState() {
        if (TextUtils.isEmpty(serviceId)) return;

        SharedPreferences preferences =
                getSharedPreferences(
                        PREF_PAYMENT_STATE,
                        MODE_PRIVATE
                );

        preferences.edit()
                .putString(serviceId + "_method", selectedPaymentMethod)
                .putBoolean(serviceId + "_paid", paymentPaid)
                .putBoolean(serviceId + "_locked", paymentMethodLocked)
                .apply();
    }

    /**
     * Restores cached payment fields for the current service; ekhtiar services are reset and their
     * cache removed instead. A cached method is used when non-empty, while paid and locked are
     * copied only when at least one is true, so an all-false entry leaves the current flags.
     */
    private void loadCachedPaymentState() {
        if (isEkhtiarService) {
            resetPaymentState();
            clearCachedPaymentState();
            return;
        }

        if (TextUtils.isEmpty(serviceId)) return;

        SharedPreferences preferences =
                getSharedPreferences(
                        PREF_PAYMENT_STATE,
                        MODE_PRIVATE
                );

        String cachedMethod = preferences.getString(
                serviceId + "_method",
                ""
        );

        boolean cachedPaid = preferences.getBoolean(
                serviceId + "_paid",
                false
        );

        boolean cachedLocked = preferences.getBoolean(
                serviceId + "_locked",
                false
        );

        if (!TextUtils.isEmpty(cachedMethod)) {
            selectedPaymentMethod = cachedMethod;
        }

        if (cachedPaid || cachedLocked) {
            paymentPaid = cachedPaid;
            paymentMethodLocked = cachedLocked;
        }
    }

    /**
     * Returns to unpaid cash, unlocked, with no pending verification; the cache and the UI are not
     * touched.
     */
    private void resetPaymentState() {
        selectedPaymentMethod = PAYMENT_METHOD_CASH;
        paymentPaid = false;
        paymentMethodLocked = false;
        paymentVerificationPending = false;
        paymentVerificationStartedAt = 0;
    }

    private void clearCachedPaymentState() {
        if (TextUtils.isEmpty(serviceId)) return;

        SharedPreferences preferences =
                getSharedPreferences(
                        PREF_PAYMENT_STATE,
                        MODE_PRIVATE
                );

        preferences.edit()
                .remove(serviceId + "_method")
                .remove(serviceId + "_paid")
                .remove(serviceId + "_locked")
                .apply();
    }
    /**
     * Asks for confirmation before cancelling; the request only goes out from the dialog's
     * linear_right callback, and taps are ignored while a cancel is in flight.
     */
    private void cancelService() {
        if (cancellingService) return;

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
                    }
                }
        );
    }

    /**
     * Sends the cancel request, disabling the button and showing progress meanwhile. Success
     * returns to MainActivity and finishes this screen. If the server says the driver arrived or
     * the trip began, the button is hidden by treating the status as arrived_origin; a changed
     * state restores the button and re-syncs; other errors restore it and reapply the current
     * status.
     */
    private void performCancelService() {
        InfoAction infoAction = new InfoAction(this);
        String token = infoAction.GetInfo("token");

        if (TextUtils.isEmpty(token)) {
            Toast.makeText(
                    this,
                    "اطلاعات ورود در دسترس نیست",
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        cancellingService = true;

        if (btnCancelService != null) {
            btnCancelService.setEnabled(false);
            btnCancelService.setText("در حال لغو...");
            btnCancelService.setAlpha(0.65f);
        }

        ApiInterface apiInterface = NetworkClient.getRetrofit().create(ApiInterface.class);

        Call<okhttp3.ResponseBody> call = apiInterface.cancelServiceApp(
                token,
                serviceId
        );

        call.enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                cancellingService = false;

                if (!response.isSuccessful() || response.body() == null) {
                    restoreCancelServiceButton();

                    Toast.makeText(
                            TrackingActivity.this,
                            "خطا در ارتباط با سرور",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }

                try {
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);

                    String status = json.optString("status", "error");
                    String message = json.optString("message", "");

                    if ("success".equalsIgnoreCase(status)) {
                        Toast.makeText(
                                TrackingActivity.this,
                                "سرویس با موفقیت لغو شد",
                                Toast.LENGTH_SHORT
                        ).show();

                        Intent mainIntent = new Intent(TrackingActivity.this, MainActivity.class);
                        // CLEAR_TOP removes activities above an existing MainActivity instead of
                        // stacking a new one over this screen.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mainIntent);
                        finish();
                    } else if ("driver_already_arrived".equalsIgnoreCase(message)
                            || "trip_already_started".equalsIgnoreCase(message)) {
                        // Reusing arrived_origin records that status and hides the button through
                        // the normal visibility rule.
                        updateCancelServiceVisibility("arrived_origin");

                        Toast.makeText(
                                TrackingActivity.this,
                                "بعد از رسیدن راننده به مبدا امکان لغو سرویس وجود ندارد.",
                                Toast.LENGTH_LONG
                        ).show();
                    } else if ("service_state_changed".equalsIgnoreCase(message)) {
                        restoreCancelServiceButton();

                        Toast.makeText(
                                TrackingActivity.this,
                                "وضعیت سرویس تغییر کرده است.",
                                Toast.LENGTH_SHORT
                        ).show();

                        // Re-fetches the status so the button and text follow the new state.
                        syncTripStatus();
                    } else {
                        restoreCancelServiceButton();

                        Toast.makeText(
                                TrackingActivity.this,
                                "لغو سرویس انجام نشد.",
                                Toast.LENGTH_SHORT
                        ).show();

                        updateCancelServiceVisibility(currentTripStatus);
                    }

                } catch (Exception e) {
                    restoreCancelServiceButton();

                    Toast.makeText(
                            TrackingActivity.this,
                            "پاسخ سرور نامعتبر است",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            }

            @Override
            public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
                cancellingService = false;
                restoreCancelServiceButton();

                Toast.makeText(
                        TrackingActivity.this,
                        "خطا در ارتباط با سرور",
                        Toast.LENGTH_SHORT
                ).show();
            }
        });
    }

    /**
     * Resets the button's label, alpha and enabled state, then lets the current status decide
     * whether it is shown.
     */
    private void restoreCancelServiceButton() {
        if (btnCancelService == null) return;

        btnCancelService.setText("لغو سرویس");
        btnCancelService.setAlpha(1f);
        btnCancelService.setEnabled(true);

        updateCancelServiceVisibility(currentTripStatus);
    }

    /**
     * Stores the status and shows the cancel button only for accepted, to_origin or 0 (trimmed,
     * lower-cased) while no cancel is in flight. An empty argument reuses currentTripStatus.
     * Example: " Accepted " becomes "accepted" and shows the button, while arrived_origin hides
     * it.
     */
    private void updateCancelServiceVisibility(String tripStatus) {
        if (TextUtils.isEmpty(tripStatus)) {
            tripStatus = currentTripStatus;
        }

        currentTripStatus = tripStatus;

        if (btnCancelService == null) return;

        String status = tripStatus == null
                ? ""
                : tripStatus.trim().toLowerCase(Locale.US);

        boolean canCancel =
                !cancellingService
                        && (
                        "accepted".equals(status)
                                || "to_origin".equals(status)
                                || "0".equals(status)
                );

        btnCancelService.setVisibility(canCancel ? View.VISIBLE : View.GONE);
    }


    /**
     * Polls the trip status and fills gaps: it updates the status text, sets driver info only if
     * none is known yet, and places the driver only if no position has been received. Replies
     * without success set to true are ignored.
     */
    private void syncTripStatus() {
        if (TextUtils.isEmpty(serviceId)) return;

        InfoAction infoAction = new InfoAction(this);
        String token = infoAction.GetInfo("token");

        if (TextUtils.isEmpty(token)) return;

        // Recorded before the call so a broadcast during the request wins: request at t=1000,
        // broadcast at t=1200, reply at t=1500 is discarded because 1200 > 1000.
        final long requestStartTime = System.currentTimeMillis();

        ApiInterface apiInterface = NetworkClient.getRetrofit().create(ApiInterface.class);

        Call<okhttp3.ResponseBody> call = apiInterface.getTripStatus(
                token,
                serviceId
        );

        call.enqueue(new Callback<okhttp3.ResponseBody>() {
            @Override
            public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                if (!response.isSuccessful() || response.body() == null) return;

                // A live broadcast newer than this request takes precedence
                if (lastLiveStatusTime > requestStartTime) {
                    return;
                }

                try {
                    String body = response.body().string();
                    JSONObject json = new JSONObject(body);

                    if (!json.optBoolean("success", false)) return;

                    String tripStatus = json.optString(
                            "trip_status",
                            json.optString("status", "")
                    );

                    if (!TextUtils.isEmpty(tripStatus)) {
                        updateStatusText(tripStatus);
                    }

                    // The root reply is treated as driver info, possibly with a nested driver
                    // object, once it carries a driver_id.
                    if (driverInfoJson == null && !TextUtils.isEmpty(json.optString("driver_id", ""))) {
                        updateDriverInfoFromJson(json);
                    }

                    JSONObject driverLocation = json.optJSONObject("driver_location");

                    // Once any position is known, polled positions are ignored and only broadcasts
                    // move the marker.
                    if (driverLocation != null && lastDriverPosition == null) {
                        double lat = getLatitude(driverLocation, null);
                        double lng = getLongitude(driverLocation, null);
                        float bearing = getBearing(driverLocation, null);

                        if (isValidCoordinate(lat, lng)) {
                            updateDriverMarker(lat, lng, bearing);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
            }
        });
    }
    /**
     * Forwards onCreate to the MapView and loads the style asynchronously. When the style is ready
     * it builds the car bitmap and icon, applies any position that arrived earlier, creates the 42
     * dp pin icons and places the origin and destination markers. mapReady becomes true only
     * inside the style callback, so code elsewhere waits for it.
     */
    private void initMap(Bundle savedInstanceState) {
        if (mapView == null) return;

        mapView.onCreate(savedInstanceState);

        final String styleUrl = "https://static.neshan.org/sdk/maplibre/styles/light.json";

        mapView.getMapAsync(map -> {
            neshanMap = map;

            neshanMap.setStyle(new Style.Builder().fromUri(styleUrl), style -> {
                mapReady = true;

                driverBitmap = createDriverBitmap(R.drawable.ic_car_top, DRIVER_ICON_SIZE);
                driverIcon = IconFactory.getInstance(TrackingActivity.this).fromBitmap(driverBitmap);

                if (isValidCoordinate(pendingLat, pendingLng)) {
                    updateDriverMarker(pendingLat, pendingLng, pendingBearing);
                    // Reset to (0, 0) so the same pending point is not applied twice.
                    pendingLat = 0;
                    pendingLng = 0;
                    pendingBearing = 0;
                }

                // مبدا و مقصد
                originIcon = createScaledIcon(R.drawable.map_marker, 42, 42);
                destinationIcon = createScaledIcon(R.drawable.destination_marker, 42, 42);

                addOriginDestinationMarkers();

                // اگر موقعیت راننده از قبل داشتیم، یک بار دیگر تضمین
                if (isValidCoordinate(pendingLat, pendingLng)) {
                    updateDriverMarker(pendingLat, pendingLng, pendingBearing);
                    pendingLat = 0;
                    pendingLng = 0;
                    pendingBearing = 0;
                }
            });
        });
    }

    /**
     * Replaces each marker with a fresh one at the current coordinates, skipping unknown points,
     * then fits the camera; calling it again removes the old marker first, so each pin appears
     * once.
     */
    private void addOriginDestinationMarkers() {
        if (!mapReady || neshanMap == null) return;

        if (isValidCoordinate(originLat, originLng)) {
            LatLng origin = new LatLng(originLat, originLng);

            if (originMarker != null) {
                neshanMap.removeMarker(originMarker);
            }

            originMarker = neshanMap.addMarker(
                    new MarkerOptions()
                            .position(origin)
                            .icon(originIcon)
                            .title("مبدا")
            );
        }

        if (isValidCoordinate(destinationLat, destinationLng)) {
            LatLng destination = new LatLng(destinationLat, destinationLng);

            if (destinationMarker != null) {
                neshanMap.removeMarker(destinationMarker);
            }

            destinationMarker = neshanMap.addMarker(
                    new MarkerOptions()
                            .position(destination)
                            .icon(destinationIcon)
                            .title("مقصد")
            );
        }

        moveCameraToFitMarkers();
    }

    /**
     * Centres the camera on the bounding box of origin, destination and the last driver position
     * and picks a zoom from the box's larger side in degrees. Example: a box 0.03 by 0.01 has a
     * maximum span of 0.03, which is under 0.05, so zoom 13.0; a single point has span 0 and gets
     * 15.5. Nothing happens when no point is known.
     */
    private void moveCameraToFitMarkers() {
        if (neshanMap == null) return;

        double minLat = Double.MAX_VALUE;
        double maxLat = -Double.MAX_VALUE;
        double minLng = Double.MAX_VALUE;
        double maxLng = -Double.MAX_VALUE;
        boolean hasPoint = false;

        if (isValidCoordinate(originLat, originLng)) {
            minLat = Math.min(minLat, originLat);
            maxLat = Math.max(maxLat, originLat);
            minLng = Math.min(minLng, originLng);
            maxLng = Math.max(maxLng, originLng);
            hasPoint = true;
        }

        if (isValidCoordinate(destinationLat, destinationLng)) {
            minLat = Math.min(minLat, destinationLat);
            maxLat = Math.max(maxLat, destinationLat);
            minLng = Math.min(minLng, destinationLng);
            maxLng = Math.max(maxLng, destinationLng);
            hasPoint = true;
        }

        if (lastDriverPosition != null) {
            minLat = Math.min(minLat, lastDriverPosition.getLatitude());
            maxLat = Math.max(maxLat, lastDriverPosition.getLatitude());
            minLng = Math.min(minLng, lastDriverPosition.getLongitude());
            maxLng = Math.max(maxLng, lastDriverPosition.getLongitude());
            hasPoint = true;
        }

        if (!hasPoint) return;

        double centerLat = (minLat + maxLat) / 2.0;
        double centerLng = (minLng + maxLng) / 2.0;

        double latSpan = Math.abs(maxLat - minLat);
        double lngSpan = Math.abs(maxLng - minLng);
        double maxSpan = Math.max(latSpan, lngSpan);

        double zoom;
        if (maxSpan < 0.005) {
            zoom = 15.5;
        } else if (maxSpan < 0.01) {
            zoom = 14.8;
        } else if (maxSpan < 0.02) {
            zoom = 14.0;
        } else if (maxSpan < 0.05) {
            zoom = 13.0;
        } else if (maxSpan < 0.1) {
            zoom = 12.0;
        } else {
            zoom = 11.0;
        }

        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(centerLat, centerLng))
                .zoom(zoom)
                .build();

        neshanMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(position),
                900
        );
    }

    /**
     * Moves the car to a new point. Until map, style and icon are ready the point is stored as
     * pending. The first point adds the marker with its rotated icon and no animation; later
     * points animate from lastDriverPosition. A bearing of 0 or outside (0, 360] is replaced by
     * the heading from the old to the new point. Each update recentres when following and
     * refreshes the meta line.
     */
    private void updateDriverMarker(double lat, double lng, float bearing) {
        if (!isValidCoordinate(lat, lng)) return;

        LatLng newPosition = new LatLng(lat, lng);

        if (!mapReady || neshanMap == null || driverIcon == null) {
            pendingLat = lat;
            pendingLng = lng;
            pendingBearing = bearing;
            return;
        }

        if (driverMarker == null) {
            Icon rotatedIcon = createRotatedIcon(driverBitmap, bearing);

            driverMarker = neshanMap.addMarker(
                    new MarkerOptions()
                            .position(newPosition)
                            .icon(rotatedIcon)
                            .title("راننده")
            );

            lastDriverPosition = newPosition;

            if (followDriver) moveCameraToDriver(newPosition, DEFAULT_ZOOM);
            updateTrackingMeta();
            return;
        }

        // lastDriverPosition is the previous animation's target, so a new update starts from where
        // the car was heading; the cancelled animation snaps the marker there first.
        LatLng oldPosition = lastDriverPosition != null
                ? lastDriverPosition
                : driverMarker.getPosition();

        if (oldPosition == null) {
            driverMarker.setPosition(newPosition);
            lastDriverPosition = newPosition;
            return;
        }

        float finalBearing = isValidBearing(bearing)
                ? bearing
                : calculateBearing(oldPosition, newPosition);

        animateDriverMarker(oldPosition, newPosition, finalBearing);

        lastDriverPosition = newPosition;

        if (followDriver) moveCameraToDriver(newPosition, DEFAULT_ZOOM);
        updateTrackingMeta();
    }

    /**
     * Rotates the icon once up front, then moves the marker in a straight line in latitude and
     * longitude over MARKER_ANIMATION_DURATION; at fraction 0.5 from (35.0, 51.0) to (35.002,
     * 51.004) it sits at (35.001, 51.002). Cancelling a running animator also runs its end
     * listener, which snaps it to its own end and clears the field before the new animator is
     * assigned.
     */
    private void animateDriverMarker(LatLng startLatLng, LatLng endLatLng, float bearing) {
        if (driverMarker == null) return;

        if (markerAnimator != null) markerAnimator.cancel();

        Icon rotatedIcon = createRotatedIcon(driverBitmap, bearing);
        if (rotatedIcon != null) {
            driverMarker.setIcon(rotatedIcon);
        }

        markerAnimator = ValueAnimator.ofFloat(0, 1);
        markerAnimator.setDuration(MARKER_ANIMATION_DURATION);
        markerAnimator.setInterpolator(new LinearInterpolator());

        markerAnimator.addUpdateListener(animation -> {
            if (driverMarker == null) return;

            float fraction = (float) animation.getAnimatedValue();

            double lat = startLatLng.getLatitude()
                    + (endLatLng.getLatitude() - startLatLng.getLatitude()) * fraction;

            double lng = startLatLng.getLongitude()
                    + (endLatLng.getLongitude() - startLatLng.getLongitude()) * fraction;

            driverMarker.setPosition(new LatLng(lat, lng));
        });

        markerAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (driverMarker != null) {
                    driverMarker.setPosition(endLatLng);
                }
                markerAnimator = null;
            }
        });

        markerAnimator.start();
    }

    /**
     * Initial great-circle bearing in degrees from start to end, clockwise from north. atan2
     * yields −180 to 180 and (b + 360) % 360 maps that into 0 to 360, so −90 becomes 270, due
     * west. Identical points give atan2(0, 0) = 0.
     */
    private float calculateBearing(LatLng start, LatLng end) {
        double lat1 = Math.toRadians(start.getLatitude());
        double lat2 = Math.toRadians(end.getLatitude());
        double lng1 = Math.toRadians(start.getLongitude());
        double lng2 = Math.toRadians(end.getLongitude());

        double y = Math.sin(lng2 - lng1) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2)
                - Math.sin(lat1) * Math.cos(lat2) * Math.cos(lng2 - lng1);

        double bearing = Math.toDegrees(Math.atan2(y, x));
        return (float) ((bearing + 360) % 360);
    }

    /**
     * Animates over 700 ms to centre the given point at the given zoom; a null point or map does
     * nothing.
     */
    private void moveCameraToDriver(LatLng latLng, double zoom) {
        if (neshanMap == null || latLng == null) return;

        CameraPosition position = new CameraPosition.Builder()
                .target(latLng)
                .zoom(zoom)
                .build();

        neshanMap.animateCamera(
                CameraUpdateFactory.newCameraPosition(position),
                700
        );
    }

    private JSONObject getLocationObject(JSONObject json) {
        if (json == null) return null;
        return json.optJSONObject("location");
    }

    /**
     * Tries the nested location's lat, then its latitude, then the root's latitude, treating 0 as
     * missing at each step; with no nested object it starts from the root's lat. Example:
     * {"location":{"latitude":35.7}} gives 35.7.
     */
    private double getLatitude(JSONObject json, JSONObject location) {
        double lat = location != null
                ? location.optDouble("lat", 0)
                : json.optDouble("lat", 0);

        if (lat == 0 && location != null) {
            lat = location.optDouble("latitude", 0);
        }

        if (lat == 0) {
            lat = json.optDouble("latitude", 0);
        }

        return lat;
    }

    /**
     * Same fallback chain as getLatitude, using lng and longitude.
     */
    private double getLongitude(JSONObject json, JSONObject location) {
        double lng = location != null
                ? location.optDouble("lng", 0)
                : json.optDouble("lng", 0);

        if (lng == 0 && location != null) {
            lng = location.optDouble("longitude", 0);
        }

        if (lng == 0) {
            lng = json.optDouble("longitude", 0);
        }

        return lng;
    }

    /**
     * Bearing is read only from the object the coordinates were read from first; a missing value
     * becomes 0, which isValidBearing treats as none.
     */
    private float getBearing(JSONObject json, JSONObject location) {
        return (float) (location != null
                ? location.optDouble("bearing", 0)
                : json.optDouble("bearing", 0));
    }

    /**
     * Accepts a message when its id (id_service_app, else service_id) matches, or when either side
     * has no id, so an untagged message is applied to the current trip.
     */
    private boolean isServiceRelated(JSONObject json) {
        String receivedId = json.optString(
                "id_service_app",
                json.optString("service_id", "")
        );

        return TextUtils.isEmpty(serviceId)
                || TextUtils.isEmpty(receivedId)
                || serviceId.equals(receivedId);
    }

    /**
     * Decodes a drawable resource and scales it to the given dp size; returns null when the
     * resource cannot be decoded as a bitmap.
     */
    private Icon createScaledIcon(int drawableRes, int widthDp, int heightDp) {
        Bitmap original = BitmapFactory.decodeResource(getResources(), drawableRes);
        if (original == null) return null;

        int widthPx = dpToPx(widthDp);
        int heightPx = dpToPx(heightDp);

        Bitmap scaled = Bitmap.createScaledBitmap(original, widthPx, heightPx, true);
        return IconFactory.getInstance(this).fromBitmap(scaled);
    }

    /**
     * Square bitmap of sizeDp converted to pixels, for example 70 dp at density 3 gives 210 px.
     */
    private Bitmap createDriverBitmap(int drawableRes, int sizeDp) {
        Bitmap original = BitmapFactory.decodeResource(getResources(), drawableRes);
        if (original == null) return null;

        int sizePx = dpToPx(sizeDp);
        return Bitmap.createScaledBitmap(original, sizePx, sizePx, true);
    }

    /**
     * Rotates the bitmap about its centre by the bearing. The result's size is the rotated
     * bounding box, so at 45° each side is about 1.41 times the original.
     */
    private Icon createRotatedIcon(Bitmap bitmap, float bearing) {
        if (bitmap == null) return null;

        Matrix matrix = new Matrix();
        matrix.postRotate(bearing, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);

        Bitmap rotated = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,
                true
        );

        return IconFactory.getInstance(this).fromBitmap(rotated);
    }

    /**
     * Rounds dp × density, so 42 dp at density 2.75 is 115.5, rounded to 116.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Range check plus rejection of exactly (0, 0), the value the optDouble defaults produce when
     * coordinates are missing.
     */
    private boolean isValidCoordinate(double lat, double lng) {
        return lat >= -90 && lat <= 90
                && lng >= -180 && lng <= 180
                && !(lat == 0 && lng == 0);
    }

    private boolean isValidBearing(float bearing) {
        // A missing bearing arrives as 0, so 0 counts as none and the heading is computed.
        return bearing > 0 && bearing <= 360;
    }

    /**
     * Overwrites the meta line with a fixed just-updated text, replacing any finish-time or
     * waiting text shown there.
     */
    private void updateTrackingMeta() {
        if (txtTrackingMeta != null) {
            txtTrackingMeta.setText("آخرین بروزرسانی: همین الان");
        }
    }

    /**
     * Keeps the floating finish button above the bottom sheet by setting its bottom margin to the
     * distance from the sheet's top to the parent's bottom plus 12 dp. Example: parent 2000 px,
     * sheet top 1500 px, density 2 gives 500 + 24 = 524 px. While any height is still 0 it reposts
     * itself, and it only acts on a visible button inside a CoordinatorLayout.
     */
    private void updateFinishButtonPosition() {
        if (btnFinishEkhtiarService == null) return;
        if (btnFinishEkhtiarService.getVisibility() != View.VISIBLE) return;

        View bottomSheet = findViewById(R.id.trackingBottomSheet);
        if (bottomSheet == null) return;
        if (!(btnFinishEkhtiarService.getParent() instanceof ViewGroup)) return;

        ViewGroup parent = (ViewGroup) btnFinishEkhtiarService.getParent();
        if (parent.getHeight() <= 0 || bottomSheet.getHeight() <= 0 || btnFinishEkhtiarService.getHeight() <= 0) {
            parent.post(this::updateFinishButtonPosition);
            return;
        }

        int extraGap = dpToPx(12);
        int marginBottom = Math.max(0, parent.getHeight() - bottomSheet.getTop() + extraGap);

        ViewGroup.LayoutParams params = btnFinishEkhtiarService.getLayoutParams();

        if (params instanceof CoordinatorLayout.LayoutParams) {
            CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) params;

            if (lp.bottomMargin != marginBottom) {
                lp.bottomMargin = marginBottom;
                btnFinishEkhtiarService.setLayoutParams(lp);
            }
        }
    }
    /**
     * Shows the finish button for ekhtiar services with a 280 ms fade and slide up from 20 dp, and
     * hides it for other services. The margin is set first so the button animates into place above
     * the sheet.
     */
    private void showFinishEkhtiarButton() {
        if (btnFinishEkhtiarService == null) return;

        if (!isEkhtiarService) {
            btnFinishEkhtiarService.setVisibility(View.GONE);
            return;
        }

        btnFinishEkhtiarService.setVisibility(View.VISIBLE);

        updateFinishButtonPosition();

        btnFinishEkhtiarService.setAlpha(0f);
        btnFinishEkhtiarService.setTranslationY(dpToPx(20));

        btnFinishEkhtiarService.animate()
                .alpha(1f)
                .translationY(0f)
                .setDuration(280)
                .start();
    }
    /**
     * Fades and slides the button down over 180 ms and sets it GONE only when the animation ends;
     * showFinishEkhtiarButton resets alpha and offset, so it can follow a hide directly.
     */
    private void hideFinishEkhtiarButton() {
        if (btnFinishEkhtiarService == null) return;

        btnFinishEkhtiarService.animate()
                .alpha(0f)
                .translationY(dpToPx(20))
                .setDuration(180)
                .withEndAction(() -> btnFinishEkhtiarService.setVisibility(View.GONE))
                .start();
    }
    /**
     * Maps a trip status to status text and side effects. The cancel button is updated first, even
     * when the text is overridden. While a finish time awaits approval only the waiting text
     * shows; once approved, the approved text stays for every status not equal to completed
     * ignoring case. Otherwise arrived_origin reveals the ekhtiar finish button, completed returns
     * to MainActivity unless an ekhtiar online payment is due, and cancelled or rejected hide the
     * finish button.
     */
    private void updateStatusText(String tripStatus) {
        if (TextUtils.isEmpty(tripStatus) || isFinishing()) return;

        currentTripStatus = tripStatus;
        updateCancelServiceVisibility(tripStatus);
        if (finishTimeApprovalWaiting) {
            if (txtTripStatus != null) {
                txtTripStatus.setText("در انتظار تأیید زمان پایان توسط راننده");
            }
            return;
        }

        if (finishTimeApproved
                && txtTripStatus != null
                && !tripStatus.equalsIgnoreCase("completed")) {
            txtTripStatus.setText("زمان پایان سرویس توسط راننده تأیید شد");
            return;
        }

        switch (tripStatus) {
            case "accepted":
                txtTripStatus.setText("سرویس تایید شد");
                break;

            case "to_origin":
                txtTripStatus.setText("راننده در مسیر مبدا است");
                break;

            case "arrived_origin":
                txtTripStatus.setText("راننده به مبدا رسیده است");

                if (isEkhtiarService) {
                    showFinishEkhtiarButton();
                }

                break;

            case "started":
            case "trip_started":
                txtTripStatus.setText("سفر شروع شد");

                if (isEkhtiarService) {
                    tripStarted = true;
                }

                break;

            case "completed":
            case "trip_completed":
                txtTripStatus.setText("سفر به پایان رسید");

                hideFinishEkhtiarButton();

                // An ekhtiar trip with online selected and still unpaid stays on this screen so
                // payment can be made; cash or paid trips leave.
                if (isEkhtiarService
                        && PAYMENT_METHOD_ONLINE.equals(selectedPaymentMethod)
                        && !paymentPaid) {
                    txtTripStatus.setText("سفر به پایان رسید؛ لطفاً پرداخت را انجام دهید");
                    updatePaymentMethodUi();
                    updateTrackingMeta();
                    return;
                }

                Intent main = new Intent(this, MainActivity.class);
                main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(main);
                finish();
                break;

            case "trip_cancelled":
            case "cancelled":
                txtTripStatus.setText("سفر لغو شد");

                hideFinishEkhtiarButton();
                break;

            case "rejected":
            case "driver_rejected":
                txtTripStatus.setText("راننده درخواست را نپذیرفت");

                hideFinishEkhtiarButton();
                break;

            default:
                txtTripStatus.setText("وضعیت سفر به‌روزرسانی شد");
                break;
        }

        updateTrackingMeta();
    }

    /**
     * Starts ResponseService, the source of the location and status broadcasts handled here; from
     * API 26 it is started as a foreground service.
     */
    private void ensureResponseServiceRunning() {
        Intent intent = new Intent(this, ResponseService.class);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Registers both local receivers for the visible lifetime and catches up on anything missed
     * while stopped: the trip status every time, and service details for ekhtiar services so a
     * finish-time change is picked up.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (mapView != null) {
            mapView.onStart();
        }

        IntentFilter locationFilter =
                new IntentFilter(ResponseService.ACTION_DRIVER_LOCATION_UPDATE);

        IntentFilter statusFilter = new IntentFilter();
        statusFilter.addAction(ResponseService.ACTION_DRIVER_ACCEPT);
        statusFilter.addAction(ResponseService.ACTION_TRIP_STATUS_UPDATE);
        statusFilter.addAction(ResponseService.ACTION_DRIVER_TO_ORIGIN);
        statusFilter.addAction(ResponseService.ACTION_DRIVER_ARRIVED_ORIGIN);
        statusFilter.addAction(ResponseService.ACTION_TRIP_STARTED);
        statusFilter.addAction(ResponseService.ACTION_TRIP_COMPLETED);
        statusFilter.addAction(ResponseService.ACTION_TRIP_CANCELLED);
        statusFilter.addAction(ResponseService.ACTION_DRIVER_REJECTED);

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(driverLocationReceiver, locationFilter);

        LocalBroadcastManager.getInstance(this)
                .registerReceiver(tripStatusReceiver, statusFilter);

        driverLocationReceiverRegistered = true;
        tripStatusReceiverRegistered = true;

        syncTripStatus();

        if (isEkhtiarService) {
            fetchServiceDetailsFromServer();
        }
    }

    /**
     * Unregisters through the flags, so a receiver is never unregistered twice, then stops the
     * map.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (driverLocationReceiverRegistered) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(driverLocationReceiver);

            driverLocationReceiverRegistered = false;
        }

        if (tripStatusReceiverRegistered) {
            LocalBroadcastManager.getInstance(this)
                    .unregisterReceiver(tripStatusReceiver);

            tripStatusReceiverRegistered = false;
        }

        if (mapView != null) {
            mapView.onStop();
        }
    }

    /**
     * The animator is cancelled before the map is destroyed so no further frame moves a marker on
     * it.
     */
    @Override
    protected void onDestroy() {
        if (markerAnimator != null) {
            markerAnimator.cancel();
        }

        if (mapView != null) {
            mapView.onDestroy();
        }

        super.onDestroy();
    }

    /**
     * After returning from the browser payment page, details are refreshed only if the return
     * comes within 5 × 60 × 1000 = 300,000 ms of the start; a deep-link return has already cleared
     * the flag.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (mapView != null) {
            mapView.onResume();
        }

        if (waitingPaymentReturn) {
            waitingPaymentReturn = false;

            long maxWaitTime = 5 * 60 * 1000;
            long elapsedTime = System.currentTimeMillis() - paymentVerificationStartedAt;

            if (elapsedTime <= maxWaitTime) {
                fetchServiceDetailsFromServer();
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    /**
     * Map state is saved into the same bundle that onCreate later passes to mapView.onCreate.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }

        super.onSaveInstanceState(outState);
    }
}
