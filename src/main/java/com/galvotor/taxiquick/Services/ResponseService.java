/*
 * Runs as a foreground Android service that keeps one Socket.IO connection open for the rider and
 * turns each server event into local broadcasts and, unless the payload turns it off, a
 * notification. onStartCommand makes sure the foreground notification exists, then creates the
 * socket or reconnects it. Most listeners parse the first event argument with getJsonArg and pass
 * it to handleStatusEvent. That method works out the status, sends a typed broadcast plus a legacy
 * broadcast, and may show a notification. The socket and foregroundStarted fields are shared state
 * that onDestroy resets, and the socket is also published through SocketConnect.
 */
package com.galvotor.taxiquick.Services;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galvotor.taxiquick.Action.InfoAction;
import com.galvotor.taxiquick.Action.NotificationCreate;
import com.galvotor.taxiquick.Main.MainActivity;
import com.galvotor.taxiquick.R;
import com.galvotor.taxiquick.Server.SocketConnect;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import org.json.JSONObject;

public class ResponseService extends Service {

    /**
     * Intent extra keys that receivers must read with the same strings. EXTRA_DATA holds the full
     * payload as JSON text on every broadcast this service sends.
     */
    public static final String EXTRA_EVENT_NAME = "event_name";
    public static final String EXTRA_TRIP_STATUS = "trip_status";
    public static final String EXTRA_DATA = "data";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_ID_SERVICE_APP = "id_service_app";
    public static final String EXTRA_DRIVER_INFO = "driver_info";
    public static final String EXTRA_DRIVER_LOCATION = "driver_location";

    /**
     * Action of the catch-all broadcast from sendLegacyBroadcast. It goes out in addition to the
     * typed actions below and carries the socket event name, so one receiver can dispatch on
     * EXTRA_EVENT_NAME.
     */
    public static final String ACTION_LEGACY_CUSTOM_EVENT = "my-custom-event";
    public static final String ACTION_DRIVER_ACCEPT = "DRIVER_ACCEPT_EVENT";
    /**
     * Shared by two listeners: the driver_rejected and driver_cancelled events both broadcast
     * under this action.
     */
    public static final String ACTION_DRIVER_REJECTED = "DRIVER_REJECTED_EVENT";
    public static final String ACTION_DRIVER_LOCATION_UPDATE = "DRIVER_LOCATION_UPDATE_EVENT";
    public static final String ACTION_DRIVER_TO_ORIGIN = "DRIVER_TO_ORIGIN_EVENT";
    public static final String ACTION_DRIVER_ARRIVED_ORIGIN = "DRIVER_ARRIVED_ORIGIN_EVENT";
    public static final String ACTION_TRIP_STARTED = "TRIP_STARTED_EVENT";
    public static final String ACTION_TRIP_COMPLETED = "TRIP_COMPLETED_EVENT";
    public static final String ACTION_TRIP_CANCELLED = "TRIP_CANCELLED_EVENT";
    /**
     * Default action for the trip_status_update, payment and finish-time events, and for any
     * status that getActionByStatus does not recognise.
     */
    public static final String ACTION_TRIP_STATUS_UPDATE = "TRIP_STATUS_UPDATE_EVENT";

    // نام event های Socket
    private static final String EVENT_DRIVER_ACCEPT = "driver_accept";
    /**
     * Socket event names. They are bound to listeners in registerSocketListeners, and the
     * listeners reuse them as EXTRA_EVENT_NAME values.
     */
    private static final String EVENT_DRIVER_REJECTED = "driver_rejected";
    private static final String EVENT_DRIVER_CANCELLED = "driver_cancelled";
    private static final String EVENT_DRIVER_LOCATION_UPDATE = "driver_location_update";
    private static final String EVENT_DRIVER_TO_ORIGIN = "driver_to_origin";
    /**
     * Bound to the same listener as arrived_origin, so broadcasts from either event report the
     * event name arrived_origin.
     */
    private static final String EVENT_DRIVER_ARRIVED_ORIGIN = "driver_arrived_origin";
    private static final String EVENT_ARRIVED_ORIGIN = "arrived_origin";
    private static final String EVENT_TRIP_STARTED = "trip_started";
    private static final String EVENT_TRIP_COMPLETED = "trip_completed";
    private static final String EVENT_TRIP_CANCELLED = "trip_cancelled";
    private static final String EVENT_TRIP_STATUS_UPDATE = "trip_status_update";
    private static final String EVENT_FINISH_TIME_APPROVAL = "finish_time_approval";
    private static final String EVENT_PAYMENT_STATUS_UPDATE = "payment_status_update";
    private static final String EVENT_MESSAGES = "messages";
    private static final String EVENT_SET_DRIVER_SERVICE = "set_driver_service";

    private static final String TAG = "ResponseService";
    /**
     * Channel for heads-up trip messages, kept separate from the low-importance channel of the
     * ongoing foreground notification.
     */
    private static final String CHANNEL_ID_MESSAGE = "taxiquick_message";
    private static final String CHANNEL_ID_FOREGROUND = "taxiquick_foreground_service";
    /**
     * Fixed ID of the ongoing foreground notification. Message notifications take their IDs from
     * the clock instead.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 4444;

    /**
     * Stays null until initializeSocket succeeds. If no usable token is stored, it stays null and
     * the next onStartCommand tries again.
     */
    private Socket socket;
    /**
     * Makes startForeground run once per service instance. onDestroy resets it.
     */
    private boolean foregroundStarted = false;

    /**
     * Only a body or message text in the payload produces a notification. The fallback is empty,
     * so a payload without text is only broadcast.
     */
    private final Emitter.Listener MessageListener = args -> {
        try {
            JSONObject data = getJsonArg(args);
            if (data != null) {
                sendLegacyBroadcast(EVENT_MESSAGES, data);
                String body = getNotificationBody(data, "");
                if (!body.isEmpty()) showNotification("تاکسی کوییک", body);
            }
        } catch (Exception ignored) {
        }
    };

    /**
     * Sends the legacy broadcast, then leaves the notification for this event to
     * NotificationCreate, with the event name and payload.
     */
    private final Emitter.Listener SetDriverServiceListener = args -> {
        try {
            JSONObject data = getJsonArg(args);
            if (data != null) {
                sendLegacyBroadcast(EVENT_SET_DRIVER_SERVICE, data);
                NotificationCreate notificationCreate = new NotificationCreate(this);
                notificationCreate.Create(EVENT_SET_DRIVER_SERVICE, data);
            }
        } catch (Exception ignored) {
        }
    };

    private final Emitter.Listener DriverAcceptListener = args -> {
        try {
            JSONObject data = getJsonArg(args);
            // A payload with no id_service_app, service_id or id_service is dropped completely, so
            // no broadcast and no notification.
            if (data == null || getServiceId(data).isEmpty()) return;

            // Sends three broadcasts: the typed accept action with the payload under driver_info,
            // a status update with the status fixed to "accepted", and the legacy event. Unlike
            // handleStatusEvent, the second one ignores any status field in the payload.
            sendLocalJsonBroadcast(ACTION_DRIVER_ACCEPT, EXTRA_DRIVER_INFO, data);
            sendTripStatusBroadcast(ACTION_TRIP_STATUS_UPDATE, EVENT_DRIVER_ACCEPT, "accepted", data);
            sendLegacyBroadcast(EVENT_DRIVER_ACCEPT, data);

            if (shouldShowNotification(data)) {
                showNotification(
                        getNotificationTitle(data, "راننده سفر شما را پذیرفت"),
                        getNotificationBody(data, "راننده در مسیر مبدا است")
                );
            }
        } catch (Exception ignored) {
        }
    };

    /**
     * Location updates are broadcast only and never raise a notification.
     */
    private final Emitter.Listener DriverLocationUpdateListener = args -> {
        try {
            JSONObject data = getJsonArg(args);
            if (data != null) {
                sendLocalJsonBroadcast(ACTION_DRIVER_LOCATION_UPDATE, EXTRA_DRIVER_LOCATION, data);
                sendLegacyBroadcast(EVENT_DRIVER_LOCATION_UPDATE, data);
            }
        } catch (Exception ignored) {
        }
    };

    private final Emitter.Listener TripStatusUpdateListener = args -> {
        try {
            JSONObject data = getJsonArg(args);
            if (data == null) return;

            // Reads "status", then "trip_status", and falls back to "trip_status_update". For
            // example, status "started" routes to ACTION_TRIP_STARTED with the started title and
            // body. A missing status hits the default branches.
            String status = getStatus(data, EVENT_TRIP_STATUS_UPDATE);
            String routeAction = getActionByStatus(status);
            handleStatusEvent(
                    EVENT_TRIP_STATUS_UPDATE,
                    routeAction,
                    status,
                    getTitleByStatus(status),
                    getBodyByStatus(status),
                    data
            );
        } catch (Exception ignored) {
        }
    };

    /**
     * The status, title and body passed here are only fallbacks. A status field in the payload
     * replaces the status, and notification or top-level title and body fields replace the texts.
     */
    private final Emitter.Listener DriverToOriginListener = args -> {
        try {
            handleStatusEvent(
                    EVENT_DRIVER_TO_ORIGIN,
                    ACTION_DRIVER_TO_ORIGIN,
                    "to_origin",
                    "راننده در مسیر مبدا است",
                    "راننده در حال حرکت به سمت مبدا شماست",
                    getJsonArg(args)
            );
        } catch (Exception ignored) {
        }
    };

    private final Emitter.Listener DriverArrivedOriginListener = args -> {
        try {
            handleStatusEvent(
                    EVENT_ARRIVED_ORIGIN,
                    ACTION_DRIVER_ARRIVED_ORIGIN,
                    "arrived_origin",
                    "راننده به مبدا رسید",
                    "راننده در مبدا منتظر شماست",
                    getJsonArg(args)
            );
        } catch (Exception ignored) {
        }
    };

    private final Emitter.Listener TripStartedListener = args -> {
        try {
            handleStatusEvent(
                    EVENT_TRIP_STARTED,
                    ACTION_TRIP_STARTED,
                    "trip_started",
                    "سفر شروع شد",
                    "سفر شما آغاز شد",
                    getJsonArg(args)
            );
        } catch (Exception ignored) {
        }
    };

    private final Emitter.Listener TripCompletedListener = args -> {
        try {
            handleStatusEvent(
                    EVENT_TRIP_COMPLETED,
                    ACTION_TRIP_COMPLETED,
                    "completed",
                    "سفر به پایان رسید",
                    "سفر شما با موفقیت پایان یافت",
                    getJsonArg(args)
            );
        } catch (Exception ignored) {
        }
    };

    private final Emitter.Listener TripCancelledListener = args -> {
        try {
            handleStatusEvent(
                    EVENT_TRIP_CANCELLED,
                    ACTION_TRIP_CANCELLED,
                    "cancelled",
                    "سفر لغو شد",
                    "سفر شما لغو شد",
                    getJsonArg(args)
            );
        } catch (Exception ignored) {
        }
    };

    private final Emitter.Listener DriverCancelledListener = args -> {
        try {
            // A driver cancelling reuses the rejected action with its own status, so receivers can
            // tell the two apart only by EXTRA_TRIP_STATUS or EXTRA_EVENT_NAME.
            handleStatusEvent(
                    EVENT_DRIVER_CANCELLED,
                    ACTION_DRIVER_REJECTED,
                    "driver_cancelled",
                    "راننده سرویس را لغو کرد",
                    "در حال جستجوی راننده جدید هستیم",
                    getJsonArg(args)
            );
        } catch (Exception ignored) {
        }
    };

    private final Emitter.Listener PaymentStatusListener = args -> {
        try {
            JSONObject data = getJsonArg(args);
            if (data == null) return;

            // Only payment_status "paid" (any letter case) is acted on. Any other payment status
            // is ignored without a broadcast.
            if ("paid".equalsIgnoreCase(data.optString("payment_status", ""))) {
                handleStatusEvent(
                        EVENT_PAYMENT_STATUS_UPDATE,
                        ACTION_TRIP_STATUS_UPDATE,
                        "payment_paid",
                        "پرداخت آنلاین",
                        "پرداخت سرویس با موفقیت انجام شد",
                        data
                );
            }
        } catch (Exception ignored) {
        }
    };

    private final Emitter.Listener DriverRejectedListener = args -> {
        try {
            handleStatusEvent(
                    EVENT_DRIVER_REJECTED,
                    ACTION_DRIVER_REJECTED,
                    "driver_rejected",
                    "راننده درخواست را نپذیرفت",
                    "در حال جستجوی راننده دیگر هستیم",
                    getJsonArg(args)
            );
        } catch (Exception ignored) {
        }
    };

    private final Emitter.Listener FinishTimeApprovalListener = args -> {
        try {
            JSONObject data = getJsonArg(args);
            if (data == null) return;

            // Normalises the approval value, so " Approved " becomes "approved" and gives
            // finish_time_approved. Any value other than approved or rejected falls back to the
            // event name. A status field in the payload still takes precedence inside
            // handleStatusEvent.
            String approval = data.optString("approval", "").trim().toLowerCase();
            String status = "approved".equals(approval)
                    ? "finish_time_approved"
                    : "rejected".equals(approval)
                    ? "finish_time_rejected"
                    : EVENT_FINISH_TIME_APPROVAL;

            handleStatusEvent(
                    EVENT_FINISH_TIME_APPROVAL,
                    ACTION_TRIP_STATUS_UPDATE,
                    status,
                    "زمان پایان سرویس",
                    "وضعیت زمان پایان سرویس به‌روزرسانی شد",
                    data
            );
        } catch (Exception e) {
            // This listener prints failures, unlike the others, which ignore them.
            e.printStackTrace();
        }
    };

    public ResponseService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported. The service is used only in started mode.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Enters the foreground as soon as the service is created, before any connection work in
        // onStartCommand.
        ensureForegroundStarted();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ensureForegroundStarted();
        connectSocketIfNeeded();
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // never read, so a null redelivered intent is fine.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Tears down the socket and its SocketConnect reference first, then clears the flag so a
        // new instance starts in the foreground again.
        closeSocket();
        foregroundStarted = false;
        super.onDestroy();
    }

    /**
     * The first call creates and connects the socket. Later calls re-register the listeners and
     * reconnect only if the link is down, so repeated start commands do not open a second
     * connection.
     */
    private void connectSocketIfNeeded() {
        if (socket == null) {
            initializeSocket();
            return;
        }

        registerSocketListeners();

        if (!socket.connected()) {
            socket.connect();
        }
    }

    private void initializeSocket() {
        try {
            String token = new InfoAction(this).GetInfo("token");
            // A missing, blank or literal "null" token skips connecting entirely.
            if (token == null || token.trim().isEmpty() || "null".equalsIgnoreCase(token.trim())) {
                return;
            }

            IO.Options options = new IO.Options();
            // The stored token travels as a query parameter of the connection handshake.
            options.query = "group=user&token=" + token;
            options.reconnection = true;
            // Retries without a practical limit, with the delay growing from one second up to a
            // five-second cap.
            options.reconnectionAttempts = Integer.MAX_VALUE;
            options.reconnectionDelay = 1000;
            options.reconnectionDelayMax = 5000;
            // WebSocket only, with no HTTP long-polling fallback.
            options.transports = new String[]{"websocket"};
            // Gives this socket its own manager instead of reusing a cached connection to the same
            // address.
            options.forceNew = true;

            socket = IO.socket("https://ridehub.example:2665", options);

            socket.on(Socket.EVENT_CONNECT, args -> {
                // Socket مجدد وصل شد.
            });

            socket.on(Socket.EVENT_DISCONNECT, args -> {
                // در صورت قطع شدن، Socket.IO خودش طبق reconnection policy تلاش مجدد انجام می‌دهد.
            });

            socket.on(Socket.EVENT_CONNECT_ERROR, args -> {
                // خطای اتصال نمایش داده نمی‌شود.
            });

            // Listeners are attached before connect so events arriving right after the handshake
            // are not missed.
            registerSocketListeners();
            // Makes the live socket reachable by other components. closeSocket clears it.
            SocketConnect.set_Socket(socket);
            socket.connect();
        } catch (Exception ignored) {
        }
    }

    private void registerSocketListeners() {
        if (socket == null) return;

        registerListener(EVENT_MESSAGES, MessageListener);
        registerListener(EVENT_SET_DRIVER_SERVICE, SetDriverServiceListener);

        registerListener(EVENT_DRIVER_ACCEPT, DriverAcceptListener);
        registerListener(EVENT_DRIVER_LOCATION_UPDATE, DriverLocationUpdateListener);
        registerListener(EVENT_TRIP_STATUS_UPDATE, TripStatusUpdateListener);

        registerListener(EVENT_DRIVER_TO_ORIGIN, DriverToOriginListener);
        registerListener(EVENT_ARRIVED_ORIGIN, DriverArrivedOriginListener);
        registerListener(EVENT_DRIVER_ARRIVED_ORIGIN, DriverArrivedOriginListener);
        registerListener(EVENT_TRIP_STARTED, TripStartedListener);
        registerListener(EVENT_TRIP_COMPLETED, TripCompletedListener);
        registerListener(EVENT_TRIP_CANCELLED, TripCancelledListener);

        registerListener(EVENT_DRIVER_REJECTED, DriverRejectedListener);
        registerListener(EVENT_DRIVER_CANCELLED, DriverCancelledListener);

        registerListener(EVENT_PAYMENT_STATUS_UPDATE, PaymentStatusListener);
        registerListener(EVENT_FINISH_TIME_APPROVAL, FinishTimeApprovalListener);
    }

    /**
     * Removing the listener before adding it keeps repeated registrations from stacking duplicate
     * handlers. This works because each listener is a final field with a stable identity.
     */
    private void registerListener(String eventName, Emitter.Listener listener) {
        socket.off(eventName, listener);
        socket.on(eventName, listener);
    }

    private void closeSocket() {
        if (socket == null) return;

        // off with only an event name removes every handler for that lifecycle event.
        socket.off(Socket.EVENT_CONNECT);
        socket.off(Socket.EVENT_DISCONNECT);
        socket.off(Socket.EVENT_CONNECT_ERROR);

        socket.off(EVENT_MESSAGES, MessageListener);
        socket.off(EVENT_SET_DRIVER_SERVICE, SetDriverServiceListener);
        socket.off(EVENT_DRIVER_ACCEPT, DriverAcceptListener);
        socket.off(EVENT_DRIVER_LOCATION_UPDATE, DriverLocationUpdateListener);
        socket.off(EVENT_TRIP_STATUS_UPDATE, TripStatusUpdateListener);
        socket.off(EVENT_DRIVER_TO_ORIGIN, DriverToOriginListener);
        socket.off(EVENT_ARRIVED_ORIGIN, DriverArrivedOriginListener);
        socket.off(EVENT_DRIVER_ARRIVED_ORIGIN, DriverArrivedOriginListener);
        socket.off(EVENT_TRIP_STARTED, TripStartedListener);
        socket.off(EVENT_TRIP_COMPLETED, TripCompletedListener);
        socket.off(EVENT_TRIP_CANCELLED, TripCancelledListener);
        socket.off(EVENT_DRIVER_REJECTED, DriverRejectedListener);
        socket.off(EVENT_FINISH_TIME_APPROVAL, FinishTimeApprovalListener);

        // Disconnects, closes and nulls the socket, so a later connectSocketIfNeeded builds a
        // fresh one through initializeSocket.
        socket.disconnect();
        socket.close();
        socket = null;

        SocketConnect.set_Socket(null);
    }

    /**
     * Accepts a JSONObject or a string of JSON text. It returns null for no argument, blank or
     * unparsable text, or any other type such as a JSONArray. Null makes every caller skip the
     * event.
     */
    private JSONObject getJsonArg(Object[] args) {
        try {
            if (args == null || args.length == 0 || args[0] == null) return null;
            if (args[0] instanceof JSONObject) return (JSONObject) args[0];
            if (args[0] instanceof String) {
                String value = ((String) args[0]).trim();
                if (!value.isEmpty()) return new JSONObject(value);
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    private String firstArgToString(Object[] args) {
        if (args == null || args.length == 0 || args[0] == null) return "";
        return args[0].toString();
    }

    /**
     * Tries three key names in order and trims each. For example, {"service_id":" 42 "} yields
     * "42" when id_service_app is absent or blank.
     */
    private String getServiceId(JSONObject data) {
        if (data == null) return "";

        String serviceId = data.optString(EXTRA_ID_SERVICE_APP, "").trim();
        if (serviceId.isEmpty()) serviceId = data.optString("service_id", "").trim();
        if (serviceId.isEmpty()) serviceId = data.optString("id_service", "").trim();
        return serviceId;
    }

    /**
     * "status" wins over "trip_status". Whitespace-only values count as missing, and a null
     * payload returns the fallback.
     */
    private String getStatus(JSONObject data, String fallbackStatus) {
        if (data == null) return fallbackStatus;

        String status = data.optString("status", "").trim();
        if (status.isEmpty()) status = data.optString(EXTRA_TRIP_STATUS, "").trim();
        if (!status.isEmpty()) return status;

        return fallbackStatus;
    }

    /**
     * A nested notification.title beats a top-level title. A null payload throws inside the try
     * and ends at the fallback.
     */
    private String getNotificationTitle(JSONObject data, String fallbackTitle) {
        try {
            JSONObject notification = data.optJSONObject("notification");
            if (notification != null) {
                String title = notification.optString("title", "").trim();
                if (!title.isEmpty()) return title;
            }

            String title = data.optString("title", "").trim();
            if (!title.isEmpty()) return title;
        } catch (Exception ignored) {
        }

        return fallbackTitle;
    }

    /**
     * Search order: notification.body, notification.message, top-level body, then top-level
     * message. The first non-blank one wins.
     */
    private String getNotificationBody(JSONObject data, String fallbackBody) {
        try {
            JSONObject notification = data.optJSONObject("notification");
            if (notification != null) {
                String body = notification.optString("body", "").trim();
                if (!body.isEmpty()) return body;

                String message = notification.optString("message", "").trim();
                if (!message.isEmpty()) return message;
            }

            String body = data.optString("body", "").trim();
            if (!body.isEmpty()) return body;

            String message = data.optString("message", "").trim();
            if (!message.isEmpty()) return message;
        } catch (Exception ignored) {
        }

        return fallbackBody;
    }

    /**
     * Notifications are on by default. Only a notification object whose enabled flag reads false
     * suppresses them.
     */
    private boolean shouldShowNotification(JSONObject data) {
        try {
            JSONObject notification = data.optJSONObject("notification");
            if (notification != null) {
                return notification.optBoolean("enabled", true);
            }
        } catch (Exception ignored) {
        }

        return true;
    }

    /**
     * The payload is stored twice, under the caller's extra name and under EXTRA_DATA. The service
     * id extra is added only when one was found.
     */
    private void sendLocalJsonBroadcast(String action, String extraName, JSONObject data) {
        if (data == null) return;

        String serviceId = getServiceId(data);
        Intent intent = new Intent(action);
        intent.putExtra(extraName, data.toString());
        intent.putExtra(EXTRA_DATA, data.toString());
        if (!serviceId.isEmpty()) intent.putExtra(EXTRA_ID_SERVICE_APP, serviceId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * For the finish-time event the payload is also copied under a dedicated finish_time_approval
     * extra.
     */
    private void sendTripStatusBroadcast(String action, String eventName, String status, JSONObject data) {
        if (data == null) return;

        String serviceId = getServiceId(data);
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_EVENT_NAME, eventName);
        intent.putExtra(EXTRA_TRIP_STATUS, status);
        intent.putExtra(EXTRA_DATA, data.toString());
        if (EVENT_FINISH_TIME_APPROVAL.equals(eventName)) {
            intent.putExtra("finish_time_approval", data.toString());
        }
        if (!serviceId.isEmpty()) intent.putExtra(EXTRA_ID_SERVICE_APP, serviceId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The status falls back to the event name, not the listener's default. For example,
     * driver_to_origin without a status broadcasts "to_origin" on the typed action but
     * "driver_to_origin" here.
     */
    private void sendLegacyBroadcast(String eventName, JSONObject data) {
        if (data == null) return;

        String serviceId = getServiceId(data);
        String status = getStatus(data, eventName);

        Intent intent = new Intent(ACTION_LEGACY_CUSTOM_EVENT);
        intent.putExtra(EXTRA_EVENT_NAME, eventName);
        intent.putExtra(EXTRA_TRIP_STATUS, status);
        intent.putExtra(EXTRA_DATA, data.toString());
        intent.putExtra(EXTRA_MESSAGE, data.toString());
        if (!serviceId.isEmpty()) intent.putExtra(EXTRA_ID_SERVICE_APP, serviceId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * A null payload, such as one getJsonArg could not parse, makes the whole event a no-op.
     */
    private void handleStatusEvent(String eventName, String action, String status, String title, String body, JSONObject data) {
        if (data == null) return;

        // The payload's own status overrides the listener's default before both broadcasts are
        // sent.
        String trueStatus = getStatus(data, status);
        sendTripStatusBroadcast(action, eventName, trueStatus, data);
        sendLegacyBroadcast(eventName, data);

        if (shouldShowNotification(data)) {
            showNotification(getNotificationTitle(data, title), getNotificationBody(data, body));
        }
    }

    /**
     * Accepts both short statuses and event-style names for the same state, so "started" and
     * "trip_started" both map to ACTION_TRIP_STARTED.
     */
    private String getActionByStatus(String status) {
        if (status == null) return ACTION_TRIP_STATUS_UPDATE;

        switch (status) {
            case "accepted":
                return ACTION_DRIVER_ACCEPT;
            case "to_origin":
                return ACTION_DRIVER_TO_ORIGIN;
            case "arrived_origin":
                return ACTION_DRIVER_ARRIVED_ORIGIN;
            case "started":
            case EVENT_TRIP_STARTED:
                return ACTION_TRIP_STARTED;
            case "completed":
            case EVENT_TRIP_COMPLETED:
                return ACTION_TRIP_COMPLETED;
            case "cancelled":
            case EVENT_TRIP_CANCELLED:
                return ACTION_TRIP_CANCELLED;
            case "rejected":
            case "driver_rejected":
                return ACTION_DRIVER_REJECTED;
            default:
                return ACTION_TRIP_STATUS_UPDATE;
        }
    }

    /**
     * Fallback titles for trip_status_update only. The dedicated listeners pass their own texts,
     * which differ for some statuses such as started.
     */
    private String getTitleByStatus(String status) {
        if (status == null) return "به‌روزرسانی وضعیت سفر";

        switch (status) {
            case "accepted":
                return "تایید سرویس";
            case "to_origin":
                return "راننده در مسیر مبدا است";
            case "arrived_origin":
                return "به مبدا رسیدم";
            case "started":
            case EVENT_TRIP_STARTED:
                return "مسافر سوار شد";
            case "completed":
            case EVENT_TRIP_COMPLETED:
                return "پایان سفر";
            case "cancelled":
            case EVENT_TRIP_CANCELLED:
                return "سفر لغو شد";
            case "rejected":
            case "driver_rejected":
                return "راننده درخواست را نپذیرفت";
            default:
                return "به‌روزرسانی وضعیت سفر";
        }
    }

    /**
     * Fallback bodies for trip_status_update, using the same status keys and default as
     * getTitleByStatus.
     */
    private String getBodyByStatus(String status) {
        if (status == null) return "وضعیت سفر شما به‌روزرسانی شد";

        switch (status) {
            case "accepted":
                return "راننده در مسیر مبدا است";
            case "to_origin":
                return "راننده در حال حرکت به سمت مبدا شماست";
            case "arrived_origin":
                return "راننده به مبدا رسیده است";
            case "started":
            case EVENT_TRIP_STARTED:
                return "مسافر سوار شد";
            case "completed":
            case EVENT_TRIP_COMPLETED:
                return "سفر به پایان رسید";
            case "cancelled":
            case EVENT_TRIP_CANCELLED:
                return "سفر شما لغو شد";
            case "rejected":
            case "driver_rejected":
                return "در حال جستجوی راننده دیگر هستیم";
            default:
                return "وضعیت سفر شما به‌روزرسانی شد";
        }
    }

    /**
     * Builds the low-priority, ongoing notification that keeps the service in the foreground.
     * Tapping it brings MainActivity forward.
     */
    private void ensureForegroundStarted() {
        if (foregroundStarted) return;

        createForegroundNotificationChannel();
        Intent intent = new Intent(this, MainActivity.class);
        // Reuses an existing MainActivity at the top of its task instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 keeps this PendingIntent separate from the code-1 intent used by message
        // notifications. FLAG_IMMUTABLE is required on Android 12 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID_FOREGROUND)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle("تاکسی کوییک")
                .setContentText("ارتباط زنده سرویس فعال است")
                .setStyle(new NotificationCompat.BigTextStyle().bigText("در حال دریافت وضعیت سرویس و موقعیت راننده"))
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        startForeground(FOREGROUND_NOTIFICATION_ID, builder.build());
        foregroundStarted = true;
    }

    private void createForegroundNotificationChannel() {
        // Notification channels exist only on Android 8.0 and later. Creating a channel that
        // already exists does not reset the user's settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID_FOREGROUND,
                "TaxiQuick Active Service",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("نمایش وضعیت سرویس فعال تاکسی کوییک");
        channel.setShowBadge(false);
        manager.createNotificationChannel(channel);
    }

    private void showNotification(String message) {
        showNotification("تاکسی کوییک", message);
    }

    private void showNotification(String title, String message) {
        // A null or blank message shows nothing and plays no sound. A blank title falls back to
        // the app name.
        if (message == null || message.trim().isEmpty()) return;

        if (title == null || title.trim().isEmpty()) {
            title = "تاکسی کوییک";
        }

        // On Android 13 and later, posting needs the runtime POST_NOTIFICATIONS grant. Without it
        // the method returns quietly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permission = checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) return;

        // Created on every call. Repeating it is harmless because an existing channel is left as
        // it is.
        createMessageNotificationChannel(notificationManager);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                1,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID_MESSAGE)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(false)
                .setAutoCancel(true);

        // Takes the ID from the clock so each message gets its own slot instead of replacing the
        // previous notification.
        int notificationId = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        notificationManager.notify(notificationId, builder.build());
        // Plays the app's own sound after posting, on top of whatever the channel does.
        playNotificationSound();
    }

    /**
     * High-importance channel, so messages appear as heads-up alerts with vibration and lights.
     * Its name and description come from string resources.
     */
    private void createMessageNotificationChannel(NotificationManager manager) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID_MESSAGE,
                getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_HIGH
        );
        channel.setDescription(getString(R.string.channel_description));
        channel.enableVibration(true);
        channel.enableLights(true);
        manager.createNotificationChannel(channel);
    }

    private void playNotificationSound() {
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(this, R.raw.noti_sound);
            if (mediaPlayer != null) {
                // Releases the player once playback ends, so each call's player frees itself
                // without a stored reference.
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
