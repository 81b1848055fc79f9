/*
 * Drives MainActivity's map screen after a real sign-in. Origin and destination are picked by
 * dragging the MapLibre map, by GPS, by search or from favourites, then the price sheet, the
 * reservation pickers and the ride request are exercised. The last tests call SetServicePrice and
 * determineServiceType on their own. open grants location and notification permissions, signs in,
 * builds the activity and fills the main and map fields that the other helpers read. Every step
 * moves the main looper forward with idle or waitUntil, because animations, geocoding and network
 * answers arrive later. Addresses, prices and ride records are compared with what the test server
 * answers, read back over HTTP.
 */
package com.galvotor.taxiquick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Action.InfoAction;
import com.galvotor.taxiquick.Main.MainActivity;
import com.galvotor.taxiquick.Main.MapLayouts.NeshanService;
import com.galvotor.taxiquick.Main.MapLayouts.SetServicePrice;
import com.galvotor.taxiquick.Main.Panel.Services.ListServiceActivity;
import com.galvotor.taxiquick.Main.WaitingForDriverActivity;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Jobs 5-9, 15 and 18: the main map screen, opened after sign-in as the app opens it, against the
 * stand-in; then the rules under its price sheet.
 */
public class MainMapTest extends AppTest {

    /**
     * Four fixed points: Azadi square and Milad tower inside Tehran, Qom for a trip between
     * cities, and the airport area for the airport rule.
     */
    static final LatLng AZADI = new LatLng(35.6997, 51.3380), MILAD = new LatLng(35.7448, 51.3753),
            QOM = new LatLng(34.6416, 50.8790), AIRPORT = new LatLng(35.4161, 51.1522);
    // As the stand-in reverse-geocodes them.
    static final String AZADI_ADDRESS = "تهران، میدان آزادی", MILAD_ADDRESS = "تهران، بزرگراه شهید همت، برج میلاد",
            QOM_ADDRESS = "قم، میدان آستانه، حرم حضرت معصومه";

    /**
     * Set by open, or directly by tests that build the activity themselves; map stays null in
     * tests that never call open.
     */
    private MainActivity main;
    private MapLibreMap map;

    private void open() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((MapView) main.findViewById(R.id.map)).getMapAsync(m -> map = m);
        // The map arrives through an async callback; requiring a latitude above 35 rejects a
        // camera still at its default of 0 before the start position is applied.
        waitUntil("the map at its start", () -> map != null && map.getCameraPosition().target.getLatitude() > 35);
    }

    /** Runs the main looper and its clock past the app's animations. */
    private static void idle() {
        // One second of looper time lets posted animations and delayed callbacks finish before the
        // next step reads the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void click(int id) {
        // performClick returns true only when a click listener ran, so a view without one fails
        // the test here.
        assertTrue(main.findViewById(id).performClick());
        idle();
    }

    private String text(int id) {
        return text(main, id);
    }

    private void back() {
        // Going through OnBackPressedDispatcher lets the activity's registered callbacks decide,
        // as a system back would.
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    /** Drags the place (null: none) under the centre marker as a finger would, confirms it and waits for the label. */
    private void pick(LatLng place, String label, int labelId) {
        drag(place);
        click(R.id.map_confirm_selection_button);
        waitUntil(label, () -> label.equals(text(labelId)));
    }

    private void drag(LatLng place) {
        View view = main.findViewById(R.id.map);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        // With null, the start point equals the centre, so the finger never moves and the place
        // already under the marker is confirmed.
        PointF at = place == null ? new PointF(x, y) : map.getProjection().toScreenLocation(place);
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            float moved = action == MotionEvent.ACTION_DOWN ? 0 : 1;
            // The finger goes down at the centre and moves by the vector from the place to the
            // centre, which pans the place under the marker. Example: with the centre at (180,300)
            // and the place at (200,250), the move ends at (160,350); the map shifts by (-20,+50)
            // and brings (200,250) to (180,300).
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x + moved * (x - at.x), y + moved * (y - at.y), 0));
        }
        idle();
    }

    /** The device's GPS reports the place and the user taps "my location". */
    private void myLocation(LatLng place) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(place.getLatitude());
        fix.setLongitude(place.getLongitude());
        fix.setTime(System.currentTimeMillis());
        ShadowLocationManager gps = shadowOf(main.getSystemService(LocationManager.class));
        // The provider is enabled and the fix is stamped with the current time, so the my-location
        // button finds a fresh GPS location.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        gps.simulateLocation(fix);
        click(R.id.my_location);
    }

    @Test
    public void pickOriginAndDestinationOnTheMapSwapThemAndMyLocation() throws Exception {
        open();
        myLocation(AZADI);
        // My location has already centred the map on Azadi, so the centre is confirmed unchanged.
        pick(null, AZADI_ADDRESS, R.id.tv_origin_value);
        pick(MILAD, MILAD_ADDRESS, R.id.tv_destination_value);

        // A swap exchanges both labels without asking the server again.
        click(R.id.route_swap_button);
        assertEquals(MILAD_ADDRESS, text(R.id.tv_origin_value));
        assertEquals(AZADI_ADDRESS, text(R.id.tv_destination_value));
    }

    private RecyclerView results() {
        return main.findViewById(R.id.recyclerview_search);
    }

    private void search(String text) {
        ((TextView) main.findViewById(R.id.edit_search)).setText(text);
    }

    /** From the route row: searches the place, goes to the first result and confirms it on the map. */
    private void searchAndPick(int row, String name, String label, int labelId) {
        click(row);
        search(name);
        // Waits until the first row's name equals the search text exactly; a list whose first row
        // differs keeps the wait going until it times out.
        waitUntil("the results for " + name, () -> results().getChildCount() > 0 && name.equals(
                ((TextView) results().getChildAt(0).findViewById(R.id.tv_name_point)).getText().toString()));
        assertTrue(results().getChildAt(0).performClick());
        pick(null, label, labelId);
    }

    @Test
    public void searchAPlaceByNameAndGoToIt() throws Exception {
        open();
        click(R.id.origin_selection_button);
        search("میدان");
        // The full word yields 24 results from the server, while a two-character query hides the
        // list and empties its adapter.
        waitUntil("the squares", () -> results().getVisibility() == View.VISIBLE && results().getAdapter().getItemCount() == 24);
        search("می");
        waitUntil("the list cleared", () -> results().getVisibility() == View.GONE && results().getAdapter().getItemCount() == 0);
        search("میدان");
        waitUntil("the squares again", () -> results().getAdapter().getItemCount() == 24);
        // The 10th, low on the panel, is tapped with a finger.
        results().scrollToPosition(9);
        idle();
        tap(results().findViewHolderForAdapterPosition(9).itemView);
        pick(null, "تهران، میدان صادقیه", R.id.tv_origin_value);
        searchAndPick(R.id.destination_selection_button, "برج میلاد", MILAD_ADDRESS, R.id.tv_destination_value);
        // One back leaves the price sheet, as after a dragged point.
        priceSheet("سرویس درون شهری");
        // One back leaves the sheet: rel_set_service hides and the title asks for the destination
        // again.
        back();
        assertEquals(View.GONE, main.findViewById(R.id.rel_set_service).getVisibility());
        assertEquals("مقصد خود را انتخاب کنید", text(R.id.tv_title));
    }

    /** Waits for the price sheet of the service. */
    private void priceSheet(String service) {
        // The sheet must be loaded and titled with this service, so a sheet still showing the
        // previous service does not end the wait.
        waitUntil("the price of " + service, () -> main.findViewById(R.id.rel_item_loaded).getVisibility() == View.VISIBLE
                && service.equals(text(R.id.tv_title_type_service)));
    }

    /** Picks the in-city trip from Azadi to Milad tower and waits for its price sheet. */
    private void inCityTrip() {
        pick(AZADI, AZADI_ADDRESS, R.id.tv_origin_value);
        pick(MILAD, MILAD_ADDRESS, R.id.tv_destination_value);
        priceSheet("سرویس درون شهری");
    }

    private static String rials(long amount) {
        // Formats like the sheet does: 4800000 becomes 4,800,000 in Persian digits, followed by
        // the currency word and a trailing space.
        return ActionClass.SetNumberFa(String.format(Locale.US, "%,d", amount)) + " ریال ";
    }

    @Test
    public void priceInCityIntercityAirportAndAtDisposalTripsNormalOrVip() throws Exception {
        open();
        inCityTrip();
        // Each back returns to the route: Qom as the destination opens the intercity sheet, and
        // the airport and at-disposal buttons open their own sheets.
        back();
        pick(QOM, QOM_ADDRESS, R.id.tv_destination_value);
        priceSheet("سرویس بین شهری");
        back();
        click(R.id.service_airport);
        priceSheet("سرویس فرودگاه");
        back();
        click(R.id.service_ekhtiar);
        priceSheet("سرویس در اختیار");

        click(R.id.Rel_vip);
        click(R.id.card_set_service);
        // At-disposal is priced for 120 minutes: VIP at 40,000 a minute gives 4,800,000, and
        // normal at 25,000 gives 3,000,000 after img_back_address returns to the choice.
        assertEquals(rials(120 * 40_000), text(R.id.tv_total_price));
        click(R.id.img_back_address);
        click(R.id.Rel_normal);
        click(R.id.card_set_service);
        assertEquals(rials(120 * 25_000), text(R.id.tv_total_price));
    }

    /** Picks today on the Persian date picker; answers the date as shown. */
    private String reserveDate() {
        click(R.id.rel_reserve_date);
        ArrayList<View> choose = new ArrayList<>();
        // The picker's confirm button is found by its text in the latest dialog and clicked
        // without changing the day, so today is chosen.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(choose, "انتخاب", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(choose.get(0).performClick());
        int[] today = ActionClass.DayDate();
        // Today's date from ActionClass.DayDate is padded to four, two and two digits, joined with
        // slashes, then turned into Persian digits to match the screen.
        return ActionClass.SetNumberFa(String.format(Locale.US, "%04d/%02d/%02d", today[0], today[1], today[2]));
    }

    /** Scrolls the wheel time picker to the hour and the minute, taps them and confirms; answers the time as shown. */
    private String reserveTime(int hour, int minute) {
        click(R.id.rel_reserve_time);
        Dialog wheel = ShadowDialog.getLatestDialog();
        String time = "";
        // Each pair is a wheel's list id and the row position to tap; the shown time is read back
        // from the tapped rows' text instead of built from the numbers.
        for (int[] wheelAndRow : new int[][]{{R.id.rvHour, hour}, {R.id.rvMinute, minute}}) {
            RecyclerView list = wheel.findViewById(wheelAndRow[0]);
            list.scrollToPosition(wheelAndRow[1]);
            idle();
            View item = list.findViewHolderForAdapterPosition(wheelAndRow[1]).itemView;
            assertTrue(item.performClick());
            time += (time.isEmpty() ? "" : ":") + ((TextView) item.findViewById(R.id.tvWheelItem)).getText();
        }
        assertTrue(wheel.findViewById(R.id.btnConfirm).performClick());
        return time;
    }

    @Test
    public void reserveADateAndTimeChangeThemOrCancel() throws Exception {
        // Today at 00:00 is past and at 23:59 is to come, but in the day's first and last minutes: those are waited out.
        while (LocalTime.now().isBefore(LocalTime.of(0, 1)) || LocalTime.now().isAfter(LocalTime.of(23, 58))) {
            Thread.sleep(1000);
        }
        open();
        inCityTrip();
        click(R.id.get_reserve_service);
        // 23:59 today is still to come, because the loop above waits out the last minutes of the
        // day.
        String date = reserveDate(), time = reserveTime(23, 59);
        click(R.id.card_set_reserve);
        assertEquals(View.GONE, main.findViewById(R.id.layout_set_reserve).getVisibility());
        // The summary puts the picked date and time into one line and switches the request label
        // to the reserved one.
        assertEquals(" تاریخ : " + date + " ساعت : " + time, text(R.id.tv_show_reserve_date));
        assertEquals("در خواست سرویس زمان بندی شده", text(R.id.tv_text_type));
        click(R.id.linear_edit_reserve_service);
        // Cancelling an edited reservation hides its row and restores the plain request label.
        click(R.id.cancel_set_reserve);
        assertEquals(View.GONE, main.findViewById(R.id.rel_show_reserve).getVisibility());
        assertEquals("در خواست سرویس", text(R.id.tv_text_type));

        click(R.id.get_reserve_service);
        reserveDate();
        reserveTime(0, 0);
        click(R.id.card_set_reserve);
        // 00:00 today is already past, so it is refused with a toast, the reservation layout stays
        // open and the label is unchanged.
        assertEquals("زمان رزرو نمی\u200cتواند قبل از اکنون باشد", toast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_set_reserve).getVisibility());
        assertEquals("در خواست سرویس", text(R.id.tv_text_type));
        time = reserveTime(23, 58);
        click(R.id.card_set_reserve);
        assertEquals(" تاریخ : " + date + " ساعت : " + time, text(R.id.tv_show_reserve_date));
        click(R.id.card_set_service);
        click(R.id.tv_set_service);
        // The request sends the reservation: the server's record is flagged reserve, and its date
        // and time match the shown ones once put in Persian digits.
        JSONObject service = service(requested().getStringExtra("service_id"));
        assertTrue(service.getBoolean("reserve"));
        assertEquals(date + " " + time, ActionClass.SetNumberFa(service.getString("date_reserve") + " " + service.getString("time_reserve")));
    }

    /** The ride request that the app opened the waiting screen with. */
    private Intent requested() {
        Intent[] started = new Intent[1];
        // The started intent is stored from inside the lambda so it can be checked after the wait.
        waitUntil("the waiting screen", () -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(WaitingForDriverActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /** The service as the stand-in keeps it. */
    private static JSONObject service(String id) throws Exception {
        // Reads the whole service list from the server and searches it by id_service; an unknown
        // id ends in an AssertionError.
        try (InputStream in = new URL(SERVER + "driver/services").openStream()) {
            JSONArray all = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("id_service").equals(id)) return all.getJSONObject(i);
            }
        }
        throw new AssertionError("no service " + id);
    }

    @Test
    public void confirmTheAddressesAndRequestTheRide() throws Exception {
        open();
        inCityTrip();
        // VIP, then another destination: its price sheet keeps VIP highlighted, and VIP's price is sent.
        click(R.id.Rel_vip);
        back();
        pick(QOM, QOM_ADDRESS, R.id.tv_destination_value);
        priceSheet("سرویس بین شهری");
        // VIP stays chosen after the new destination, shown as the selected colour on the VIP
        // card's background.
        assertEquals(main.getColor(R.color.selected_item),
                ((CardView) main.findViewById(R.id.Rel_vip)).getCardBackgroundColor().getDefaultColor());
        click(R.id.card_set_service);
        TextView origin = main.findViewById(R.id.edit_origin_address);
        assertEquals(AZADI_ADDRESS, origin.getText().toString());
        origin.setText("");
        click(R.id.tv_set_service);
        // An emptied origin address is refused with an error on the field, and the waiting screen
        // is not started.
        assertEquals("لطفا آدرس مبدا را وارد کنید", String.valueOf(origin.getError()));
        assertNull(shadowOf(main).getNextStartedActivity());

        origin.setText("تهران، میدان آزادی، درب شمالی");
        // The button is tapped through the window rather than by performClick, so it must be on
        // screen and uncovered.
        tap(main.findViewById(R.id.tv_set_service));
        Intent waiting = requested();
        JSONObject service = service(waiting.getStringExtra("service_id"));
        // The intent extras and the server record must agree: the code, the edited origin address,
        // the destination, the VIP type and the VIP price shown on the sheet.
        assertEquals(service.getString("code_service"), waiting.getStringExtra("code_service"));
        assertEquals("تهران، میدان آزادی، درب شمالی", waiting.getStringExtra("origin_address"));
        assertEquals(QOM_ADDRESS, waiting.getStringExtra("des_address"));
        assertEquals(text(R.id.tv_price_vip), waiting.getStringExtra("total_price"));
        assertEquals("تهران، میدان آزادی، درب شمالی", service.getJSONObject("origin").getString("address"));
        assertEquals("vip", service.getString("type_car"));
        assertEquals(rials(service.getLong("total_price")), text(R.id.tv_price_vip));
    }

    /** Confirms the favourite place on the map and names it, first without a name. */
    private void saveFavourite(String name) {
        click(R.id.card_confirm_fav_location);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first confirm with an empty name must not save; linear_show_btn becomes visible, and
        // a named second confirm saves and closes the dialog.
        assertTrue(dialog.findViewById(R.id.linear_right).performClick());
        idle();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linear_show_btn).getVisibility());
        ((TextView) dialog.findViewById(R.id.Et_name_fav)).setText(name);
        assertTrue(dialog.findViewById(R.id.linear_right).performClick());
        waitUntil("the favourite saved", () -> !dialog.isShowing());
    }

    /** Opens the search panel from the route row and waits for the favourite places listed on it. */
    private RecyclerView favourites(int row, String... names) {
        click(row);
        RecyclerView list = main.findViewById(R.id.rv_favorite_locations);
        waitUntil("the favourites " + String.join(", ", names), () -> {
            // Holds only when the list is visible, has exactly as many rows as names, and each
            // row's name matches in order.
            if (list.getVisibility() != View.VISIBLE || list.getChildCount() != names.length) return false;
            for (int i = 0; i < names.length; i++) {
                if (!names[i].equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) return false;
            }
            return true;
        });
        return list;
    }

    @Test
    public void addListPickAndDeleteFavouritePlaces() throws Exception {
        open();
        click(R.id.origin_favorite_button);
        drag(MILAD);
        // The first favourite is Milad, placed by dragging; the second is Azadi from my location,
        // reached through the drawer's favourite menu item.
        saveFavourite("خانه");
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_fav_location, 0);
        myLocation(AZADI);
        saveFavourite("کار");

        // Row 1 is the Azadi favourite and row 0 the Milad one, so origin and destination end up
        // as in the in-city trip.
        assertTrue(favourites(R.id.origin_selection_button, "خانه", "کار").getChildAt(1).performClick());
        click(R.id.map_confirm_selection_button);
        waitUntil("the origin's address", () -> AZADI_ADDRESS.equals(text(R.id.tv_origin_value)));
        assertTrue(favourites(R.id.destination_selection_button, "خانه", "کار").getChildAt(0).performClick());
        click(R.id.map_confirm_selection_button);
        waitUntil("the place the map was dragged to", () -> MILAD_ADDRESS.equals(text(R.id.tv_destination_value)));
        priceSheet("سرویس درون شهری");
        // Favourite mode opened over the price sheet gives the sheet back when it is left.
        nav.getMenu().performIdentifierAction(R.id.nav_fav_location, 0);
        // Leaving favourite mode opened over a sheet brings the sheet back, and a second back
        // leaves the sheet itself.
        back();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rel_set_service).getVisibility());
        back();

        RecyclerView list = favourites(R.id.destination_selection_button, "خانه", "کار");
        // A long click asks to delete; confirming the alert drops the list to one row, and
        // reopening the panel lists only the remaining favourite.
        assertTrue(list.getChildAt(0).performLongClick());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("خانه deleted", () -> list.getAdapter().getItemCount() == 1);
        click(R.id.img_close_search);
        favourites(R.id.destination_selection_button, "کار");
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawerHeaderShowsTheUserAndOpensMyServices() throws Exception {
        // A picture uploaded and stored as the profile screen does.
        String token = signIn();
        InfoAction info = new InfoAction(app());
        Bitmap green = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        green.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The picture is sent as a multipart form with the token header, and the stored path under
        // "profile" is set before the activity is built, so the drawer header can load it.
        RequestBody form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("name", info.GetInfo("name")).addFormDataPart("mobile", info.GetInfo("mobile"))
                .addFormDataPart("profile_image", "me.png", RequestBody.create(MediaType.parse("image/png"), png.toByteArray())).build();
        try (Response answer = new OkHttpClient().newCall(new Request.Builder().url(SERVER + "user/update_profile")
                .header("token", token).post(form).build()).execute()) {
            info.SetValue("profile", new JSONObject(answer.body().string()).getJSONObject("data").getString("profile_image"));
        }
        main = Robolectric.buildActivity(MainActivity.class).setup().get();

        click(R.id.card_drawer_toggle);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer slides a step on each drawn frame; Robolectric draws none, so the frames are run here.
        waitUntil("the drawer open", () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });
        NavigationView nav = main.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        assertEquals("مریم احمدی", ((TextView) header.findViewById(R.id.nav_text_name)).getText().toString());
        assertEquals(ActionClass.SetNumberFa(info.GetInfo("mobile")), ((TextView) header.findViewById(R.id.nav_text_phone)).getText().toString());
        ImageView picture = header.findViewById(R.id.img_profile_nav);
        // Waits until the header's drawable is a bitmap whose pixel is green, which shows the
        // uploaded picture was fetched and drawn.
        waitUntil("the picture", () -> picture.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) picture.getDrawable()).getBitmap().getPixel(10, 10) == Color.GREEN);

        nav.getMenu().performIdentifierAction(R.id.nav_my_service, 0);
        // My services opens ListServiceActivity, checked by the class of the started intent.
        assertEquals(ListServiceActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** The normal and VIP prices that SetServicePrice shows, or the error it reports. */
    private String[] price(SetServicePrice prices, String type, LatLng to, boolean traffic, boolean oddEven) {
        String[] error = new String[1];
        prices.GetPrice(type, AZADI, to, traffic, oddEven, "مبدا", "مقصد", e -> error[0] = e);
        waitUntil("the price of " + type, () -> error[0] != null || main.findViewById(R.id.rel_item_loaded).getVisibility() == View.VISIBLE);
        // Answers a one-element array with the error the callback reported, or the normal and VIP
        // price texts once the sheet is loaded.
        return error[0] != null ? error : new String[]{text(R.id.tv_price_normal), text(R.id.tv_price_vip)};
    }

    private static String[] shown(long normal, long vip) {
        return new String[]{rials(normal), rials(vip)};
    }

    /** The stand-in's distance in whole km and duration in whole minutes, from Azadi. */
    private static long[] trip(String token, LatLng to) throws Exception {
        JSONObject trip = post("user/get_distance", "token", token, "lat_origin", "35.6997", "lng_origin", "51.338",
                "lat_des", String.valueOf(to.getLatitude()), "lng_des", String.valueOf(to.getLongitude()));
        // Integer division cuts to whole units: 12,345 m gives 12 km and 1,199 s gives 19 minutes,
        // and the prices below use those cut values.
        return new long[]{trip.getLong("distance") / 1000, trip.getLong("duration") / 60};
    }

    @Test
    public void priceOfEachServiceType() throws Exception {
        String token = signIn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SetServicePrice prices = new SetServicePrice(main);
        // prices.json: in-city base + per km + per minute (+ traffic zone, else odd-even zone),
        // province per km over 100 km, airport fixed, at-disposal its minimum minutes.
        long[] city = trip(token, MILAD);
        // Example with 12 km and 19 minutes: normal is 300,000 + 960,000 + 380,000 = 1,640,000,
        // and VIP is 500,000 + 1,440,000 + 570,000 = 2,510,000.
        long normal = 300_000 + 80_000 * city[0] + 20_000 * city[1], vip = 500_000 + 120_000 * city[0] + 30_000 * city[1];
        assertArrayEquals(shown(normal, vip), price(prices, "in-city", MILAD, false, false));
        // With traffic set, the traffic surcharge (150,000 normal, 200,000 VIP) is the one added
        // even when odd-even is set too; odd-even alone adds 80,000 and 100,000.
        assertArrayEquals(shown(normal + 150_000, vip + 200_000), price(prices, "in-city", MILAD, true, true));
        assertArrayEquals(shown(normal + 80_000, vip + 100_000), price(prices, "in-city", MILAD, false, true));
        long km = trip(token, QOM)[0];
        // The province trip is charged per km only, with 70,000 normal and 110,000 VIP for each
        // whole km to Qom.
        assertArrayEquals(shown(70_000 * km, 110_000 * km), price(prices, "ostan", QOM, false, false));
        // The Milad trip is under the province minimum of 100 km, so the callback hears the error
        // "distance" instead of prices.
        assertArrayEquals(new String[]{"distance"}, price(prices, "ostan", MILAD, false, false));
        assertArrayEquals(shown(12_000_000, 18_000_000), price(prices, "airport", AIRPORT, false, false));
        // At-disposal takes no destination and charges its 120 minimum minutes at 25,000 and
        // 40,000.
        assertArrayEquals(shown(120 * 25_000, 120 * 40_000), price(prices, "ekhtiar", null, false, false));
        assertEquals("۱۲۰ دقیقه (۲ ساعت)", text(R.id.tv_ekhtiar_min_time));
        // A token the server no longer takes: the price request fails, and the caller hears so.
        new InfoAction(app()).SetValue("token", "expired");
        // With the token replaced, a new SetServicePrice's request fails and the callback hears
        // "error".
        assertArrayEquals(new String[]{"error"}, price(new SetServicePrice(main), "in-city", MILAD, false, false));
    }

    private static NeshanService.ReverseResult place(String city, String state) {
        NeshanService.ReverseResult result = new NeshanService.ReverseResult();
        result.city = city;
        result.state = state;
        return result;
    }

    @Test
    public void serviceTypeOfARoute() throws Exception {
        // determineServiceType is private, so it is reached by reflection and called with two
        // reverse-geocode results and the destination point.
        Method type = MainActivity.class.getDeclaredMethod("determineServiceType",
                NeshanService.ReverseResult.class, NeshanService.ReverseResult.class, LatLng.class);
        type.setAccessible(true);
        // The activity is only constructed, not set up, because the method is called directly and
        // no screen is needed.
        Object main = Robolectric.buildActivity(MainActivity.class).get();
        NeshanService.ReverseResult tehran = place("تهران", "استان تهران"), karaj = place("كرج", "استان البرز");
        // Same city on both ends makes an in-city trip even when one side's state is empty.
        assertEquals("in-city", type.invoke(main, tehran, place("تهران", ""), MILAD));
        assertEquals("in-city", type.invoke(main, karaj, place("کرج", ""), MILAD)); // Arabic and Persian kaf
        assertEquals("province", type.invoke(main, tehran, karaj, MILAD));
        // A destination with no city or state at all counts as a province trip.
        assertEquals("province", type.invoke(main, tehran, place(null, null), MILAD));
        // Within 3 km of Imam Khomeini airport: the airport service from Tehran province, else a province trip.
        assertEquals("airport", type.invoke(main, tehran, karaj, AIRPORT));
        // The state text holds a zero-width non-joiner instead of a space and is still matched as
        // Tehran province.
        assertEquals("airport", type.invoke(main, place("قم", "استان\u200cتهران"), tehran, AIRPORT)); // zero-width non-joiner
        // The same airport point from Karaj gives a province trip, because only Tehran province
        // origins get the airport service.
        assertEquals("province", type.invoke(main, karaj, tehran, AIRPORT));
        assertEquals("province", type.invoke(main, tehran, karaj, new LatLng(35.45, 51.154))); // 4.5 km off
    }
}
