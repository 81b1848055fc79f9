package com.galvotor.taxiquick.Action;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.galvotor.taxiquick.Main.MainActivity;
import com.galvotor.taxiquick.R;

import org.json.JSONObject;

/**
 * Posts a notification for a socket event on the app's own driver-service channel. Only posts
 * through NotificationManager, so it may be called from the socket's thread.
 */
public class NotificationCreate {

    private static final String CHANNEL_ID = "taxiquick_driver_service";
    private static final String EVENT_SET_DRIVER_SERVICE = "set_driver_service";

    Context context;

    public NotificationCreate(Context context) {
        this.context = context;
    }

    /**
     * Title and text come from data ("notification" {title, body}, or title, body, message) and
     * otherwise from the event. One notification per event name: a newer one replaces it.
     */
    public void Create(String event, JSONObject data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        Uri sound = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getPackageName() + "/" + R.raw.noti_sound);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "تعیین راننده سرویس",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("اعلان تعیین راننده برای سرویس شما");
            channel.setSound(sound, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            channel.enableVibration(true);
            manager.createNotificationChannel(channel);
        }

        boolean driverSet = EVENT_SET_DRIVER_SERVICE.equals(event);
        String title = getText(data, "title", driverSet ? "راننده سرویس شما تعیین شد" : "تاکسی کوییک");
        String body = getText(data, "body", "");
        if (body.isEmpty()) body = getText(data, "message",
                driverSet ? "برای دیدن جزئیات سرویس وارد برنامه شوید" : "وضعیت سرویس شما به\u200cروزرسانی شد");

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                2,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(sound)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        manager.notify(event == null ? 0 : event.hashCode(), builder.build());
    }

    // The key's text inside data's "notification" object, then in data itself, else fallback.
    private String getText(JSONObject data, String key, String fallback) {
        if (data == null) return fallback;
        JSONObject notification = data.optJSONObject("notification");
        if (notification != null) {
            String value = notification.optString(key, "").trim();
            if (!value.isEmpty()) return value;
        }
        String value = data.optString(key, "").trim();
        return value.isEmpty() ? fallback : value;
    }
}
