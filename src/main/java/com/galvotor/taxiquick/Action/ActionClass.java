package com.galvotor.taxiquick.Action;

import android.content.Context;
import android.icu.util.Calendar;
import android.icu.util.ULocale;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galvotor.taxiquick.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Small helpers shared by the screens: the app's toast, device checks, digit conversion, price
 * formatting and today's Persian date.
 */
public class ActionClass {

    private static final String PERSIAN_DIGITS = "۰۱۲۳۴۵۶۷۸۹";
    private static final String ARABIC_DIGITS = "٠١٢٣٤٥٦٧٨٩";

    /**
     * Shows text in the custom_toast layout. Must be called on the main thread.
     */
    public static void CustomToast(Context context, String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_toast, null);
        TextView tvTitle = view.findViewById(R.id.Tv_title_toast);
        tvTitle.setText(text);

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    /**
     * True when the GPS location provider is turned on.
     */
    public static boolean Check_GPS(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * True when the device has a connected network.
     */
    public static boolean internetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Latin digits to Persian digits; every other character is kept. Null gives "".
     */
    public static String SetNumberFa(String text) {
        if (text == null) return "";
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                builder.append(PERSIAN_DIGITS.charAt(c - '0'));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Persian and Arabic digits to Latin digits; every other character is kept. Null stays null.
     */
    public static String persianToEnglishNumbers(String text) {
        if (text == null) return null;
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int persian = PERSIAN_DIGITS.indexOf(c);
            int arabic = ARABIC_DIGITS.indexOf(c);
            if (persian >= 0) {
                builder.append((char) ('0' + persian));
            } else if (arabic >= 0) {
                builder.append((char) ('0' + arabic));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * A whole number grouped by thousands in Latin digits: "12500", "12500.0", "12,500" and
     * "۱۲,۵۰۰ ریال" all give "12,500". Decimals are dropped. Text that is not a number throws
     * NumberFormatException.
     */
    public static String GetformatInteger(String number) {
        if (number == null) throw new NumberFormatException("null");
        String value = persianToEnglishNumbers(number)
                .replace("ریال", "")
                .replace(",", "")
                .replace("٬", "")
                .trim();
        long amount = new BigDecimal(value).setScale(0, RoundingMode.DOWN).longValue();
        return String.format(Locale.US, "%,d", amount);
    }

    /**
     * Today's Persian (Jalali) date as {year, month, day}, month counted from 1.
     */
    public static int[] DayDate() {
        Calendar calendar = Calendar.getInstance(new ULocale("fa_IR@calendar=persian"));
        // Set from this class's own clock: under Robolectric the framework's clock (which ICU reads
        // by itself) is a test clock that starts in 1970.
        calendar.setTimeInMillis(System.currentTimeMillis());
        return new int[]{
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH)
        };
    }
}
