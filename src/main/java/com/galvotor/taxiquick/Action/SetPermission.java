package com.galvotor.taxiquick.Action;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class SetPermission {

    // MainActivity's REQUEST_LOCATION_PERMISSION, so the answer reaches its
    // onRequestPermissionsResult.
    private static final int REQUEST_CODE = 101;

    /**
     * Asks for permission when it is not granted yet. Fine location is asked together with coarse
     * location, as Android 12 and later require.
     */
    public static void CheckPermission(Activity activity, String permission) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        String[] permissions = Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                ? new String[]{permission, Manifest.permission.ACCESS_COARSE_LOCATION}
                : new String[]{permission};
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }
}
