/*
 * Runs the trip screens end to end against a local server. request() signs in, starts the
 * ResponseService live link and posts a trip; driver(...) then plays the driver's side, so the
 * waiting and tracking screens react to accepts, locations, statuses and finish-time answers.
 * Server state is read back through serverService() and serverStatus(), and UI state from views,
 * dialogs, toasts and notifications. serviceId and code are set by request(), so request() or
 * accepted() runs first in every test except cancelIsOfferedUntilTheDriverArrives, which builds
 * tracking screens from intents alone. The After method destroys the live link after each test.
 */
package com.galvotor.taxiquick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Main.MainActivity;
import com.galvotor.taxiquick.Main.TrackingActivity;
import com.galvotor.taxiquick.Main.WaitingForDriverActivity;
import com.galvotor.taxiquick.Services.ResponseService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.time.Duration;

/** Jobs 10-14: waiting for a driver, tracking, payment, an at-disposal trip and the live link. */
public class TripTest extends AppTest {

    static final String ORIGIN = "میدان آزادی", DESTINATION = "میدان ونک";
    /** The price as SetAddressService passes it on: its label's text. */
    static final String PRICE = ActionClass.SetNumberFa(ActionClass.GetformatInteger("1500000")) + " ریال ";

    /**
     * Kept so the After method can destroy it; it stays null when a test never calls request().
     */
    private ServiceController<ResponseService> liveLink;
    /**
     * Set by request() from the server's answer; openWaiting(), driver(), serverService() and
     * paymentResult() read them.
     */
    String serviceId, code;

    @After
    public void closeLiveLink() {
        if (liveLink != null) liveLink.destroy();
    }

    /** Signs in, starts the live link as the application does and requests a trip as ApiSetService sends it. */
    void request(String type, boolean reserve) throws Exception {
        String token = signIn();
        // The application starts ResponseService itself; its recorded intent is taken so the
        // controller runs that same start command, not a hand-made one.
        liveLink = Robolectric.buildService(ResponseService.class, shadowOf(app()).getNextStartedService())
                .create().startCommand(0, 1);
        // An ekhtiar trip sends JSON null destination coordinates and a total_price of 3,000,000
        // instead of 1,500,000.
        boolean ekhtiar = type.equals("ekhtiar");
        JSONObject data = new JSONObject().put("lat_origin", 35.6997).put("lng_origin", 51.3380)
                .put("address_origin", ORIGIN).put("type_service", type).put("type_service_car", "normal")
                .put("total_price", ekhtiar ? 3_000_000 : 1_500_000).put("reserve_service", reserve)
                .put("date_reserve", "").put("time_reserve", "").put("distance_service", 3)
                .put("duration_service", 9).put("tarh_traffic", false).put("tarh_zojfard", false)
                .put("lat_des", ekhtiar ? JSONObject.NULL : 35.7575).put("lng_des", ekhtiar ? JSONObject.NULL : 51.4098)
                .put("address_des", ekhtiar ? "سرویس در اختیار" : DESTINATION);
        JSONObject answer = post("user/set_service", "token", token, "data", data.toString());
        serviceId = answer.getString("id_service_app");
        code = answer.getString("code_service");
        // Driver events reach the app only once the live link has connected, so the request waits
        // until the server counts at least one connection for this service.
        waitUntil("the live link", () -> {
            try {
                return get("driver/connected?service_id=" + serviceId).getInt("connected") > 0;
            } catch (Exception e) {
                // Checked exceptions are rethrown as AssertionError because the wait condition
                // cannot throw them.
                throw new AssertionError(e);
            }
        });
    }

    /** The waiting screen with the extras SetAddressService gives it. */
    WaitingForDriverActivity openWaiting(String des) {
        // total_price carries PRICE, the formatted label text, not a number.
        Intent intent = new Intent(app(), WaitingForDriverActivity.class).putExtra("service_id", serviceId)
                .putExtra("code_service", code).putExtra("origin_address", ORIGIN).putExtra("des_address", des)
                .putExtra("total_price", PRICE);
        return Robolectric.buildActivity(WaitingForDriverActivity.class, intent).setup().get();
    }

    JSONObject driver(String path, String... fields) throws Exception {
        // Prepends the trip's id: driver("accept", "lat", "35.7000", "lng", "51.3300") builds a
        // six-entry array (service_id, the id, lat, 35.7000, lng, 51.3300) and posts it to
        // driver/accept.
        String[] all = new String[fields.length + 2];
        all[0] = "service_id";
        all[1] = serviceId;
        System.arraycopy(fields, 0, all, 2, fields.length);
        return post("driver/" + path, all);
    }

    JSONObject serverService() throws Exception {
        // Fetches the whole list and scans it in order for the entry whose id_service equals
        // serviceId; no match fails the test.
        JSONArray all = new JSONArray(new String(new URL(SERVER + "driver/services").openStream().readAllBytes(), UTF_8));
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("id_service").equals(serviceId)) return all.getJSONObject(i);
        }
        throw new AssertionError("no service " + serviceId);
    }

    String serverStatus(String key) {
        try {
            // Wrapped so it can be called inside waitUntil conditions.
            return serverService().getString(key);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The tracking screen as the waiting screen opens it when the driver side accepts the trip. */
    TrackingActivity accepted(String type) throws Exception {
        request(type, false);
        // The ekhtiar trip is opened with the same destination text that request() sent for it.
        WaitingForDriverActivity waiting = openWaiting(type.equals("ekhtiar") ? "سرویس در اختیار" : DESTINATION);
        driver("accept", "lat", "35.7000", "lng", "51.3300");
        return next(waiting, TrackingActivity.class);
    }

    static MapLibreMap map(TrackingActivity tracking) {
        // A one-element array lets the asynchronous callback hand the map out of the lambda; the
        // wait covers a callback that arrives later.
        MapLibreMap[] map = new MapLibreMap[1];
        ((MapView) tracking.findViewById(R.id.mapViewTracking)).getMapAsync(m -> map[0] = m);
        waitUntil("the map", () -> map[0] != null);
        return map[0];
    }

    static Marker marker(MapLibreMap map, String title) {
        // Returns null when no marker has that title, which callers treat as not yet drawn.
        for (Marker m : map.getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    /** Answers yes on the dialog that asks first. */
    static void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.linear_right).performClick();
    }

    /** The activity started next (waiting for it), without starting it. */
    static Intent started(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a later call sees only a newer
        // start; the assertNull checks after completion rely on this to prove a single start.
        Intent[] started = new Intent[1];
        waitUntil("an activity to be started", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void waitingScreenCancelsTheRequestAfterAsking() throws Exception {
        request("in-city", false);
        WaitingForDriverActivity waiting = openWaiting(DESTINATION);
        waiting.findViewById(R.id.btn_cancel_service).performClick();
        // Until the confirm dialog is answered, the trip is still waiting on the server; only the
        // yes button cancels it.
        assertEquals("waiting", serverStatus("trip_status"));
        confirm();
        waitUntil("the screen to close", waiting::isFinishing);
        assertEquals("cancelled", serverStatus("trip_status"));
    }

    @Test
    public void driverAcceptOpensTrackingWithTheDriver() throws Exception {
        request("in-city", false);
        WaitingForDriverActivity waiting = openWaiting(DESTINATION);
        // Only containment is checked, because the label holds more text than the code.
        assertTrue(text(waiting, R.id.tv_code_service).contains(code));
        assertEquals(ORIGIN, text(waiting, R.id.tv_origin));
        assertEquals(PRICE, text(waiting, R.id.tv_price));
        driver("accept", "driver_name", "رضا محمدی", "car_model", "پژو ۲۰۶", "car_color", "سفید", "car_plate", "۱۲ ب ۳۴۵");
        TrackingActivity tracking = next(waiting, TrackingActivity.class);
        assertEquals("رضا محمدی", text(tracking, R.id.tv_driver_name));
        assertEquals("پژو ۲۰۶ • سفید", text(tracking, R.id.txtDriverCarSummary));
        assertEquals("۱۲ ب ۳۴۵", text(tracking, R.id.tv_car_pelak));
    }

    @Test
    public void trackingFollowsTheDriverAndReturnsToTheMainScreenOnce() throws Exception {
        TrackingActivity tracking = accepted("in-city");
        MapLibreMap map = map(tracking);
        // Each update must move the driver marker to exactly the sent latitude before the next one
        // is sent, so a marker left at an old position cannot pass.
        for (String lat : new String[]{"35.7010", "35.7030"}) {
            driver("location", "lat", lat, "lng", "51.3400", "speed", "42");
            waitUntil("the driver at " + lat, () -> marker(map, "راننده") != null
                    && marker(map, "راننده").getPosition().getLatitude() == Double.parseDouble(lat));
        }
        // The speed is checked after the last update, so it reflects the latest location event.
        assertEquals("42 km/h", text(tracking, R.id.txtSpeedValue));
        String[][] statuses = {{"to_origin", "راننده در مسیر مبدا است"}, {"arrived_origin", "راننده به مبدا رسیده است"},
                {"trip_started", "سفر شروع شد"}};
        // Each status is sent and its label awaited in turn, in the order a trip goes through
        // them.
        for (String[] status : statuses) {
            driver("status", "status", status[0]);
            waitUntil(status[0], () -> text(tracking, R.id.txtTripStatus).equals(status[1]));
        }
        tracking.findViewById(R.id.btnCallDriver).performClick();
        // The call button starts a dial intent carrying the driver's number instead of placing the
        // call.
        Intent dial = shadowOf(tracking).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:09121111111", dial.getDataString());

        driver("status", "status", "completed");
        assertEquals(MainActivity.class.getName(), started(tracking).getComponent().getClassName());
        // Idling one more second and finding no further start shows that completion opens the main
        // screen only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(tracking).getNextStartedActivity());
    }

    @Test
    public void trackingCancelsWhileAllowed() throws Exception {
        TrackingActivity tracking = accepted("in-city");
        tracking.findViewById(R.id.btnCancelService).performClick();
        confirm();
        assertEquals(MainActivity.class.getName(), started(tracking).getComponent().getClassName());
        assertEquals("cancelled", serverStatus("trip_status"));
    }

    /** The link the bank's page opens when it is done. */
    Intent paymentResult(String status) {
        // Carries the trip id and the result as query parameters; tests deliver it either as a new
        // intent to a running screen or as a launch intent.
        return new Intent(Intent.ACTION_VIEW, Uri.parse("taxiquick://payment/result?service_id=" + serviceId + "&status=" + status));
    }

    /** Opens the payment sheet from the payment row, picks the method and continues. */
    static void pay(TrackingActivity tracking, int method) {
        tracking.findViewById(R.id.paymentMethodRow).performClick();
        // The latest dialog is the payment sheet that the row click has just opened.
        Dialog sheet = ShadowDialog.getLatestDialog();
        sheet.findViewById(method).performClick();
        sheet.findViewById(R.id.btnPaymentContinue).performClick();
    }

    @Test
    public void paysCash() throws Exception {
        TrackingActivity tracking = accepted("in-city");
        pay(tracking, R.id.cardCashPayment);
        assertEquals("پرداخت نقدی تایید شد", text(tracking, R.id.tvPaymentStatus));
        // The label changes at once, while the server's payment_status is updated asynchronously,
        // hence the wait.
        waitUntil("the server to know", () -> serverStatus("payment_status").equals("cash_confirmed"));
        assertEquals("نقدی - تایید شده", text(tracking, R.id.tvPaymentMethod));
    }

    @Test
    public void paysOnlineAndComesBackThroughTheLink() throws Exception {
        TrackingActivity tracking = accepted("in-city");
        // The failed result comes first: it must leave the method reading as online only, with the
        // status row hidden, before the same flow is repeated with a successful payment.
        for (String result : new String[]{"no_ok", "ok"}) {
            pay(tracking, R.id.cardOnlinePayment);
            Intent browser = started(tracking);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals("https://payments.example/service/payment/start/" + serviceId, browser.getDataString());
            // Delivers the return link to the running screen, as happens when the browser sends
            // the user back.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(tracking, paymentResult(result));
            boolean paid = result.equals("ok");
            assertEquals(paid ? "پرداخت آنلاین با موفقیت انجام شد" : "پرداخت آنلاین ناموفق بود", ShadowToast.getTextOfLatestToast());
            assertEquals(paid ? "آنلاین - پرداخت شده" : "آنلاین", text(tracking, R.id.tvPaymentMethod));
            assertEquals(paid ? View.VISIBLE : View.GONE, tracking.findViewById(R.id.tvPaymentStatus).getVisibility());
        }
        assertEquals("پرداخت شده", text(tracking, R.id.tvPaymentStatus));
    }

    /** An at-disposal trip under way, its finish sheet open: answers the sheet. */
    Dialog finishSheet(TrackingActivity tracking) throws Exception {
        // Waiting for the price label shows that the service details have loaded before any driver
        // events are sent.
        waitUntil("the service details", () -> text(tracking, R.id.txtPriceLabel).equals("قیمت پایه"));
        driver("status", "status", "arrived_origin");
        // The finish button becomes visible on arrived_origin, before the trip starts.
        waitUntil("the finish button", () -> tracking.findViewById(R.id.btnFinishEkhtiarService).getVisibility() == View.VISIBLE);
        driver("status", "status", "trip_started");
        waitUntil("the trip to start", () -> text(tracking, R.id.txtTripStatus).equals("سفر شروع شد"));
        tracking.findViewById(R.id.btnFinishEkhtiarService).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Picks a finish this many minutes after the start shown on the sheet, on the wheel picker. */
    static void pickFinish(Dialog sheet, int minutesAfterStart) {
        String[] start = ((TextView) sheet.findViewById(R.id.tvStartTime)).getText().toString().split(":");
        // The double modulo keeps the result within 0..1439 even for negative offsets. Start 23:30
        // plus 150 gives 1560, and 1560 % 1440 = 120, so 02:00. Start 00:20 minus 60 gives -40,
        // and (-40 + 1440) % 1440 = 1400, so 23:20.
        int finish = ((Integer.parseInt(start[0]) * 60 + Integer.parseInt(start[1]) + minutesAfterStart) % 1440 + 1440) % 1440;
        sheet.findViewById(R.id.cardFinishTime).performClick();
        Dialog wheel = ShadowDialog.getLatestDialog();
        // Row positions equal values, so hour h and minute m are picked at positions h and m.
        pickRow(wheel.findViewById(R.id.rvHour), finish / 60);
        pickRow(wheel.findViewById(R.id.rvMinute), finish % 60);
        wheel.findViewById(R.id.btnConfirm).performClick();
        // The sheet must show the picked time zero-padded, for example 02:00.
        assertEquals(String.format("%02d:%02d", finish / 60, finish % 60), ((TextView) sheet.findViewById(R.id.tvFinishTime)).getText().toString());
    }

    static void pickRow(RecyclerView list, int value) {
        // Scrolling first lets the row be laid out; the wait covers the layout pass before its
        // view holder exists.
        list.scrollToPosition(value);
        waitUntil("row " + value, () -> list.findViewHolderForAdapterPosition(value) != null);
        list.findViewHolderForAdapterPosition(value).itemView.performClick();
    }

    static String sheetText(Dialog sheet, int id) {
        return ((TextView) sheet.findViewById(id)).getText().toString();
    }

    @Test
    public void atDisposalTripFinishesWhenTheDriverApprovesItsTime() throws Exception {
        TrackingActivity tracking = accepted("ekhtiar");
        Dialog sheet = finishSheet(tracking);
        // The rejection comes first: it must reset the status and let the sheet be opened again,
        // and then the same pick is approved.
        for (String approval : new String[]{"rejected", "approved"}) {
            pickFinish(sheet, 150);
            assertEquals(ActionClass.SetNumberFa("150") + " دقیقه", sheetText(sheet, R.id.tvFinishDuration));
            // 3,750,000 for 150 minutes works out to 25,000 per minute.
            assertEquals(ActionClass.SetNumberFa("3,750,000") + " ریال", sheetText(sheet, R.id.tvFinalPrice));
            sheet.findViewById(R.id.btnConfirmFinishEkhtiar).performClick();
            waitUntil("the finish time sent", () -> text(tracking, R.id.txtTripStatus).equals("در انتظار تأیید زمان پایان توسط راننده"));
            // Counted before the driver answers, so exactly one toast per answer can be asserted.
            int toasts = ShadowToast.shownToastCount();
            driver("finish_time", "approval", approval);
            waitUntil("the driver's answer", () -> !text(tracking, R.id.txtTripStatus).equals("در انتظار تأیید زمان پایان توسط راننده"));
            // Runs whatever is still queued on the main looper before the toasts are counted.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
            if (approval.equals("rejected")) {
                assertEquals("راننده زمان پایان سرویس را تأیید نکرد", text(tracking, R.id.txtTripStatus));
                tracking.findViewById(R.id.btnFinishEkhtiarService).performClick();
                // The finish button opens a new sheet, and the next round of the loop works on it.
                sheet = ShadowDialog.getLatestDialog();
            }
        }
        assertEquals("زمان پایان سرویس توسط راننده تأیید شد", text(tracking, R.id.txtTripStatus));
        assertEquals(ActionClass.SetNumberFa("3,750,000") + " ریال", text(tracking, R.id.tv_price));
        // Paid online, the bank's link opens a new tracking screen: the approved trip shows paid.
        TrackingActivity paid = Robolectric.buildActivity(TrackingActivity.class, paymentResult("ok")).setup().get();
        answerCallsUnderWay();
        assertEquals("آنلاین - پرداخت شده", text(paid, R.id.tvPaymentMethod));
        // Cash payment from the original screen must still reach the server after the time has
        // been approved.
        pay(tracking, R.id.cardCashPayment);
        waitUntil("the cash payment", () -> serverStatus("payment_status").equals("cash_confirmed"));
    }

    @Test
    public void aReservedTripsDriverIsAnnounced() throws Exception {
        // POST_NOTIFICATIONS must be granted, or Android 13 and later would not post the
        // notification.
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        request("in-city", true);
        // No screen is opened here; the driver's accept is expected to arrive as a notification on
        // the taxiquick_driver_service channel.
        driver("accept");
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        Notification[] found = new Notification[1];
        waitUntil("the notification", () -> {
            for (Notification n : shadowOf(manager).getAllNotifications()) {
                if ("taxiquick_driver_service".equals(n.getChannelId())) found[0] = n;
            }
            return found[0] != null;
        });
        assertEquals("راننده سرویس شما تعیین شد", found[0].extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelIsOfferedUntilTheDriverArrives() {
        // Each case sets trip_status or service_status. The first three (accepted, to_origin,
        // service_status 0) must show the cancel button, and the other five must hide it.
        String[][] cases = {{"accepted", ""}, {"to_origin", ""}, {"", "0"}, {"arrived_origin", ""}, {"trip_started", ""},
                {"completed", ""}, {"cancelled", ""}, {"", "1"}};
        for (int i = 0; i < cases.length; i++) {
            ActivityController<TrackingActivity> tracking = Robolectric.buildActivity(TrackingActivity.class,
                    new Intent(app(), TrackingActivity.class).putExtra("trip_status", cases[i][0]).putExtra("service_status", cases[i][1])).setup();
            // The failure message names the case by joining both values, for example to_origin or
            // 0.
            assertEquals(cases[i][0] + cases[i][1], i < 3 ? View.VISIBLE : View.GONE,
                    tracking.get().findViewById(R.id.btnCancelService).getVisibility());
            // Each screen is torn down before the next one is built.
            tracking.pause().stop().destroy();
        }
    }

    @Test
    public void atDisposalPriceHasAMinimumAndRunsPastMidnight() throws Exception {
        Dialog sheet = finishSheet(accepted("ekhtiar"));
        // At the 25,000 per minute implied by the 150-minute case, 30 minutes would cost 750,000,
        // which is below the 3,000,000 the ekhtiar request sent. The sheet therefore shows
        // 3,000,000 and its description mentions the minimum.
        pickFinish(sheet, 30);
        assertEquals(ActionClass.SetNumberFa("30") + " دقیقه", sheetText(sheet, R.id.tvFinishDuration));
        assertEquals(ActionClass.SetNumberFa("3,000,000") + " ریال", sheetText(sheet, R.id.tvFinalPrice));
        assertTrue(sheetText(sheet, R.id.tvEkhtiarPriceDescription).contains("حداقل"));
        // -60 wraps past midnight to 1380 minutes (1440 − 60), and 1380 × 25,000 = 34,500,000.
        pickFinish(sheet, -60);
        assertEquals(ActionClass.SetNumberFa("1380") + " دقیقه", sheetText(sheet, R.id.tvFinishDuration));
        assertEquals(ActionClass.SetNumberFa("34,500,000") + " ریال", sheetText(sheet, R.id.tvFinalPrice));
    }

    @Test
    public void aTripCompletedDuringOnlinePaymentReturnsToTheMainScreenOnce() throws Exception {
        request("in-city", false);
        WaitingForDriverActivity waiting = openWaiting(DESTINATION);
        driver("accept");
        // Built from the intent the waiting screen started, so tracking gets exactly the extras it
        // was given.
        ActivityController<TrackingActivity> controller =
                Robolectric.buildActivity(TrackingActivity.class, started(waiting)).setup();
        TrackingActivity tracking = controller.get();
        pay(tracking, R.id.cardOnlinePayment);
        // Takes the browser intent off the queue, so the later started() sees only the main
        // screen.
        started(tracking);
        // Stopping the screen plays the app going behind the browser.
        controller.pause().stop();
        boolean[] missed = {false};
        // A separate receiver proves that the completion broadcast was sent while the screen was
        // stopped.
        BroadcastReceiver event = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                missed[0] = true;
            }
        };
        LocalBroadcastManager.getInstance(app()).registerReceiver(event, new IntentFilter(ResponseService.ACTION_TRIP_COMPLETED));
        driver("status", "status", "completed");
        waitUntil("the event the stopped screen misses", () -> missed[0]);
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(event);
        // The screen comes back, receives the ok payment link and then resumes; it must still
        // route to the main screen on its own, exactly once.
        controller.restart();
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(tracking, paymentResult("ok"));
        controller.resume();
        assertEquals(MainActivity.class.getName(), started(tracking).getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(tracking).getNextStartedActivity());
    }
}
