/*
 * Signs in, opens "my services" from the main screen's drawer and checks, in turn, the empty
 * state, a list holding one completed and one open request, the completed trip's details fragment,
 * a details screen left before its fetch answers, and the retry offered once the stored token is
 * refused. Services are created straight on the server through post, so the list shows what the
 * server holds. The same MainActivity opens a fresh ListServiceActivity each time, and each one is
 * awaited through waitUntil because its data arrives asynchronously.
 */
package com.galvotor.taxiquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Action.InfoAction;
import com.galvotor.taxiquick.Main.MainActivity;
import com.galvotor.taxiquick.Main.Panel.Services.ListServiceActivity;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 17: the drawer's "my services", the list of the user's services and one's details. */
public class MyServicesTest extends AppTest {

    @Test
    public void listsTheUsersServicesAndOpensOne() throws Exception {
        String token = signIn();
        // Built only after signIn, so the main screen starts with the signed-in user's stored
        // data.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Opened before any service exists, so the list's no-data view must appear.
        ListServiceActivity empty = openMyServices(main);
        waitUntil("the empty state", () -> empty.findViewById(R.id.linear_no_data).getVisibility() == View.VISIBLE);

        String past = newService(token, "in-city", "میدان آزادی", 35.6997, 51.3380, "250000");
        // The trip gets a driver before it is completed, which is where the driver name and car
        // shown on the row come from.
        post("driver/accept", "service_id", past, "driver_name", "رضا کریمی", "car_model", "پژو ۴۰۵");
        // The completed service as the server answers it, kept so its date and code can be
        // compared with what the row shows.
        JSONObject completed = post("driver/status", "service_id", past, "status", "trip_completed").getJSONObject("service");
        newService(token, "ekhtiar", "میدان ونک", 35.7575, 51.4099, "900000");

        ListServiceActivity list = openMyServices(main);
        RecyclerView services = list.findViewById(R.id.recyclerview_list_service);
        // Both conditions are needed: the adapter is null until the list has been fetched.
        waitUntil("both services listed", () -> services.getAdapter() != null && services.getAdapter().getItemCount() == 2);
        // The test expects the later, still-open ekhtiar request at row 0 and the completed trip
        // at row 1.
        View current = item(services, 0);
        assertEquals("سرویس در اختیار", text(current, R.id.tv_type_service));
        assertEquals("میدان ونک", text(current, R.id.tv_origin));
        // An ekhtiar row shows its placeholder instead of the static map.
        assertEquals(View.VISIBLE, current.findViewById(R.id.placeholder_ekhtiar).getVisibility());
        assertEquals(View.GONE, current.findViewById(R.id.static_map).getVisibility());

        View done = item(services, 1);
        assertEquals("سرویس درون شهری", text(done, R.id.tv_type_service));
        assertEquals("میدان آزادی", text(done, R.id.tv_origin));
        assertEquals("تجریش", text(done, R.id.tv_des));
        // The price "250000" is shown with Persian digits and thousands grouping.
        assertEquals("۲۵۰,۰۰۰", text(done, R.id.tv_total_price));
        assertEquals("رضا کریمی", text(done, R.id.tv_name_driver));
        // Date and code are passed through SetNumberFa from the server's own values rather than
        // hard-coded, so the test holds on any day.
        assertEquals(ActionClass.SetNumberFa(completed.getString("date_service")), text(done, R.id.tv_date_service));
        assertEquals(ActionClass.SetNumberFa(completed.getString("code_service")), text(done, R.id.tv_code_service));
        ImageView map = done.findViewById(R.id.static_map);
        // The static map loads asynchronously, so the drawable is polled for.
        waitUntil("the static map", () -> map.getDrawable() != null);

        done.performClick();
        waitUntil("the details", () -> list.getSupportFragmentManager().findFragmentById(R.id.Rel_root) != null);
        View details = list.getSupportFragmentManager().findFragmentById(R.id.Rel_root).requireView();
        assertEquals("جزئیات سرویس درون شهری", text(details, R.id.tv_text_toolbar));
        assertEquals("تجریش", text(details, R.id.tv_des));
        // Unlike the row, the details price carries the currency word and a trailing space.
        assertEquals("۲۵۰,۰۰۰ ریال ", text(details, R.id.tv_total_price2));
        assertEquals("رضا کریمی", text(details, R.id.tv_name_driver));

        // Opened by a service's id, the screen fetches its details; left before they come, it stays quiet.
        ListServiceActivity byId = Robolectric.buildActivity(ListServiceActivity.class,
                new Intent(app(), ListServiceActivity.class).putExtra("id_service", past)).create().start().get();
        // commitNow removes the fragment at once, so it is gone before any answer is delivered.
        byId.getSupportFragmentManager().beginTransaction()
                .remove(byId.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer2)).commitNow();
        // Delivering the pending answer with no fragment attached exercises the late-callback
        // path, and any exception there fails the test.
        answerCallsUnderWay();
        // A token the server no longer takes: the list offers its retry.
        new InfoAction(app()).SetValue("token", "expired");
        ListServiceActivity expired = openMyServices(main);
        waitUntil("the retry", () -> expired.findViewById(R.id.linear_refresh).getVisibility() == View.VISIBLE);
    }

    /**
     * Each call taps the drawer's menu item and returns the newly started ListServiceActivity.
     */
    private static ListServiceActivity openMyServices(MainActivity main) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_my_service, 0);
        return next(main, ListServiceActivity.class);
    }

    /** Requests a trip from Tajrish as the app's SetServicePrice and ApiSetService do; answers its id. */
    private static String newService(String token, String type, String origin, double lat, double lng, String price) throws Exception {
        // Every request shares the same destination coordinates and address, which the rows and
        // details assert as tv_des.
        JSONObject data = new JSONObject().put("type_service", type).put("type_service_car", "normal")
                .put("lat_origin", lat).put("lng_origin", lng).put("address_origin", origin)
                .put("lat_des", 35.8043).put("lng_des", 51.4339).put("address_des", "تجریش")
                .put("total_price", price).put("reserve_service", false);
        // Returns the server-side id that driver/accept and driver/status take as service_id.
        return post("user/set_service", "token", token, "data", data.toString()).getString("id_service_app");
    }

    /** The row at position, scrolled into view. */
    private static View item(RecyclerView list, int position) {
        // Rows that are not bound have no view holder, so the row is scrolled in and polled for
        // until one exists.
        list.scrollToPosition(position);
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
