/*
 * Runs the main ride-request screen: the user fixes an origin and then a destination on a MapLibre
 * map, by dropping the centre pin, by searching, or by picking a saved favourite. Two flags,
 * set_latlng1 and set_latlng2, mark each point as pending (1) or fixed (0). The camera listeners,
 * the map touch handler, the buttons and the back handler all read these flags to decide which
 * step is active. Once both points are fixed, prepareServicePrice reverse-geocodes them through
 * NeshanService, classifies the trip and hands it to SetServicePrice, which fills the price panel.
 * Map work waits for the style load that sets mapReady, and address replies are matched against
 * request tokens so that stale ones are dropped. The screen also manages favourite locations
 * through ApiPanel, the drawer header and profile fragment, device location updates, and a
 * broadcast that resets the flow after a service is added.
 */
package com.galvotor.taxiquick.Main;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.daimajia.androidanimations.library.Techniques;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Action.CustomTypefaceSpan;
import com.galvotor.taxiquick.Action.InfoAction;
import com.galvotor.taxiquick.Action.SetAnimation;
import com.galvotor.taxiquick.Action.SetPermission;
import com.galvotor.taxiquick.Action.ShowAlert;
import com.galvotor.taxiquick.Main.MapLayouts.NeshanService;
import com.galvotor.taxiquick.Main.MapLayouts.SearchLayout.DataModelSearch;
import com.galvotor.taxiquick.Main.MapLayouts.SearchPoint;
import com.galvotor.taxiquick.Main.MapLayouts.SetServicePrice;
import com.galvotor.taxiquick.Main.Panel.ApiPanel;
import com.galvotor.taxiquick.Main.Panel.FavoriteLocationAdapter;
import com.galvotor.taxiquick.Main.Panel.FavoriteLocationDataModel;
import com.galvotor.taxiquick.Main.Panel.ProfileFragment;
import com.galvotor.taxiquick.Main.Panel.Services.ListServiceActivity;
import com.galvotor.taxiquick.R;
import com.galvotor.taxiquick.Services.ResponseService;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import org.maplibre.android.MapLibre;
import org.maplibre.android.annotations.Icon;
import org.maplibre.android.annotations.IconFactory;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;

/**
 * Serves as its own drawer-menu listener and location listener. set_location registers this
 * instance with LocationManager, so each fix arrives in onLocationChanged and then goes to
 * handleUserLocation.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, LocationListener {

    /**
     * Created and registered in AddNewServiceResponse during onCreate. onDestroy unregisters it
     * only while receiverRegistered is true, which prevents a second unregister of the same
     * receiver.
     */
    private BroadcastReceiver broadcastReceiver;
    private boolean receiverRegistered = false;
    private SearchPoint searchPoint;

    /**
     * Both request codes are matched in onRequestPermissionsResult. That is how a location grant
     * is told apart from a notification grant.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 101;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2001;
    private SetServicePrice setServicePrice;

    private LinearLayout request_service, rel_toolbar;
    private RelativeLayout
            rel_item_loading, rel_item_loaded,
            layout_search_point,
            layout_set_address,
            layout_reserve_service;
    private RelativeLayout rel_set_service;
    private DrawerLayout drawer;
    private NavigationView navigationView;
    private TextView tv_title;
    private CardView card_drawer_toggle;
    private TextView tvOriginValue, tvDestinationValue;
    private View companyChooseButton;
    private View cardQuickClub, notificationButton;
    private View originFavoriteButton, destinationAddButton;
    private View routeSwapButton;
    /**
     * isEkhtiarService is set to true only by startEkhtiarService, and restoreDestinationSelection
     * reads it to choose the lighter unwind path. While selectFavLocationMode is true, the
     * camera-move listener drags favMarker, the touch and idle handlers ignore the map, and back
     * leaves favourite mode first.
     */
    private boolean isEkhtiarService = false, selectFavLocationMode = false;
    private View
            serviceEkhtiar,
            serviceReserve,
            serviceAirport,
            serviceWomanDriver,
            serviceVip,
            serviceMultiDay;
    private View serviceCompany;

    private Menu navMenu;
    private TextView tv_text_reserve_date, tv_text_reserve_time;
    private Icon originIcon, destinationIcon;
    private LocationManager locationManager;

    private MapView mapView;
    /**
     * Assigned in the getMapAsync callback. mapReady becomes true only after the style has loaded,
     * and addMarker, moveCamera and the picking methods check it before touching the map.
     */
    private MapLibreMap neshanMap;
    private boolean mapReady = false;
    /**
     * favMarker exists only during favourite mode. markerOrigin and markerDest mirror latLng1 and
     * latLng2 once those are fixed, and they may be null even while the coordinates are set.
     */
    private Marker favMarker, markerOrigin, markerDest;

    /**
     * latLng1 is the origin and latLng2 the destination. A non-null value does not mean the point
     * is fixed: the matching set_latlng flag must also be 0. For example, setupInitialMapState
     * fills latLng1 while set_latlng1 stays 1.
     */
    private LatLng latLng1, latLng2;
    /**
     * 1 means pending and 0 means fixed. location_update stays 1 until the origin is confirmed,
     * and while it is 1, handleUserLocation may overwrite latLng1 with the device position.
     */
    private int set_latlng1 = 1, set_latlng2 = 1, location_update = 1;
    /**
     * Hold the route markers' positions while favourite mode removes them from the map.
     * exitFavoriteLocationMode re-adds the markers from these positions and then clears them.
     */
    private LatLng favLatLng, hiddenOriginPosition, hiddenDestinationPosition;
    private boolean originMarkerWasVisible = false, destinationMarkerWasVisible = false;

    private CardView card_confirm_fav_location;

    private ShowAlert showAlert;
    private boolean doubleBackToExitPressedOnce = false;

    private FloatingActionButton my_location;

    private FrameLayout fragmentContainer;
    /**
     * Static, so one Typeface loaded from assets is shared by every menu item and every instance.
     * It is filled lazily by getIranianSansFont.
     */
    private static Typeface iranianSansFont;
    private RecyclerView rvFavoriteLocations;
    private FavoriteLocationAdapter favoriteLocationAdapter;
    /**
     * Final and passed by reference to FavoriteLocationAdapter. loadFavoriteLocations and
     * deleteFavoriteLocation therefore change it in place and then notify the adapter.
     */
    private final ArrayList<FavoriteLocationDataModel.Item> favoriteLocationList = new ArrayList<>();

    /**
     * The order matters here. MapLibre.getInstance runs before setContentView so the MapView in
     * the layout can be inflated. initViews fills the view fields that setupRedesignedMainScreen
     * and initMap then use. The broadcast receiver is registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.tq_gold));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        MapLibre.getInstance(this);
        setContentView(R.layout.activity_main);

        initViews();
        setupRedesignedMainScreen();
        requestNotificationPermissionIfNeeded();
        ensureResponseServiceRunning();
        setupOnBackPressed();
        initMap(savedInstanceState);
        AddNewServiceResponse();
    }

    /**
     * A null title becomes an empty string, so the toolbar text is cleared instead of keeping the
     * previous title.
     */
    private void setScreenTitle(String title) {
        if (tv_title != null) {
            tv_title.setText(title == null ? "" : title);
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from API 33. On older devices nothing is
     * requested. A refusal only shows a toast in onRequestPermissionsResult.
     */
    private void requestNotificationPermissionIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_NOTIFICATION_PERMISSION);
        }
    }

    /**
     * From API 26 the service is started through ContextCompat.startForegroundService. Earlier
     * versions use a plain startService. It is started on every onCreate.
     */
    private void ensureResponseServiceRunning() {
        Intent responseIntent = new Intent(this, ResponseService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, responseIntent);
        } else {
            startService(responseIntent);
        }
    }

    /**
     * Looks up every view and wires the click handlers. The setup calls at the end depend on these
     * fields, so they must stay after the lookups. Several fields assigned here are declared
     * further down the class, next to the code that uses them.
     */
    private void initViews() {
        mapView = findViewById(R.id.map);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        imgCenterMarker = findViewById(R.id.img_center_marker);
        rel_toolbar = findViewById(R.id.rel_toolbar);
        viewMarkerShadow = findViewById(R.id.view_marker_shadow);
        fragmentContainer = findViewById(R.id.fragment_container);
        // Hides the fragment container again once the last fragment is popped. Without this, the
        // transparent container would stay visible over the map after the profile fragment closes.
        getSupportFragmentManager().addOnBackStackChangedListener(this::hideFragmentContainerIfNeeded);
        map_marker_overlay = findViewById(R.id.map_marker_overlay);

        cardQuickClub = findViewById(R.id.card_quick_club);
        originFavoriteButton = findViewById(R.id.origin_favorite_button);
        destinationAddButton = findViewById(R.id.destination_add_button);
        routeSwapButton = findViewById(R.id.route_swap_button);
        tvOriginValue = findViewById(R.id.tv_origin_value);
        tvDestinationValue = findViewById(R.id.tv_destination_value);

        favoriteLocationsSection = findViewById(R.id.favorite_locations_section);

        serviceEkhtiar = findViewById(R.id.service_ekhtiar);
        serviceReserve = findViewById(R.id.service_reserve);
        serviceAirport = findViewById(R.id.service_airport);
        serviceWomanDriver = findViewById(R.id.service_woman_driver);
        serviceVip = findViewById(R.id.service_vip);
        serviceMultiDay = findViewById(R.id.service_multi_day);
        serviceCompany = findViewById(R.id.service_company);
        companyChooseButton = findViewById(R.id.company_choose_button);
        notificationButton = findViewById(R.id.notification_button);
        mapConfirmSelectionButton = findViewById(R.id.map_confirm_selection_button);
        // The confirm card stays hidden until a picking step calls showMapConfirmSelectionButton.
        // The card and the centre pin both call confirmCurrentMapSelection, which does nothing
        // unless a pick is in progress.
        if (mapConfirmSelectionButton != null) {
            mapConfirmSelectionButton.setVisibility(View.GONE);
            mapConfirmSelectionButton.setOnClickListener(v -> confirmCurrentMapSelection());
        }
        if (imgCenterMarker != null) {
            imgCenterMarker.setClickable(true);
            imgCenterMarker.setFocusable(true);
            imgCenterMarker.setOnClickListener(v -> confirmCurrentMapSelection());
        }

        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        if (navigationView != null) {
            // The profile card sits in the first navigation header. Tapping it opens
            // ProfileFragment, and openProfileFragment also closes the drawer.
            View headerView = navigationView.getHeaderView(0);
            if (headerView != null) {
                CardView profileCard = headerView.findViewById(R.id.nav_profile_card);
                if (profileCard != null) {
                    profileCard.setOnClickListener(v -> openProfileFragment());
                }
            }
        }
        my_location = findViewById(R.id.my_location);
        if (my_location != null) {
            // Posted so the margin is computed after the first layout pass, when request_service
            // has a real height.
            my_location.post(this::updateMyLocationButtonPosition);
        }
        showAlert = new ShowAlert(this);

        setServicePrice = new SetServicePrice(this);

        tv_title = findViewById(R.id.tv_title);
        card_drawer_toggle = findViewById(R.id.card_drawer_toggle);
        request_service = findViewById(R.id.request_service);
        if (request_service != null) {
            // Recomputes the my-location button's bottom margin whenever the bottom sheet is laid
            // out again, so the button keeps its spacing above the sheet.
            request_service.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) ->
                    updateMyLocationButtonPosition());
        }
        originSelectionButton = findViewById(R.id.origin_selection_button);
        destinationSelectionButton = findViewById(R.id.destination_selection_button);

        rel_set_service = findViewById(R.id.rel_set_service);
        rel_item_loading = findViewById(R.id.rel_item_loading);
        rel_item_loaded = findViewById(R.id.rel_item_loaded);

        layout_search_point = findViewById(R.id.layout_search_point);
        layout_set_address = findViewById(R.id.layout_set_address);
        layout_reserve_service = findViewById(R.id.layout_set_reserve);
        tv_text_reserve_date = findViewById(R.id.tv_text_reserve_date);
        tv_text_reserve_time = findViewById(R.id.tv_text_reserve_time);
        card_confirm_fav_location = findViewById(R.id.card_confirm_fav_location);

        card_drawer_toggle.setOnClickListener(view -> drawer.openDrawer(Gravity.START));

        if (request_service != null) {
            request_service.setClickable(true);
            request_service.setFocusable(true);
        }

        if (originSelectionButton != null) {
            originSelectionButton.setOnClickListener(v -> {
                // While the origin is still pending, the button opens search. Once the origin is
                // fixed, a tap only expands the origin label to three lines with no ellipsis, so
                // the full address becomes readable.
                if (latLng1 == null || set_latlng1 != 0) {
                    openSearchPointLayout();
                } else {
                    if (tvOriginValue != null) {
                        tvOriginValue.setMaxLines(3);
                        tvOriginValue.setEllipsize(null);
                        tvOriginValue.setText(TextUtils.isEmpty(originAddressText)
                                ? "مبدا انتخاب شد"
                                : originAddressText);
                    }
                }
            });
        }

        if (destinationSelectionButton != null) {
            destinationSelectionButton.setOnClickListener(v -> {
                // The destination button opens search only after the origin is fixed, meaning
                // latLng1 is set and set_latlng1 is 0. Otherwise it only shows a toast.
                if (latLng1 != null && set_latlng1 == 0) openSearchPointLayout();
                else
                ActionClass.CustomToast(this, "ابتدا مبدا را انتخاب کنید");
            });
        }

        // setupSearchLayout must create searchPoint before anything calls clearSearch.
        // setupFavoriteRecycler must create the adapter before loadFavoriteLocations notifies it.
        setupNavigationMenu();
        setupSearchLayout();
        setupFavoriteRecycler();
        setupFavoriteConfirmButton();
        setupMyLocationButton();
        showOriginCenterMarker();
        loadFavoriteLocations();
    }

    private void initMap(Bundle savedInstanceState) {
        // MapView needs its own onCreate, and the later lifecycle overrides forward the rest.
        // Marker icons and listeners are set up only inside the style callback, once both the map
        // and its style are loaded.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(neshan -> {
            neshanMap = neshan;
            neshan.setStyle(new Style.Builder().fromUri(getNeshanStyleUrl()), style -> {
                mapReady = true;
                // Each icon is fitted into a 52 by 52 dp box. createScaledIcon returns null if
                // decoding fails, and addMarker then adds no marker.
                originIcon = createScaledIcon(R.drawable.map_marker, 52, 52);
                destinationIcon = createScaledIcon(R.drawable.destination_marker, 52, 52);
                enableUserLocationIfPossible();
                setupInitialMapState();
                setupMapListeners();
            });
        });
    }

    /**
     * The map style is a fixed remote JSON style. Only initMap loads it.
     */
    private String getNeshanStyleUrl() {
        return "https://static.neshan.org/sdk/maplibre/styles/light.json";
    }

    /**
     * Points the camera at a fixed starting point and stores that point as latLng1, but
     * set_latlng1 stays 1. The origin therefore still counts as pending and the preview keeps its
     * default label.
     */
    private void setupInitialMapState() {
        LatLng himta = new LatLng(35.722125, 51.335108);
        latLng1 = himta;
        moveCamera(himta, 16.0);
    }

    /**
     * Returns null without adding anything if the map is not ready, or if the position or icon is
     * missing. Callers store that null, so every later use of the marker is null-checked.
     */
    private Marker addMarker(LatLng latLng, Icon icon) {
        if (!mapReady || neshanMap == null || latLng == null || icon == null) return null;
        return neshanMap.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(icon));
    }

    private void removeMarker(Marker marker) {
        if (mapReady && neshanMap != null && marker != null) {
            neshanMap.removeMarker(marker);
        }
    }

    private void setupMapListeners() {
        // Lifts the center pin while the camera moves and drops it when the camera is idle, but
        // only while a point is pending. Favourite mode moves its own marker with the camera.
        neshanMap.addOnCameraMoveListener(() -> {
            if (selectFavLocationMode) {
                if (favMarker != null) favMarker.setPosition(getCameraTarget());
                return;
            }
            if (set_latlng1 == 1 || set_latlng2 == 1) {
                liftCenterMarker();
            }
        });

        neshanMap.addOnCameraIdleListener(() -> {
            if (selectFavLocationMode) {
                return;
            }
            if (set_latlng1 == 1 || set_latlng2 == 1) {
                dropCenterMarker();
            }
        });

        // Returning true consumes marker taps, so MapLibre does not run its default marker click
        // handling.
        neshanMap.setOnMarkerClickListener(marker -> true);

        // An ACTION_DOWN on the map while a point is pending and no pick is under way starts
        // picking that point. For example, right after the origin is fixed, the first touch hides
        // the sheet and starts choosing the destination.
        mapView.setOnTouchListener((v, event) -> {
            if (!selectFavLocationMode && mapReady && neshanMap != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (!isMapPickingLocation && (set_latlng1 == 1 || set_latlng2 == 1)) {
                    if (set_latlng1 == 1) {
                        beginOriginMapSelection();
                    } else if (set_latlng2 == 1) {
                        beginDestinationMapSelection();
                    }
                }
            }
            return false; // اجازه بده زوم/درگ نقشه نرمال بماند
        });
    }

    /**
     * Asks only when neither fine nor coarse location has been granted. The request itself is
     * handed to SetPermission.CheckPermission with the fine permission.
     */
    private void enableUserLocationIfPossible() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            SetPermission.CheckPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    /**
     * Animates rather than jumps. The call is ignored before the style is loaded or when there is
     * no target.
     */
    private void moveCamera(LatLng latLng, double zoom) {
        if (!mapReady || neshanMap == null || latLng == null) return;
        CameraPosition position = new CameraPosition.Builder()
                .target(latLng)
                .zoom(zoom)
                .build();
        neshanMap.animateCamera(CameraUpdateFactory.newCameraPosition(position));
    }

    /**
     * Shrinks a drawable into a box while keeping its aspect ratio, and never enlarges it. At
     * density 2.0, a 52 dp box is 104 px. A 208x156 source then gets scale min(0.5, 0.667) = 0.5
     * and becomes 104x78. An 80x80 source would need 1.3, which is capped at 1, so the source
     * bitmap is reused.
     */
    private Icon createScaledIcon(int resId, int widthDp, int heightDp) {
        Bitmap source = BitmapFactory.decodeResource(getResources(), resId);
        if (source == null) return null;

        int targetWidth = dpToPx(widthDp);
        int targetHeight = dpToPx(heightDp);

        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        if (sourceWidth <= 0 || sourceHeight <= 0) return null;

        float scale = Math.min(
                targetWidth / (float) sourceWidth,
                targetHeight / (float) sourceHeight
        );
        scale = Math.min(scale, 1f);

        // Rounding and the floor of one pixel keep createScaledBitmap away from zero-sized bitmaps
        // when a side is very small.
        int newWidth = Math.max(1, Math.round(sourceWidth * scale));
        int newHeight = Math.max(1, Math.round(sourceHeight * scale));

        Bitmap scaled = (newWidth == sourceWidth && newHeight == sourceHeight)
                ? source
                : Bitmap.createScaledBitmap(source, newWidth, newHeight, true);

        return IconFactory.getInstance(this).fromBitmap(scaled);
    }

    /**
     * Rounds to the nearest pixel. At density 2.75, 18 dp is 49.5, which becomes 50 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Raises the pin by 18 dp and grows it slightly, while its shadow shrinks and fades. This
     * suggests the pin is lifted while the map moves.
     */
    private void liftCenterMarker() {
        if (!centerMarkerEnabled || imgCenterMarker == null || centerMarkerLifted) return;

        // The camera-move listener fires on every frame. centerMarkerLifted makes sure the lift
        // animation starts once per drag instead of restarting each frame.
        centerMarkerLifted = true;
        imgCenterMarker.animate().cancel();
        imgCenterMarker.animate()
                .translationY(-dpToPx(18))
                .scaleX(1.06f)
                .scaleY(1.06f)
                .setDuration(180)
                .setInterpolator(new DecelerateInterpolator())
                .start();

        if (viewMarkerShadow != null) {
            viewMarkerShadow.animate().cancel();
            viewMarkerShadow.animate()
                    .scaleX(0.72f)
                    .scaleY(0.72f)
                    .alpha(0.18f)
                    .setDuration(180)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
    }

    /**
     * Unlike lift, this method does not check centerMarkerLifted, so every idle event settles the
     * pin back to translation 0 and scale 1. The overshoot interpolator gives it a short bounce.
     */
    private void dropCenterMarker() {
        if (!centerMarkerEnabled || imgCenterMarker == null) return;

        centerMarkerLifted = false;
        imgCenterMarker.animate().cancel();
        imgCenterMarker.animate()
                .translationY(0)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(260)
                .setInterpolator(new OvershootInterpolator(1.45f))
                .start();

        if (viewMarkerShadow != null) {
            viewMarkerShadow.animate().cancel();
            viewMarkerShadow.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .alpha(0.35f)
                    .setDuration(260)
                    .setInterpolator(new OvershootInterpolator(1.25f))
                    .start();
        }
    }

    /**
     * centerMarkerLifted tracks whether the lift animation already ran. centerMarkerEnabled is
     * cleared by hideCenterMarker, and while it is false, lift and drop do nothing.
     * map_marker_overlay is the view whose centre get_service converts into map coordinates.
     */
    private ImageView imgCenterMarker;
    private View viewMarkerShadow;
    FrameLayout map_marker_overlay;
    private boolean centerMarkerLifted = false;
    private boolean centerMarkerEnabled = true;

    /**
     * Returns the camera target without checking mapReady. It is used as the fallback in
     * getCenterMarkerPosition.
     */
    private LatLng getCurrentMapCenter() {
        if (neshanMap == null || neshanMap.getCameraPosition() == null) return null;
        return neshanMap.getCameraPosition().target;
    }

    /**
     * Converts the centre of the pin overlay into a map coordinate, because the overlay need not
     * sit at the map's centre. If the map is at screen (0, 200) and an 80x120 overlay is at (500,
     * 900), the point is (540, 760) within the map. Any exception falls back to the camera target.
     */
    private LatLng getCenterMarkerPosition() {
        if (!mapReady || neshanMap == null || map_marker_overlay == null) return null;

        try {
            int[] mapLocation = new int[2];
            int[] markerLocation = new int[2];
            mapView.getLocationOnScreen(mapLocation);
            map_marker_overlay.getLocationOnScreen(markerLocation);

            float screenX = markerLocation[0] - mapLocation[0] + map_marker_overlay.getWidth() / 2f;
            float screenY = markerLocation[1] - mapLocation[1] + map_marker_overlay.getHeight() / 2f;
            PointF point = new PointF(screenX, screenY);
            return neshanMap.getProjection().fromScreenLocation(point);
        } catch (Exception e) {
            return getCurrentMapCenter();
        }

    }

    /**
     * Resets the pin to the origin image with no offset or scale. This undoes whatever lift, drop
     * or destination offset was left from an earlier step.
     */
    private void showOriginCenterMarker() {
        centerMarkerEnabled = true;
        if (imgCenterMarker != null) {
            imgCenterMarker.setImageResource(R.drawable.map_marker);
            imgCenterMarker.setVisibility(View.VISIBLE);
            imgCenterMarker.setTranslationY(0);
            imgCenterMarker.setScaleX(1f);
            imgCenterMarker.setScaleY(1f);
        }
        if (viewMarkerShadow != null) {
            viewMarkerShadow.setVisibility(View.VISIBLE);
            viewMarkerShadow.setAlpha(0.35f);
            viewMarkerShadow.setScaleX(1f);
            viewMarkerShadow.setScaleY(1f);
        }
    }

    /**
     * The destination image is drawn 30 dp lower and its shadow 8 dp lower than the origin pin.
     * The next lift or drop animation still moves the pin to its own fixed translation values.
     */
    private void showDestinationCenterMarker() {
        centerMarkerEnabled = true;
        if (imgCenterMarker != null) {
            imgCenterMarker.setImageResource(R.drawable.destination_marker);
            imgCenterMarker.setVisibility(View.VISIBLE);
            imgCenterMarker.setTranslationY(dpToPx(30));
            imgCenterMarker.setScaleX(1f);
            imgCenterMarker.setScaleY(1f);
        }
        if (viewMarkerShadow != null) {
            viewMarkerShadow.setVisibility(View.VISIBLE);
            viewMarkerShadow.setAlpha(0.35f);
            viewMarkerShadow.setScaleX(1f);
            viewMarkerShadow.setScaleY(1f);
            viewMarkerShadow.setTranslationY(dpToPx(8));
        }
    }

    /**
     * Cancels running animations before resetting the values, so an unfinished lift or drop cannot
     * reapply its end state after the reset. It also clears both flags, so camera events leave the
     * hidden pin alone until a show method re-enables it.
     */
    private void hideCenterMarker() {
        centerMarkerEnabled = false;
        centerMarkerLifted = false;
        if (imgCenterMarker != null) {
            imgCenterMarker.animate().cancel();
            imgCenterMarker.setVisibility(View.GONE);
            imgCenterMarker.setTranslationY(0);
            imgCenterMarker.setScaleX(1f);
            imgCenterMarker.setScaleY(1f);
        }
        if (viewMarkerShadow != null) {
            viewMarkerShadow.animate().cancel();
            viewMarkerShadow.setVisibility(View.GONE);
            viewMarkerShadow.setAlpha(0.35f);
            viewMarkerShadow.setScaleX(1f);
            viewMarkerShadow.setScaleY(1f);
        }
    }

    /**
     * Unlike getCurrentMapCenter, this method also requires mapReady. Favourite mode depends on it
     * returning null before the style is loaded.
     */
    private LatLng getCameraTarget() {
        if (!mapReady || neshanMap == null || neshanMap.getCameraPosition() == null) return null;
        return neshanMap.getCameraPosition().target;
    }

    /**
     * Returns 16.0 before the map is ready. That matches the zoom moveCamera uses for most single
     * points.
     */
    private double getCurrentZoom() {
        if (!mapReady || neshanMap == null || neshanMap.getCameraPosition() == null) return 16.0;
        return neshanMap.getCameraPosition().zoom;
    }

    private View originSelectionButton;
    private View destinationSelectionButton;
    private View favoriteLocationsSection;
    private CardView mapConfirmSelectionButton;

    /**
     * isMapPickingLocation is true while the confirm button is shown and a pick is pending.
     * isSearchMapExpanded marks that a search result moved the map and hid the sheet.
     * pickingOriginOnMap tells a cancelled pick which step to restore.
     */
    private boolean isMapPickingLocation = false;
    private boolean isSearchMapExpanded = false;
    private boolean pickingOriginOnMap = false;
    /**
     * Incremented whenever a pending reverse-geocode reply would be out of date. A reply applies
     * only if its captured token still matches this value; the origin's lookups have their own,
     * so fixing the destination leaves the origin's reply standing.
     */
    private int routeAddressRequestToken = 0, originAddressRequestToken = 0;
    /**
     * The default origin and destination labels. updateRoutePreview and the reset paths write the
     * same literals back when a point is cleared.
     */
    private String originAddressText = "مکان فعلی من";
    private String destinationAddressText = "کجا می\u200cخواهید بروید؟";

    /**
     * Wires the home-sheet shortcuts. Some of them only show a toast. The destination shortcut
     * works only once the origin is fixed. The women-driver and VIP cards run the standard request
     * flow after their toast.
     */
    private void setupRedesignedMainScreen() {
        if (notificationButton != null) {
            notificationButton.setOnClickListener(v -> ActionClass.CustomToast(this, "اعلان جدیدی برای نمایش نیست"));
        }

        if (cardQuickClub != null) {
            cardQuickClub.setOnClickListener(v -> ActionClass.CustomToast(this, "باشگاه کوئیک به\u200cزودی فعال می\u200cشود"));
        }

        if (originFavoriteButton != null) {
            originFavoriteButton.setOnClickListener(v -> startFavoriteLocationMode());
        }

        if (destinationAddButton != null) {
            destinationAddButton.setOnClickListener(v -> {
                if (set_latlng1 == 0) beginDestinationMapSelection();
                else
                ActionClass.CustomToast(this, "ابتدا مبدا را انتخاب کنید");
            });
        }

        if (routeSwapButton != null) {
            routeSwapButton.setOnClickListener(v -> swapRoutePoints());
        }

        // Reserve opens its own layout. Airport and ekhtiar start their priced flows directly and
        // need a fixed origin. The company entries only show a toast.
        if (serviceReserve != null) serviceReserve.setOnClickListener(v -> openReserveLayout());
        if (serviceAirport != null) serviceAirport.setOnClickListener(v -> startAirportService());
        if (serviceEkhtiar != null) serviceEkhtiar.setOnClickListener(v -> startEkhtiarService());
        if (serviceWomanDriver != null) {
            serviceWomanDriver.setOnClickListener(v -> {
                ActionClass.CustomToast(this, "در صورت موجود بودن، راننده خانم در مرحله انتخاب سرویس نمایش داده می\u200cشود");
                startNewStandardRequest();
            });
        }
        if (serviceVip != null) {
            serviceVip.setOnClickListener(v -> {
                ActionClass.CustomToast(this, "خودرو VIP در مرحله انتخاب خودرو قابل انتخاب است");
                startNewStandardRequest();
            });
        }
        if (serviceMultiDay != null) {
            serviceMultiDay.setOnClickListener(v -> ActionClass.CustomToast(this, "سرویس چندروزه به\u200cزودی فعال می\u200cشود"));
        }
        if (serviceCompany != null) serviceCompany.setOnClickListener(v -> openCompanyService());
        if (companyChooseButton != null)
            companyChooseButton.setOnClickListener(v -> openCompanyService());

        // Fills the origin and destination labels once at startup from the current flag state.
        updateRoutePreview();
    }

    /**
     * Kept as a separate entry point for the women-driver and VIP cards. It goes straight into the
     * standard step logic.
     */
    private void startNewStandardRequest() {
        handleStandardServiceClick();
    }

    /**
     * Hides the search, price and favourite-confirm panels and the bottom sheet before sliding the
     * reserve layout up. It hides the centre pin so that camera moves under the form do not
     * animate it.
     */
    private void openReserveLayout() {
        if (layout_search_point != null) layout_search_point.setVisibility(View.GONE);
        if (rel_set_service != null) rel_set_service.setVisibility(View.GONE);
        if (card_confirm_fav_location != null)
            card_confirm_fav_location.setVisibility(View.GONE);
        if (layout_reserve_service != null) {
            Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.up);
            layout_reserve_service.startAnimation(slideUp);
            layout_reserve_service.setVisibility(View.VISIBLE);
        }
        if (request_service != null) request_service.setVisibility(View.GONE);
        hideCenterMarker();
    }

    /**
     * Only shows a toast. No company flow is started from here.
     */
    private void openCompanyService() {
        ActionClass.CustomToast(this, "برای سرویس سازمانی ابتدا سازمان خود را انتخاب کنید");
    }

    /**
     * Pops at most one fragment, then hides the search, address, reserve and price panels and
     * shows the bottom sheet again. Route state and markers are left unchanged.
     */
    private void exitToHomeScreen() {
        if (fragmentContainer != null && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        }
        if (layout_search_point != null) layout_search_point.setVisibility(View.GONE);
        if (layout_set_address != null) layout_set_address.setVisibility(View.GONE);
        if (layout_reserve_service != null) layout_reserve_service.setVisibility(View.GONE);
        if (rel_set_service != null) rel_set_service.setVisibility(View.GONE);
        if (request_service != null) request_service.setVisibility(View.VISIBLE);
        if (card_confirm_fav_location != null)
            card_confirm_fav_location.setVisibility(View.GONE);
    }

    /**
     * Swaps only when both points are fixed. It exchanges coordinates and labels, and moves each
     * marker to its new coordinate when both markers exist. For example, origin A and destination
     * B become origin B and destination A, and the camera moves to B at zoom 14.
     */
    private void swapRoutePoints() {
        if (latLng1 == null && latLng2 == null) {
            ActionClass.CustomToast(this, "هنوز مبدا و مقصدی انتخاب نشده است");
            return;
        }
        if (latLng1 != null && latLng2 != null && set_latlng1 == 0 && set_latlng2 == 0) {
            LatLng temp = latLng1;
            latLng1 = latLng2;
            latLng2 = temp;
            String tempText = originAddressText;
            originAddressText = destinationAddressText;
            destinationAddressText = tempText;
            if (markerOrigin != null && markerDest != null) {
                markerOrigin.setPosition(latLng1);
                markerDest.setPosition(latLng2);
            }
            moveCamera(latLng1, 14.0);
            updateRoutePreview();
        } else {
            ActionClass.CustomToast(this, "برای جابه\u200cجایی، ابتدا مبدا و مقصد را انتخاب کنید");
        }
    }

    /**
     * A label shows an address only when its point is fixed. Otherwise it falls back to the
     * default text, even if latLng1 holds a provisional device or camera position.
     */
    private void updateRoutePreview() {
        if (tvOriginValue == null || tvDestinationValue == null) return;

        if (set_latlng1 == 0 && latLng1 != null) {
            tvOriginValue.setText(TextUtils.isEmpty(originAddressText)
                    ? "مبدا انتخاب شد"
                    : originAddressText);
        } else {
            tvOriginValue.setText("مکان فعلی من");
        }

        if (set_latlng2 == 0 && latLng2 != null) {
            tvDestinationValue.setText(TextUtils.isEmpty(destinationAddressText)
                    ? "مقصد انتخاب شد"
                    : destinationAddressText);
        } else {
            tvDestinationValue.setText("کجا می\u200cخواهید بروید؟");
        }
    }

    /**
     * Applies the custom font to each top-level item and to each item of its submenu. It then
     * fills the header.
     */
    private void setupNavigationMenu() {
        navigationView.setNavigationItemSelectedListener(this);
        navMenu = navigationView.getMenu();

        for (int i = 0; i < navMenu.size(); i++) {
            MenuItem mi = navMenu.getItem(i);

            SubMenu subMenu = mi.getSubMenu();
            if (subMenu != null && subMenu.size() > 0) {
                for (int j = 0; j < subMenu.size(); j++) {
                    MenuItem subMenuItem = subMenu.getItem(j);
                    applyFontToMenuItem(subMenuItem);
                }
            }
            applyFontToMenuItem(mi);
        }
        // Refreshes the header with the saved name, phone and picture. refreshNavHeaderProfile is
        // public, so other screens can call it again.
        MenuItemNav();
    }

    /**
     * Opens search with the toolbar hidden and isSearchMapExpanded cleared. It reloads favourites
     * on every open so the list stays current, then focuses the search field.
     */
    private void openSearchPointLayout() {
        if (layout_search_point == null) return;

        isSearchMapExpanded = false;
        layout_search_point.clearAnimation();

        if (rel_toolbar != null) {
            rel_toolbar.clearAnimation();
            rel_toolbar.setVisibility(View.GONE);
        }

        layout_search_point.setVisibility(View.VISIBLE);
        loadFavoriteLocations();

        TextView edit_search = findViewById(R.id.edit_search);
        if (edit_search != null) {
            edit_search.requestFocus();
        }
    }

    /**
     * There are three cases. If the origin is pending, origin picking starts. If both points are
     * fixed, the price is requested as a standard trip. If the origin is fixed and the destination
     * pending, destination picking starts.
     */
    private void handleStandardServiceClick() {
        if (set_latlng1 == 1 || latLng1 == null) {
            beginOriginMapSelection();
        } else if (set_latlng2 != 1 && latLng2 != null) {
            isEkhtiarService = false;
            prepareServicePrice();
        } else {
            beginDestinationMapSelection();
        }
    }

    private void beginOriginMapSelection() {
        if (!mapReady || neshanMap == null) return;

        isMapPickingLocation = true;
        pickingOriginOnMap = true;
        // Choosing a new origin also makes the destination pending again, because both flags are
        // reset to 1. Existing markers stay on the map until finishMapSelection replaces them.
        set_latlng1 = 1;
        set_latlng2 = 1;

        hideBottomSheetForMapPicking();
        showOriginCenterMarker();
        showMapConfirmSelectionButton("تایید مبدا");
        if (tv_title != null) setScreenTitle("مبدا خود را روی نقشه انتخاب کنید");
    }

    private void beginDestinationMapSelection() {
        if (!mapReady || neshanMap == null) return;

        // The destination cannot be picked until the origin is fixed. In that case nothing changes
        // and only a toast is shown.
        if (latLng1 == null || set_latlng1 == 1) {
            ActionClass.CustomToast(this, "ابتدا مبدا را انتخاب کنید");
            return;
        }

        isMapPickingLocation = true;
        pickingOriginOnMap = false;
        set_latlng2 = 1;

        hideBottomSheetForMapPicking();
        showDestinationCenterMarker();
        showMapConfirmSelectionButton("تایید مقصد");
        if (tv_title != null) setScreenTitle("مقصد را روی نقشه انتخاب کنید");
    }

    /**
     * Slides the sheet down by its own height while fading it out. The end action restores alpha
     * and translation after the sheet is gone, so the next show starts from known values. It then
     * moves the location button down, since the sheet no longer takes up space.
     */
    private void hideBottomSheetForMapPicking() {
        if (layout_search_point != null) layout_search_point.setVisibility(View.GONE);

        if (request_service != null && request_service.getVisibility() == View.VISIBLE) {
            request_service.animate()
                    .translationY(request_service.getHeight())
                    .alpha(0f)
                    .setDuration(280)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> {
                        request_service.setVisibility(View.GONE);
                        request_service.setAlpha(1f);
                        request_service.setTranslationY(0f);
                        updateMyLocationButtonPosition();
                    })
                    .start();
        } else {
            updateMyLocationButtonPosition();
        }
    }

    /**
     * The sheet starts invisible. The post waits for a layout pass so getHeight is valid. The
     * sheet is then shifted down by its height and animated up while fading in.
     */
    private void showBottomSheetAfterMapPicking() {
        if (request_service == null) return;

        request_service.setVisibility(View.VISIBLE);
        request_service.setAlpha(0f);
        request_service.post(() -> {
            updateMyLocationButtonPosition();
            request_service.setTranslationY(request_service.getHeight());
            request_service.animate()
                    .translationY(0f)
                    .alpha(1f)
                    .setDuration(320)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        });
    }

    /**
     * Sets the label only if the card contains the expected text view. The card is shown either
     * way.
     */
    private void showMapConfirmSelectionButton(String text) {
        if (mapConfirmSelectionButton == null) return;

        TextView tvConfirm = mapConfirmSelectionButton.findViewById(R.id.tv_map_confirm_selection);
        if (tvConfirm != null) tvConfirm.setText(text);
        mapConfirmSelectionButton.setVisibility(View.VISIBLE);
    }

    private void hideMapConfirmSelectionButton() {
        if (mapConfirmSelectionButton != null) {
            mapConfirmSelectionButton.setVisibility(View.GONE);
        }
    }

    private void confirmCurrentMapSelection() {
        if (!isMapPickingLocation || neshanMap == null) return;
        // Confirms the camera target, not the overlay centre that getCenterMarkerPosition
        // computes.
        LatLng center = neshanMap.getCameraPosition().target;
        finishMapSelection(center);
    }

    /**
     * Ends a pick without storing a point. It shows the toolbar and sheet again and returns to the
     * step given by pickingOriginOnMap. Cancelling an origin pick also resets the destination
     * flag.
     */
    private void cancelMapPickingAndRestoreSheet() {
        if (!isMapPickingLocation) return;

        isMapPickingLocation = false;
        hideMapConfirmSelectionButton();
        if (rel_toolbar != null) {
            rel_toolbar.clearAnimation();
            rel_toolbar.setVisibility(View.VISIBLE);
        }
        showBottomSheetAfterMapPicking();

        if (pickingOriginOnMap) {
            set_latlng1 = 1;
            set_latlng2 = 1;
            if (tv_title != null) setScreenTitle("مبدا خود را انتخاب کنید");
            showOriginCenterMarker();
            updateRoutePreview();
        } else {
            set_latlng2 = 1;
            if (tv_title != null) setScreenTitle("مقصد خود را انتخاب کنید");
            showDestinationCenterMarker();
            updateRoutePreview();
        }
    }

    /**
     * Stores the confirmed point in the pending slot, checking the origin first. An origin pick
     * fixes latLng1, makes the destination pending and shows the destination pin. A destination
     * pick fixes latLng2 and goes straight to pricing. Both set a placeholder label until the
     * reverse-geocode reply arrives.
     */
    private void finishMapSelection(LatLng latLng) {
        if (latLng == null) return;

        isMapPickingLocation = false;
        isSearchMapExpanded = false;
        hideMapConfirmSelectionButton();
        if (rel_toolbar != null) {
            rel_toolbar.clearAnimation();
            rel_toolbar.setVisibility(View.VISIBLE);
        }

        if (set_latlng1 == 1) {
            latLng1 = latLng;
            set_latlng1 = 0;
            set_latlng2 = 1;
            // Clearing location_update stops later GPS fixes in handleUserLocation from
            // overwriting the origin the user just confirmed.
            location_update = 0;

            if (markerOrigin != null) removeMarker(markerOrigin);
            markerOrigin = addMarker(latLng1, originIcon);
            hideCenterMarker();
            originAddressText = "مبدا انتخاب شد";
            destinationAddressText = "کجا می\u200cخواهید بروید؟";
            showBottomSheetAfterMapPicking();
            showDestinationCenterMarker();
            updateRoutePreview();
            if (tv_title != null) setScreenTitle("مقصد خود را انتخاب کنید");
            reverseGeocodeToRouteLabel(latLng, true);
            return;
        }

        if (set_latlng2 == 1) {
            latLng2 = latLng;
            set_latlng2 = 0;
            if (markerDest != null) removeMarker(markerDest);
            markerDest = addMarker(latLng2, destinationIcon);
            hideCenterMarker();
            destinationAddressText = "مقصد انتخاب شد";
            showBottomSheetAfterMapPicking();
            updateRoutePreview();
            if (tv_title != null) setScreenTitle("در حال دریافت قیمت سرویس...");
            reverseGeocodeToRouteLabel(latLng, false);
            isEkhtiarService = false;
            prepareServicePrice();
        }
    }

    private void reverseGeocodeToRouteLabel(LatLng latLng, boolean origin) {
        if (latLng == null) return;
        // Each lookup takes a fresh token of its point. Resets elsewhere also increment it, so any
        // reply still in flight becomes stale.
        final int requestToken = origin ? ++originAddressRequestToken : ++routeAddressRequestToken;
        final double requestLat = latLng.getLatitude();
        final double requestLng = latLng.getLongitude();

        new NeshanService().ReverseNeshanPoint(requestLat, requestLng, new NeshanService.ReverseCallback() {
            @Override
            public void Data(NeshanService.ReverseResult result) {
                // A null result or an empty address falls back to the generic placeholder for that
                // point.
                String text = result != null ? result.formattedAddress : null;
                if (TextUtils.isEmpty(text)) {
                    text = origin ? "مبدا انتخاب شد" : "مقصد انتخاب شد";
                }
                final String address = text;
                runOnUiThread(() -> {
                    // Drops the reply if a newer lookup or a reset has moved the token on since
                    // this request was sent.
                    if (requestToken != (origin ? originAddressRequestToken : routeAddressRequestToken)) return;
                    if (origin) {
                        // Also drops the reply if the point is no longer fixed, or if it moved by
                        // more than a millionth of a degree on either axis. This keeps an old
                        // address off a new point.
                        if (set_latlng1 != 0 || latLng1 == null) return;
                        if (Math.abs(latLng1.getLatitude() - requestLat) > 0.000001
                                || Math.abs(latLng1.getLongitude() - requestLng) > 0.000001) return;
                        originAddressText = address;
                        if (tvOriginValue != null) tvOriginValue.setText(address);
                    } else {
                        if (set_latlng2 != 0 || latLng2 == null) return;
                        if (Math.abs(latLng2.getLatitude() - requestLat) > 0.000001
                                || Math.abs(latLng2.getLongitude() - requestLng) > 0.000001) return;
                        destinationAddressText = address;
                        if (tvDestinationValue != null) tvDestinationValue.setText(address);
                    }
                });
            }

            // On failure, shows the placeholder label, under the same token and fixed-point checks
            // as a successful reply.
            @Override
            public void Error() {
                runOnUiThread(() -> {
                    if (requestToken != (origin ? originAddressRequestToken : routeAddressRequestToken)) return;
                    if (origin) {
                        if (set_latlng1 != 0 || latLng1 == null) return;
                        originAddressText = "مبدا انتخاب شد";
                        if (tvOriginValue != null) tvOriginValue.setText(originAddressText);
                    } else {
                        if (set_latlng2 != 0 || latLng2 == null) return;
                        destinationAddressText = "مقصد انتخاب شد";
                        if (tvDestinationValue != null) tvDestinationValue.setText(destinationAddressText);
                    }
                });
            }
        });
    }

    /**
     * A chosen search result only moves the camera: no coordinate is stored and no flag changes.
     * The pending point is still fixed later on the map. Close just dismisses the search and shows
     * the toolbar again.
     */
    private void setupSearchLayout() {
        searchPoint = new SearchPoint(MainActivity.this, new SearchPoint.PointClick() {
            @Override
            public void Data(DataModelSearch dataModelSearch) {
                if (dataModelSearch == null) return;

                double lat = dataModelSearch.getLat();
                double lng = dataModelSearch.getLng();

                hideKeyboard();

                if (layout_search_point != null) {
                    layout_search_point.clearAnimation();
                    layout_search_point.setVisibility(View.GONE);
                }

                if (searchPoint != null) {
                    searchPoint.clearSearch();
                }

                if (rel_toolbar != null) {
                    rel_toolbar.clearAnimation();
                    rel_toolbar.setVisibility(View.GONE);
                }

                // Marks that search hid the sheet, so the next back press shows the sheet again
                // instead of running the picking or reset branches.
                isSearchMapExpanded = true;
                hideBottomSheetForMapPicking();

                LatLng target = new LatLng(lat, lng);
                // Zooms in by two levels, with a minimum of 14. A current zoom of 11 gives 14, and
                // a current zoom of 15 gives 17.
                double zoom = Math.max(14.0, getCurrentZoom() + 2.0);
                moveCamera(target, zoom);
            }

            @Override
            public void Close() {
                hideKeyboard();

                if (layout_search_point != null) {
                    layout_search_point.clearAnimation();
                    layout_search_point.setVisibility(View.GONE);
                }

                if (searchPoint != null) {
                    searchPoint.clearSearch();
                }

                if (rel_toolbar != null) {
                    rel_toolbar.clearAnimation();
                    rel_toolbar.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Sets up a horizontal list backed by favoriteLocationList. A tap starts picking at that
     * favourite, and a long press offers to delete it.
     */
    private void setupFavoriteRecycler() {
        rvFavoriteLocations = findViewById(R.id.rv_favorite_locations);
        favoriteLocationAdapter = new FavoriteLocationAdapter(
                favoriteLocationList,
                new FavoriteLocationAdapter.OnItemActionListener() {
                    @Override
                    public void onClick(FavoriteLocationDataModel.Item item) {
                        selectFavoriteLocation(item);
                    }

                    @Override
                    public void onLongClick(FavoriteLocationDataModel.Item item, int position) {
                        showDeleteFavoriteLocationDialog(item, position);
                    }
                }
        );

        rvFavoriteLocations.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        );
        rvFavoriteLocations.setAdapter(favoriteLocationAdapter);
    }

    /**
     * Closes search and enters picking for whichever point is pending, with the camera centred on
     * the favourite. The user still confirms the point. Unlike begin*MapSelection, this path does
     * not check mapReady.
     */
    private void selectFavoriteLocation(FavoriteLocationDataModel.Item item) {
        if (item == null) return;

        LatLng favoriteLatLng = new LatLng(item.getLat(), item.getLng());
        hideKeyboard();
        if (layout_search_point != null) {
            layout_search_point.clearAnimation();
            layout_search_point.setVisibility(View.GONE);
        }
        if (searchPoint != null) searchPoint.clearSearch();
        if (rel_toolbar != null) {
            rel_toolbar.clearAnimation();
            rel_toolbar.setVisibility(View.GONE);
        }

        if (latLng1 == null || set_latlng1 != 0) {
            isMapPickingLocation = true;
            pickingOriginOnMap = true;
            set_latlng1 = 1;
            set_latlng2 = 1;
            hideBottomSheetForMapPicking();
            showOriginCenterMarker();
            showMapConfirmSelectionButton("تایید مبدا");
            if (tv_title != null) setScreenTitle("مبدا خود را روی نقشه انتخاب کنید");
        } else {
            isMapPickingLocation = true;
            pickingOriginOnMap = false;
            set_latlng2 = 1;
            hideBottomSheetForMapPicking();
            showDestinationCenterMarker();
            showMapConfirmSelectionButton("تایید مقصد");
            if (tv_title != null) setScreenTitle("مقصد را روی نقشه انتخاب کنید");
        }
        // Keeps the current zoom, so picking a favourite does not change the scale of the map.
        moveCamera(favoriteLatLng, getCurrentZoom());
    }

    /**
     * Reads the marker's latest position before the name dialog, because the marker follows the
     * camera while the user pans.
     */
    private void setupFavoriteConfirmButton() {
        card_confirm_fav_location.setOnClickListener(view -> {
            if (favMarker != null && favMarker.getPosition() != null) {
                favLatLng = favMarker.getPosition();
            }
            showFavoriteNameDialog();
        });
    }

    /**
     * Needs a fixed origin. It sets the destination to the fixed imamKhomeini point without a map
     * pick, shows the loading price panel, and then looks up the origin address to decide the
     * service type.
     */
    private void startAirportService() {
        if (latLng1 == null || set_latlng1 != 0) {
            ActionClass.CustomToast(this, "ابتدا مبدا را انتخاب کنید");
            return;
        }

        isEkhtiarService = false;
        LatLng imamKhomeini = new LatLng(35.409696, 51.154057);
        if (markerDest == null) {
            markerDest = addMarker(imamKhomeini, destinationIcon);
        } else {
            markerDest.setPosition(imamKhomeini);
        }

        latLng2 = imamKhomeini;
        set_latlng2 = 0;

        // Disables and hides the location button while the price panel is open. The reset and
        // restore paths re-enable it.
        my_location.setClickable(false);
        MediumCamera("airport");
        hideCenterMarker();
        setScreenTitle("ماشین خود را انتخاب کنید");
        my_location.setVisibility(View.GONE);
        request_service.setVisibility(View.GONE);
        rel_set_service.setVisibility(View.VISIBLE);
        rel_item_loading.setVisibility(View.VISIBLE);
        rel_item_loaded.setVisibility(View.GONE);

        NeshanService reverse = new NeshanService();
        reverse.ReverseNeshanPoint(latLng1.getLatitude(), latLng1.getLongitude(), new NeshanService.ReverseCallback() {
            @Override
            public void Data(NeshanService.ReverseResult originResult) {
                String originAddress = originResult.formattedAddress != null ? originResult.formattedAddress : "";
                // An origin whose state is Tehran province is priced as "airport"; any other
                // origin is priced as "ostan". This path needs no distance check because the
                // destination is already the airport.
                String serviceType = isTehranProvince(originResult.state) ? "airport" : "ostan";

                if ("airport".equals(serviceType)) {
                    MediumCamera("airport");
                } else {
                    MediumCamera("ostan");
                }

                // Only the "error" status is handled here. It closes the price panel and shows the
                // sheet and location button again.
                setServicePrice.GetPrice(
                        serviceType,
                        latLng1,
                        latLng2,
                        false,
                        false,
                        originAddress,
                        "فرودگاه امام خمینی",
                        status -> {
                            if ("error".equals(status)) {
                                rel_set_service.setVisibility(View.GONE);
                                request_service.setVisibility(View.VISIBLE);
                                my_location.setVisibility(View.VISIBLE);
                                ActionClass.CustomToast(MainActivity.this, "خطا در دریافت قیمت سرویس");
                            }
                        }
                );

                // Fades in the price panel, which is already visible with its loading view, over
                // 1000 ms.
                new SetAnimation(MainActivity.this).animation(
                        Techniques.FadeIn,
                        rel_set_service.getId(),
                        1000,
                        0,
                        false,
                        null
                );
            }

            @Override
            public void Error() {
                rel_set_service.setVisibility(View.GONE);
                request_service.setVisibility(View.VISIBLE);
                my_location.setVisibility(View.VISIBLE);
                ActionClass.CustomToast(MainActivity.this, "خطا در دریافت آدرس مبدا");
            }
        });
    }

    /**
     * Prices an ekhtiar trip that has no destination. GetPrice gets a null destination, and
     * set_latlng2 is set to 0 so camera movement no longer counts as a pending destination.
     */
    private void startEkhtiarService() {
        if (latLng1 == null || set_latlng1 != 0) {
            ActionClass.CustomToast(this, "ابتدا مبدا را انتخاب کنید");
            return;
        }

        isEkhtiarService = true;
        set_latlng2 = 0;
        hideCenterMarker();
        my_location.setVisibility(View.GONE);
        request_service.setVisibility(View.GONE);
        setScreenTitle("ماشین خود را انتخاب کنید");
        rel_set_service.setVisibility(View.VISIBLE);
        rel_item_loading.setVisibility(View.VISIBLE);
        rel_item_loaded.setVisibility(View.GONE);

        NeshanService reverse = new NeshanService();
        reverse.ReverseNeshanPoint(latLng1.getLatitude(), latLng1.getLongitude(), new NeshanService.ReverseCallback() {
            @Override
            public void Data(NeshanService.ReverseResult originResult) {
                String originAddress = originResult.formattedAddress != null ? originResult.formattedAddress : "";

                setServicePrice.GetPrice(
                        "ekhtiar",
                        latLng1,
                        null,
                        false,
                        false,
                        originAddress,
                        "سرویس در اختیار",
                        status -> {
                            if ("error".equals(status)) {
                                rel_set_service.setVisibility(View.GONE);
                                request_service.setVisibility(View.VISIBLE);
                                my_location.setVisibility(View.VISIBLE);
                                ActionClass.CustomToast(MainActivity.this, "خطا در دریافت قیمت سرویس");
                            }
                        }
                );

                new SetAnimation(MainActivity.this).animation(
                        Techniques.FadeIn,
                        rel_set_service.getId(),
                        1000,
                        0,
                        false,
                        null
                );
            }

            @Override
            public void Error() {
                rel_set_service.setVisibility(View.GONE);
                request_service.setVisibility(View.VISIBLE);
                my_location.setVisibility(View.VISIBLE);
                ActionClass.CustomToast(MainActivity.this, "خطا در دریافت آدرس مبدا");
            }
        });
    }

    /**
     * If location services are off, a dialog offers the settings screen. Otherwise the last known
     * fix is used when available. If there is none, set_location requests live updates and asks
     * for permission first if needed.
     */
    private void setupMyLocationButton() {
        my_location.setOnClickListener(view -> {
            if (!ActionClass.Check_GPS(this)) {
                showEnableLocationDialog();
                return;
            }

            LatLng location = getUserLocation();
            if (location != null) {
                handleUserLocation(location);
            } else {
                set_location();
            }
        });
    }

    /**
     * The right button opens the system location settings and the left button only closes the
     * dialog. A new ShowAlert is built here instead of reusing the field.
     */
    private void showEnableLocationDialog() {
        ShowAlert showAlert = new ShowAlert(this);
        showAlert.AlertDialog("location", null, new ShowAlert.ClickOfLinear() {
            @Override
            public void linear_right(Dialog dialog) {
                startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                dialog.dismiss();
            }

            @Override
            public void linear_left(Dialog dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Needs a focused view for its window token. With no focused view, nothing happens.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Listens for the "add_new_service" action. When it arrives, the address layout is dismissed,
     * the route flow is reset and a success dialog is shown.
     */
    private void AddNewServiceResponse() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Animation downAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.down);
                layout_set_address.startAnimation(downAnimation);
                layout_set_address.setVisibility(View.GONE);
                ResetNewService();
                showAlert.DialogSupport("service_success");
            }
        };

        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app.
        ContextCompat.registerReceiver(
                this,
                broadcastReceiver,
                new IntentFilter("add_new_service"),
                ContextCompat.RECEIVER_NOT_EXPORTED
        );
        receiverRegistered = true;
    }

    /**
     * Returns to a fresh origin step. Both points become pending again, device fixes may move the
     * origin, any open pick is ended, markers are removed and labels go back to their defaults.
     */
    private void ResetNewService() {
        set_latlng1 = 1;
        set_latlng2 = 1;
        location_update = 1;
        isMapPickingLocation = false;
        pickingOriginOnMap = false;
        hideMapConfirmSelectionButton();

        if (rel_set_service.getVisibility() == View.VISIBLE) {
            rel_set_service.setVisibility(View.GONE);
        }

        request_service.setVisibility(View.VISIBLE);
        my_location.setVisibility(View.VISIBLE);
        my_location.setClickable(true);
        setScreenTitle("مبدا خود را انتخاب کنید");
        // Increments both tokens, so any reverse-geocode reply still in flight is discarded
        // instead of writing an old address into the cleared labels.
        routeAddressRequestToken++;
        originAddressRequestToken++;
        originAddressText = "مکان فعلی من";
        destinationAddressText = "کجا می\u200cخواهید بروید؟";
        if (tvOriginValue != null) tvOriginValue.setText("مکان فعلی من");
        if (tvDestinationValue != null)
            tvDestinationValue.setText(destinationAddressText);
        updateRoutePreview();

        if (markerOrigin != null) {
            removeMarker(markerOrigin);
            markerOrigin = null;
        }

        if (markerDest != null) {
            removeMarker(markerDest);
            markerDest = null;
        }

        // latLng1 is kept, so the camera returns to the old origin at zoom 17 as the start for the
        // next pick.
        if (latLng1 != null) {
            moveCamera(latLng1, 17.0);
        }
        showOriginCenterMarker();
    }

    /**
     * Fixes the pending point from the overlay centre rather than the camera target. If the origin
     * is pending it is stored and the destination step starts. Otherwise the destination is stored
     * and pricing begins. Nothing happens if neither point is pending.
     */
    private void get_service() {
        if (!mapReady) return;

        if (set_latlng1 == 1) {
            LatLng origin = getCenterMarkerPosition();
            if (origin == null) {
                ActionClass.CustomToast(this, "مختصات نقشه در دسترس نیست");
                return;
            }
            latLng1 = origin;
            my_location.setClickable(false);
            hideCenterMarker();
            showDestinationCenterMarker();

            if (markerOrigin == null) {
                markerOrigin = addMarker(origin, originIcon);
            } else {
                markerOrigin.setPosition(origin);
            }

            set_latlng1 = 0;
            set_latlng2 = 1;
            location_update = 0;
            setScreenTitle("مقصد خود را انتخاب کنید");
            updateRoutePreview();
            searchPoint.clearSearch();
        } else if (set_latlng2 == 1) {
            LatLng destination = getCenterMarkerPosition();
            if (destination == null) {
                ActionClass.CustomToast(this, "مختصات نقشه در دسترس نیست");
                return;
            }
            latLng2 = destination;
            hideCenterMarker();

            if (markerDest == null) {
                markerDest = addMarker(destination, destinationIcon);
            } else {
                markerDest.setPosition(destination);
            }

            set_latlng2 = 0;
            updateRoutePreview();
            prepareServicePrice();
        }
    }

    /**
     * Replaces the destination marker with a new one and stores the coordinate. It does not change
     * set_latlng2.
     */
    private void add_marker2(LatLng latLng) {
        if (markerDest != null) {
            removeMarker(markerDest);
            markerDest = null;
        }
        markerDest = addMarker(latLng, destinationIcon);
        latLng2 = latLng;
    }

    /**
     * Looks up the origin first and starts the destination lookup only from inside the origin
     * callback, so both results are available when the trip is classified. A failure of either
     * lookup goes to showServiceTypeError.
     */
    private void prepareServicePrice() {
        hideCenterMarker();
        // hideCenterMarker runs before this check, so the pin is hidden even when pricing stops
        // here with a toast.
        if (latLng1 == null || latLng2 == null) {
            ActionClass.CustomToast(this, "مبدا و مقصد را کامل انتخاب کنید");
            return;
        }

        rel_set_service.setVisibility(View.VISIBLE);
        rel_item_loading.setVisibility(View.VISIBLE);
        rel_item_loaded.setVisibility(View.GONE);
        request_service.setVisibility(View.GONE);
        my_location.setVisibility(View.GONE);

        setScreenTitle("ماشین خود را انتخاب کنید");

        NeshanService reverse = new NeshanService();
        reverse.ReverseNeshanPoint(latLng1.getLatitude(), latLng1.getLongitude(), new NeshanService.ReverseCallback() {
            @Override
            public void Data(NeshanService.ReverseResult originResult) {

                reverse.ReverseNeshanPoint(latLng2.getLatitude(), latLng2.getLongitude(), new NeshanService.ReverseCallback() {
                    @Override
                    public void Data(NeshanService.ReverseResult destinationResult) {
                        String serviceType = determineServiceType(originResult, destinationResult, latLng2);
                        boolean areaCondition = false;
                        boolean oddEven = false;

                        // Only in-city trips carry the traffic-zone and odd-even flags. Either
                        // endpoint being inside a zone is enough to set a flag.
                        if ("in-city".equals(serviceType)) {
                            MediumCamera("city");
                            areaCondition = originResult.inTrafficZone || destinationResult.inTrafficZone;
                            oddEven = originResult.inOddEvenZone || destinationResult.inOddEvenZone;
                        } else if ("airport".equals(serviceType)) {
                            MediumCamera("airport");
                        } else if ("province".equals(serviceType)) {
                            // The classifier's "province" is renamed "ostan" before it reaches
                            // GetPrice. This is the same value startAirportService passes for a
                            // non-Tehran origin.
                            MediumCamera("ostan");
                            serviceType = "ostan";
                        }

                        setServicePrice.GetPrice(
                                serviceType,
                                latLng1,
                                latLng2,
                                areaCondition,
                                oddEven,
                                originResult.formattedAddress,
                                destinationResult.formattedAddress,
                                new SetServicePrice.ErrorDistance() {
                                    // A "distance" result gets its own message asking for a better
                                    // destination. Any other error gets the generic retry message.
                                    // Both first return to destination selection.
                                    @Override
                                    public void Error(String result) {
                                        restoreDestinationSelection();
                                        if ("distance".equals(result)) {
                                            ActionClass.CustomToast(MainActivity.this, "لطفا مقصد خود را به درستی انتخاب کنید");
                                        } else {
                                            ActionClass.CustomToast(MainActivity.this, "خطا در دریافت اطلاعات مجدد سعی نمایید");
                                        }
                                    }
                                }
                        );

                        new SetAnimation(MainActivity.this).animation(
                                Techniques.FadeIn,
                                rel_set_service.getId(),
                                1000,
                                0,
                                false,
                                null
                        );
                    }

                    @Override
                    public void Error() {
                        showServiceTypeError();
                    }
                });
            }

            @Override
            public void Error() {
                showServiceTypeError();
            }
        });
    }

    /**
     * Returns from pricing to a pending destination. For an ekhtiar trip, which has no destination
     * marker, it only closes the panel and resets the label. Otherwise it also removes the marker
     * and centres the camera on the old destination so it can be picked again.
     */
    private void restoreDestinationSelection() {
        routeAddressRequestToken++;
        // Ekhtiar set set_latlng2 to 0 without choosing a point, so this branch sets it back to 1.
        // latLng2 and the markers are left as they are.
        if (isEkhtiarService) {
            rel_set_service.setVisibility(View.GONE);
            request_service.setVisibility(View.VISIBLE);
            set_latlng2 = 1;
            if (tvDestinationValue != null)
                tvDestinationValue.setText("کجا می\u200cخواهید بروید؟");
            setScreenTitle("مقصد خود را انتخاب کنید");
            my_location.setVisibility(View.VISIBLE);
            my_location.setClickable(true);
            return;
        }
        if (markerDest != null) {
            removeMarker(markerDest);
            markerDest = null;
        }
        if (latLng2 != null) {
            moveCamera(latLng2, 16.0);
        }
        showDestinationCenterMarker();
        rel_set_service.setVisibility(View.GONE);
        request_service.setVisibility(View.VISIBLE);
        routeAddressRequestToken++;
        destinationAddressText = "کجا می\u200cخواهید بروید؟";
        set_latlng2 = 1;
        updateRoutePreview();
        setScreenTitle("مقصد خود را انتخاب کنید");
        my_location.setVisibility(View.VISIBLE);
        my_location.setClickable(true);
    }

    /**
     * Used when either reverse-geocode lookup in prepareServicePrice fails. It returns to
     * destination selection first, then shows the toast.
     */
    private void showServiceTypeError() {
        restoreDestinationSelection();
        ActionClass.CustomToast(this, "خطا در تشخیص شهر مبدا و مقصد");
    }

    /**
     * Measures the great-circle distance in metres from the destination to the fixed imamKhomeini
     * point. Anything within 3000 m counts, so a destination 2 km away is treated as the airport.
     */
    private boolean isImamKhomeiniAirport(LatLng destination) {
        if (destination == null) return false;

        LatLng imamKhomeini = new LatLng(35.409696, 51.154057);
        float[] results = new float[1];
        Location.distanceBetween(
                destination.getLatitude(), destination.getLongitude(),
                imamKhomeini.getLatitude(), imamKhomeini.getLongitude(),
                results
        );

        return results[0] <= 3000;
    }

    /**
     * Trims the name, replaces ي with ی and ك with ک, and turns zero-width non-joiners into
     * spaces. It then compares the result against the two accepted literal names, so spelling
     * variants from the geocoder still match.
     */
    private boolean isTehranProvince(String province) {
        if (province == null) return false;

        String normalized = province.trim()
                .replace("ي", "ی")
                .replace("ك", "ک")
                .replace("\u200c", " ");

        return normalized.equals("استان تهران")
                || normalized.equals("تهران");
    }

    /**
     * The order of checks matters. The airport test runs first, so an airport destination reached
     * from a Tehran-province origin is "airport" even when both ends are in the same city. A
     * non-Tehran origin going to the airport, or any city mismatch, gives "province".
     */
    private String determineServiceType(
            NeshanService.ReverseResult originResult,
            NeshanService.ReverseResult destinationResult,
            LatLng destination
    ) {
        if (isImamKhomeiniAirport(destination)) {
            return isTehranProvince(originResult.state) ? "airport" : "province";
        }

        // Two places count as in-city only when both city names are present and equal after
        // normalising. A missing city on either side makes the trip "province".
        if (isInCity(originResult.city, destinationResult.city)) {
            return "in-city";
        }

        return "province";
    }

    private boolean isInCity(String originCity, String destinationCity) {
        if (originCity == null || destinationCity == null) return false;
        return normalizeCityName(originCity).equals(normalizeCityName(destinationCity));
    }

    /**
     * Uses the same character replacements as isTehranProvince, then one pass of double-space
     * replacement. Three spaces in a row become two, not one.
     */
    private String normalizeCityName(String city) {
        if (city == null) return "";

        return city.trim()
                .replace("ي", "ی")
                .replace("ك", "ک")
                .replace("\u200c", " ")
                .replace("  ", " ");
    }

    /**
     * Fits both route points into view with 60 dp of padding on each side. Identical points give
     * an empty bounding box, so that case zooms to 14 on the single point instead.
     */
    private void MediumCamera(String type) {
        if (latLng1 == null || latLng2 == null || !mapReady || neshanMap == null) return;

        if (latLng1.equals(latLng2)) {
            moveCamera(latLng1, 14.0);
            return;
        }

        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(latLng1)
                .include(latLng2)
                .build();

        CameraPosition cameraPosition = neshanMap.getCameraForLatLngBounds(
                bounds,
                new int[]{dpToPx(60), dpToPx(60), dpToPx(60), dpToPx(60)}
        );
        if (cameraPosition != null) {
            neshanMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Needs fine or coarse permission and returns null without it. It prefers the last GPS fix and
     * falls back to the last network fix. Either may be null if the provider has never reported a
     * position.
     */
    private LatLng getUserLocation() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        if (locationManager == null) return null;

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) return null;

        // getLastKnownLocation may return an old cached fix. It is used only to move the camera
        // quickly, and set_location is used when there is none.
        Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if (location == null) {
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        return location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null;
    }

    /**
     * Always moves the camera to the fix. In favourite mode it also moves the favourite marker.
     * Otherwise it replaces latLng1 only while location_update is 1, which leaves the origin
     * pending but centred on the device.
     */
    private void handleUserLocation(LatLng latLng) {
        if (latLng == null) return;

        moveCamera(latLng, 16.0);

        if (selectFavLocationMode) {
            if (favMarker != null) {
                favMarker.setPosition(latLng);
            }
            favLatLng = latLng;
        } else if (location_update == 1) {
            latLng1 = latLng;
            updateRoutePreview();
        }
    }

    /**
     * Without permission it asks for both location permissions, and onRequestPermissionsResult
     * calls this method again after a grant. With permission, it registers this activity for
     * updates from each enabled provider, at most every 5 s and 5 m.
     */
    private void set_location() {
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }

        if (locationManager == null) return;

        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    REQUEST_LOCATION_PERMISSION
            );
            return;
        }

        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    5000L,
                    5f,
                    this
            );
        }

        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    5000L,
                    5f,
                    this
            );
        }
    }

    /**
     * The first GPS fix removes this listener from every provider it was registered with, network
     * included. Network fixes keep arriving only until a GPS fix comes in.
     */
    @Override
    public void onLocationChanged(@NonNull Location location) {
        if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
            if (locationManager != null) {
                locationManager.removeUpdates(this);
            }
        }

        LatLng latLng = new LatLng(
                location.getLatitude(),
                location.getLongitude()
        );

        handleUserLocation(latLng);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onStatusChanged(
            String provider,
            int status,
            Bundle extras
    ) {
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
        );

        // A refused notification permission only shows a toast. The early return keeps this
        // request code away from the location branch.
        if (requestCode == REQUEST_NOTIFICATION_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                ActionClass.CustomToast(this, "برای دریافت اعلان\u200cهای سفر، دسترسی اعلان\u200cها را فعال کنید");
            }
            return;
        }

        // Either fine or coarse permission is enough. A grant re-runs the permission check and
        // then set_location, so the update request that was waiting on the dialog is made now.
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            boolean fine = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;

            boolean coarse = ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;

            if (fine || coarse) {
                enableUserLocationIfPossible();
                set_location();
            } else {
                ActionClass.CustomToast(this, "برای دریافت موقعیت، دسترسی لوکیشن لازم است");
            }
        }
    }

    /**
     * Opens the service list or enters favourite mode. Any item, including ones not handled here,
     * closes the drawer and reports the selection as handled.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        int id = menuItem.getItemId();

        if (id == R.id.nav_my_service) {
            startActivity(new Intent(this, ListServiceActivity.class));
            overridePendingTransition(R.anim.enter, R.anim.exit);

        } else if (id == R.id.nav_fav_location) {
            startFavoriteLocationMode();
        }

        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Wraps the whole title in one CustomTypefaceSpan using the shared font. The inclusive flags
     * extend the span to text inserted at either end.
     */
    private void applyFontToMenuItem(MenuItem mi) {
        SpannableString newTitle = new SpannableString(mi.getTitle());
        newTitle.setSpan(
                new CustomTypefaceSpan(getApplicationContext(), "", getIranianSansFont(getApplicationContext())),
                0,
                newTitle.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
        );
        mi.setTitle(newTitle);
    }

    /**
     * Loads the font file once and caches it in the static field. Callers pass the application
     * context.
     */
    public static Typeface getIranianSansFont(Context context) {
        if (iranianSansFont == null) {
            iranianSansFont = Typeface.createFromAsset(context.getAssets(), "fonts/iranian_sans.ttf");
        }
        return iranianSansFont;
    }

    private void MenuItemNav() {
        refreshNavHeaderProfile();
    }

    /**
     * Reads the saved name, mobile number and picture path through InfoAction. An empty name shows
     * a placeholder, and the number is shown in the form that ActionClass.SetNumberFa returns. The
     * header text views are not null-checked.
     */
    public void refreshNavHeaderProfile() {
        if (navigationView == null) return;

        View headerView = navigationView.getHeaderView(0);
        if (headerView == null) return;

        TextView txtName = headerView.findViewById(R.id.nav_text_name);
        TextView txtPhone = headerView.findViewById(R.id.nav_text_phone);
        CircleImageView imgProfile = headerView.findViewById(R.id.img_profile_nav);

        InfoAction infoAction = new InfoAction(this);

        // safeInfo turns null and the literal text "null" into an empty string, so stored empty
        // values take the fallback branches below.
        String name = safeInfo(infoAction.GetInfo("name"));
        String mobile = safeInfo(infoAction.GetInfo("mobile"));
        String profile = safeInfo(infoAction.GetInfo("profile"));

        txtName.setText(TextUtils.isEmpty(name) ? "نام شما" : name);
        txtPhone.setText(TextUtils.isEmpty(mobile) ? "" : ActionClass.SetNumberFa(mobile));

        loadNavProfileImage(imgProfile, profile);
    }

    /**
     * An empty path shows the default person icon without a network request. Otherwise Glide shows
     * the same icon as placeholder and on error, and caches the image on disk.
     */
    private void loadNavProfileImage(CircleImageView imageView, String profilePath) {
        if (imageView == null) return;

        if (TextUtils.isEmpty(profilePath)) {
            imageView.setImageResource(R.drawable.ic_person);
            return;
        }

        String imageUrl = getProfileImageUrl(profilePath);

        Glide.with(this)
                .load(imageUrl)
                .placeholder(R.drawable.ic_person)
                .error(R.drawable.ic_person)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .centerCrop()
                .into(imageView);
    }

    /**
     * Builds an absolute URL from a server path. Anything starting with "http" is returned
     * unchanged. "/uploads/a.jpg" and "uploads/a.jpg" both become the base plus "uploads/a.jpg".
     * Any other path, such as "/x/a.jpg", gets "uploads/" inserted, giving the base plus
     * "uploads/x/a.jpg".
     */
    private String getProfileImageUrl(String profilePath) {
        if (TextUtils.isEmpty(profilePath)) return "";

        String path = profilePath.trim();
        if (path.startsWith("http")) return path;

        String baseUrl = "https://backend.example:2665/";

        if (path.startsWith("/uploads/")) {
            return baseUrl + path.substring(1);
        }

        if (path.startsWith("uploads/")) {
            return baseUrl + path;
        }

        return baseUrl + "uploads/" + (path.startsWith("/") ? path.substring(1) : path);
    }

    private String safeInfo(String value) {
        if (value == null || "null".equals(value)) return "";
        return value.trim();
    }

    /**
     * Enters favourite picking. The route markers are removed and their positions saved, and a
     * movable marker is placed at the camera target, with latLng1 or the fixed start point as
     * fallback. The map then drags that marker until exitFavoriteLocationMode restores the route.
     */
    private void startFavoriteLocationMode() {
        // Runs before the mapReady check, so the centre pin is hidden even when favourite mode
        // cannot start.
        hideCenterMarker();
        if (!mapReady || neshanMap == null) return;

        selectFavLocationMode = true;

        request_service.setVisibility(View.INVISIBLE);
        rel_set_service.setVisibility(View.GONE);
        card_confirm_fav_location.setVisibility(View.VISIBLE);
        my_location.setVisibility(View.VISIBLE);
        setScreenTitle("موقعیت منتخب را انتخاب کنید");

        // Only markers that exist are saved. A fixed point whose marker was never added is not
        // restored on exit.
        originMarkerWasVisible = markerOrigin != null;
        destinationMarkerWasVisible = markerDest != null;
        hiddenOriginPosition = markerOrigin != null ? markerOrigin.getPosition() : null;
        hiddenDestinationPosition = markerDest != null ? markerDest.getPosition() : null;

        if (markerOrigin != null) {
            removeMarker(markerOrigin);
            markerOrigin = null;
        }

        if (markerDest != null) {
            removeMarker(markerDest);
            markerDest = null;
        }

        // Starts at the current camera target, so entering this mode does not jump the map.
        LatLng startLatLng = getCameraTarget();
        if (startLatLng == null) {
            startLatLng = latLng1 != null ? latLng1 : new LatLng(35.722125, 51.335108);
        }

        favLatLng = startLatLng;
        favMarker = addMarker(startLatLng, originIcon);
        moveCamera(startLatLng, 16.0);
    }

    /**
     * Removes the favourite marker, re-adds the saved route markers and copies their positions
     * back into latLng1 and latLng2. It then returns to whichever step was pending.
     */
    private void exitFavoriteLocationMode() {
        selectFavLocationMode = false;

        if (favMarker != null) {
            removeMarker(favMarker);
            favMarker = null;
        }

        favLatLng = null;

        // latLng1 is reassigned from the saved marker position, so a device fix that changed
        // latLng1 during favourite mode is overwritten when a marker is restored.
        if (originMarkerWasVisible && hiddenOriginPosition != null) {
            markerOrigin = addMarker(hiddenOriginPosition, originIcon);
            latLng1 = hiddenOriginPosition;
        }

        if (destinationMarkerWasVisible && hiddenDestinationPosition != null) {
            markerDest = addMarker(hiddenDestinationPosition, destinationIcon);
            latLng2 = hiddenDestinationPosition;
        }

        originMarkerWasVisible = false;
        destinationMarkerWasVisible = false;
        hiddenOriginPosition = null;
        hiddenDestinationPosition = null;

        card_confirm_fav_location.setVisibility(View.GONE);
        request_service.setVisibility(View.VISIBLE);

        // Returns to whichever step was pending. With both points fixed, the main sheet stays
        // hidden, the price panel comes back and the camera fits the route.
        if (set_latlng1 == 1) {
            showOriginCenterMarker();
            setScreenTitle("مبدا خود را انتخاب کنید");
            if (markerOrigin != null) {
                moveCamera(markerOrigin.getPosition(), 16.0);
            }
        } else if (set_latlng2 == 1) {
            showDestinationCenterMarker();
            setScreenTitle("مقصد خود را انتخاب کنید");
            if (markerDest != null) {
                moveCamera(markerDest.getPosition(), 16.0);
            }
        } else {
            setScreenTitle("ماشین خود را انتخاب کنید");
            request_service.setVisibility(View.GONE);
            rel_set_service.setVisibility(View.VISIBLE);
            if (latLng1 != null && latLng2 != null) {
                MediumCamera("city");
            }
        }
    }

    /**
     * The dialog starts with its button row visible and progress hidden, and the row stays visible
     * if the entry is rejected. Only when a name and a position are both present does it switch to
     * progress and send the request.
     */
    private void showFavoriteNameDialog() {
        showAlert.AlertSetNameFavLoc(new ShowAlert.ClickOfFavAlert() {
            @Override
            public void linear_right(Dialog dialog, LinearLayout linear_show_btn, LinearLayout linear_show_progress, String textName) {
                linear_show_btn.setVisibility(View.VISIBLE);
                linear_show_progress.setVisibility(View.GONE);
                if (TextUtils.isEmpty(textName)) {
                    ActionClass.CustomToast(MainActivity.this, "نام مکان را وارد کنید");
                    return;
                }

                // Falls back to the marker's current position if no position has been stored yet,
                // for example when this dialog was opened some way other than the confirm card.
                if (favLatLng == null && favMarker != null) {
                    favLatLng = favMarker.getPosition();
                }

                if (favLatLng == null) {
                    ActionClass.CustomToast(MainActivity.this, "موقعیت انتخاب نشده است");
                    return;
                }

                linear_show_btn.setVisibility(View.GONE);
                linear_show_progress.setVisibility(View.VISIBLE);

                addFavoriteLocation(
                        textName,
                        favLatLng.getLatitude(),
                        favLatLng.getLongitude(),
                        dialog
                );
            }

            @Override
            public void linear_left(Dialog dialog) {
                dialog.dismiss();
            }
        });
    }

    /**
     * A successful save leaves favourite mode, closes the dialog and reloads the list from the
     * server. A failed save only closes the dialog, so the user stays in favourite mode and can
     * try again.
     */
    private void addFavoriteLocation(String name, double lat, double lng, Dialog dialog) {
        ApiPanel apiPanel = new ApiPanel(this);

        apiPanel.addFavoriteLocation(name, lat, lng, new ApiPanel.FavoriteLocationAddCallback() {
            @Override
            public void onSuccess(FavoriteLocationDataModel.AddData data) {
                ActionClass.CustomToast(MainActivity.this, "مکان منتخب ثبت شد");
                exitFavoriteLocationMode();
                dialog.dismiss();
                loadFavoriteLocations();
            }

            @Override
            public void onError(String message) {
                ActionClass.CustomToast(MainActivity.this, "خطا در ثبت مکان منتخب");
                dialog.dismiss();
            }
        });
    }

    /**
     * Replaces the whole list with the server result, treating null as empty. Both the section and
     * the list are hidden when the result is empty or the request fails.
     */
    private void loadFavoriteLocations() {
        ApiPanel apiPanel = new ApiPanel(this);

        apiPanel.getFavoriteLocations(new ApiPanel.FavoriteLocationListCallback() {
            @Override
            public void onSuccess(ArrayList<FavoriteLocationDataModel.Item> items) {
                // Cleared and refilled in place because the adapter holds this same list.
                // Replacing the reference would leave the adapter showing old data.
                favoriteLocationList.clear();

                if (items != null) {
                    favoriteLocationList.addAll(items);
                }

                favoriteLocationAdapter.notifyDataSetChanged();

                boolean isEmpty = favoriteLocationList.isEmpty();

                if (favoriteLocationsSection != null) {
                    favoriteLocationsSection.setVisibility(
                            isEmpty ? View.GONE : View.VISIBLE
                    );
                }

                if (rvFavoriteLocations != null) {
                    rvFavoriteLocations.setVisibility(
                            isEmpty ? View.GONE : View.VISIBLE
                    );
                }
            }

            @Override
            public void onError(String message) {
                if (favoriteLocationsSection != null) {
                    favoriteLocationsSection.setVisibility(View.GONE);
                }

                if (rvFavoriteLocations != null) {
                    rvFavoriteLocations.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Moves the camera to the favourite at zoom 14 without changing any route state.
     */
    private void moveToFavoriteLocation(FavoriteLocationDataModel.Item item) {
        if (item == null) return;

        LatLng latLng = new LatLng(item.getLat(), item.getLng());
        moveCamera(latLng, 14.0);
    }

    /**
     * Captures both the item and its position, although deleteFavoriteLocation finds the entry
     * again by id once the server confirms.
     */
    private void showDeleteFavoriteLocationDialog(FavoriteLocationDataModel.Item item, int position) {
        new AlertDialog.Builder(this)
                .setTitle("حذف مکان منتخب")
                .setMessage("آیا می\u200cخواهید \"" + item.getName() + "\" حذف شود؟")
                .setPositiveButton("حذف", (dialog, which) -> deleteFavoriteLocation(item, position))
                .setNegativeButton("انصراف", null)
                .show();
    }

    private void deleteFavoriteLocation(FavoriteLocationDataModel.Item item, int position) {
        ApiPanel apiPanel = new ApiPanel(this);

        apiPanel.deleteFavoriteLocation(item.getId(), new ApiPanel.FavoriteLocationDeleteCallback() {
            @Override
            public void onSuccess() {
                // The entry is found by its id, not by the position captured when the dialog
                // opened: the list may have been reloaded since.
                int index = -1;
                for (int i = 0; i < favoriteLocationList.size(); i++) {
                    if (TextUtils.equals(favoriteLocationList.get(i).getId(), item.getId())) index = i;
                }
                if (index >= 0) {
                    favoriteLocationList.remove(index);
                    favoriteLocationAdapter.notifyItemRemoved(index);
                }

                // When the last entry is removed, only the list view is hidden.
                // favoriteLocationsSection keeps its visibility until the next load.
                if (favoriteLocationList.isEmpty()) {
                    rvFavoriteLocations.setVisibility(View.GONE);
                }

                ActionClass.CustomToast(MainActivity.this, "مکان منتخب حذف شد");
            }

            @Override
            public void onError(String message) {
                ActionClass.CustomToast(MainActivity.this, "خطا در حذف مکان منتخب");
            }
        });
    }

    /**
     * Places the location button 12 dp above the bottom sheet while the sheet is visible and
     * measured, and 100 dp from the bottom otherwise. At density 2.0 with a 300 px sheet, the
     * margin is 300 + 24 = 324 px, and with the sheet hidden it is 200 px.
     */
    private void updateMyLocationButtonPosition() {
        if (my_location == null) return;

        ViewGroup.LayoutParams lpGeneric = my_location.getLayoutParams();
        // Does nothing unless the button sits in a RelativeLayout, because only those layout
        // params are changed here.
        if (!(lpGeneric instanceof RelativeLayout.LayoutParams)) return;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) lpGeneric;

        int defaultBottom = dpToPx(100);
        int spacing = dpToPx(12);
        int bottomMargin = defaultBottom;

        if (request_service != null
                && request_service.getVisibility() == View.VISIBLE
                && request_service.getHeight() > 0) {
            bottomMargin = request_service.getHeight() + spacing;
        }

        // Layout params are written only when the margin changes. This method runs from the
        // sheet's layout listener, and setting params each time would request a new layout on
        // every pass.
        if (lp.bottomMargin != bottomMargin) {
            lp.bottomMargin = bottomMargin;
            my_location.setLayoutParams(lp);
        }
    }

    /**
     * Closes the drawer and shows the container, then adds the profile fragment to the back stack.
     * Back then pops it, and the back-stack listener hides the container again.
     */
    private void openProfileFragment() {
        if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        }

        if (fragmentContainer == null) return;

        fragmentContainer.setVisibility(View.VISIBLE);
        fragmentContainer.setBackgroundColor(Color.TRANSPARENT);

        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(
                        R.anim.up,
                        R.anim.down,
                        R.anim.up,
                        R.anim.down
                )
                .replace(
                        R.id.fragment_container,
                        ProfileFragment.newInstance()
                )
                .addToBackStack("profile")
                .commit();
    }

    /**
     * Hides the container only when no fragments are left on the back stack.
     */
    private void hideFragmentContainerIfNeeded() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0 && fragmentContainer != null) {
            fragmentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Back is handled in priority order: the drawer first, then a fragment, favourite mode, a
     * search-moved map and an open map pick. After those come the open panels and the route steps,
     * undoing the latest fixed point. Only after all of them does a double press exit.
     */
    private void setupOnBackPressed() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
                    drawer.closeDrawer(Gravity.START);
                    return;
                }

                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                    return;
                }

                if (selectFavLocationMode) {
                    exitFavoriteLocationMode();
                    return;
                }

                if (isSearchMapExpanded) {
                    isSearchMapExpanded = false;
                    if (rel_toolbar != null) rel_toolbar.setVisibility(View.VISIBLE);
                    showBottomSheetAfterMapPicking();
                    updateRoutePreview();
                    return;
                }

                if (isMapPickingLocation) {
                    cancelMapPickingAndRestoreSheet();
                    return;
                }

                Animation downAnimation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.down);

                if (layout_set_address != null && layout_set_address.getVisibility() == View.VISIBLE) {
                    layout_set_address.clearAnimation();
                    layout_set_address.startAnimation(downAnimation);
                    layout_set_address.setVisibility(View.GONE);
                    if (rel_toolbar != null) {
                        rel_toolbar.clearAnimation();
                        rel_toolbar.setVisibility(View.VISIBLE);
                    }
                } else if (layout_search_point.getVisibility() == View.VISIBLE) {
                    // Search and reserve are closed with the slide-down animation. Closing reserve
                    // also resets its date and time labels to the default text.
                    layout_search_point.startAnimation(downAnimation);
                    layout_search_point.setVisibility(View.GONE);
                } else if (layout_reserve_service.getVisibility() == View.VISIBLE) {
                    layout_reserve_service.startAnimation(downAnimation);
                    layout_reserve_service.setVisibility(View.GONE);
                    tv_text_reserve_date.setText("انتخاب کنید");
                    tv_text_reserve_time.setText("انتخاب کنید");
                } else if (rel_set_service.getVisibility() == View.VISIBLE) {
                    // Closing the price panel returns to destination selection, the same as the
                    // set_latlng2 == 0 branch below.
                    Animation bottomDown = AnimationUtils.loadAnimation(MainActivity.this, R.anim.down);
                    rel_set_service.startAnimation(bottomDown);
                    restoreDestinationSelection();
                } else if (set_latlng2 == 0) {
                    // A fixed destination with no panel open, for example after ekhtiar, is undone
                    // first, so the origin stays fixed.
                    restoreDestinationSelection();
                } else if (set_latlng1 == 0) {
                    // With only the origin fixed, everything goes back to the origin step. The
                    // tokens are incremented, labels and markers are cleared and the camera
                    // returns to the old origin. location_update is set to 1 again so device fixes
                    // may move the origin.
                    routeAddressRequestToken++;
                    originAddressRequestToken++;
                    originAddressText = "مکان فعلی من";
                    destinationAddressText = "کجا می\u200cخواهید بروید؟";

                    if (tvOriginValue != null) tvOriginValue.setText(originAddressText);
                    if (tvDestinationValue != null)
                        tvDestinationValue.setText(destinationAddressText);

                    if (markerOrigin != null) {
                        removeMarker(markerOrigin);
                        markerOrigin = null;
                    }
                    if (markerDest != null) {
                        removeMarker(markerDest);
                        markerDest = null;
                    }

                    if (latLng1 != null) {
                        moveCamera(latLng1, 16.0);
                    }

                    showOriginCenterMarker();
                    setScreenTitle("مبدا خود را انتخاب کنید");
                    my_location.setClickable(true);
                    my_location.setVisibility(View.VISIBLE);
                    set_latlng1 = 1;
                    set_latlng2 = 1;
                    location_update = 1;
                } else {
                    // Exits only if back is pressed again within 2000 ms. The posted reset clears
                    // the flag after that window.
                    if (doubleBackToExitPressedOnce) {
                        finish();
                    } else {
                        doubleBackToExitPressedOnce = true;
                        ActionClass.CustomToast(MainActivity.this, "برای خروج دوباره کلیک کنید");
                        new Handler(Looper.getMainLooper()).postDelayed(() ->
                                        doubleBackToExitPressedOnce = false,
                                2000
                        );
                    }
                }
            }
        });
    }

    /**
     * MapView needs each lifecycle event forwarded to it. Start and resume are forwarded after
     * super, and pause, stop and destroy before super.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mapView != null) mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (mapView != null) mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (mapView != null) mapView.onStop();
        super.onStop();
    }

    /**
     * Unregisters the receiver if it was registered and stops location updates. This keeps the
     * destroyed activity from receiving broadcasts or fixes after the map view is destroyed.
     */
    @Override
    protected void onDestroy() {
        if (receiverRegistered && broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
        }
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        if (mapView != null) mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null)
            mapView.onLowMemory();
    }
}
