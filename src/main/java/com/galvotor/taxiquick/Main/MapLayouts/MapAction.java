/*
 * Provides map helpers tied to one Context: building scaled marker icons and reading the device's
 * last known position. getUserLocation first checks the location setting and then the permission.
 * In either failing case it shows a dialog or fires a permission request and returns null, so the
 * caller must try again after the user acts. Only cached fixes are read; no location updates are
 * requested.
 */
package com.galvotor.taxiquick.Main.MapLayouts;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import com.galvotor.taxiquick.Action.ActionClass;
import com.galvotor.taxiquick.Action.ShowAlert;
import com.galvotor.taxiquick.R;

import org.maplibre.android.annotations.Icon;
import org.maplibre.android.annotations.IconFactory;
import org.maplibre.android.geometry.LatLng;

public class MapAction {

    /**
     * Used for resources, system services, permission checks and starting the settings screen. A
     * permission request is only made when this is an Activity.
     */
    private Context context;
    public MapAction(Context context){
        this.context=context;
    }

    /**
     * Picks the drawable from origin and the pixel size from type, then decodes and rescales it.
     * The literal-first equals calls keep null arguments from throwing. For example,
     * createIcon(null, null) gives the destination marker at 60x60, and createIcon("set",
     * "origin") gives map_marker at 90x90.
     */
    public Icon createIcon(String type,String origin) {
        int drawableRes;
        if ("origin".equals(origin)) {
            drawableRes = R.drawable.map_marker;
        } else {
            drawableRes = R.drawable.destination_marker;
        }
        int size;
        if ("set".equals(type)) {
            size = 90;
        } else {
            size = 60;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableRes);
        // Scales to a square without filtering, so a non-square drawable is stretched to size by
        // size.
        bitmap = Bitmap.createScaledBitmap(bitmap, size, size, false);
        return IconFactory.getInstance(context).fromBitmap(bitmap);
    }

    /* -----------------------------------------------------------------------------------------------------------
                                        Get User Location
       ----------------------------------------------------------------------------------------------------------- */
    public LatLng getUserLocation(LocationManager locationManager) {
        // The location setting is checked before the permission. A user with location turned off
        // sees the settings dialog and no permission prompt on that call.
        if (!ActionClass.Check_GPS(context)) {
            showEnableLocationDialog();
            return null;
        }

        if (!hasLocationPermission()) {
            requestLocationPermission();
            return null;
        }

        // A null argument falls back to the system location service. If that is also unavailable,
        // the method returns null.
        if (locationManager == null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        if (locationManager == null) {
            return null;
        }

        Location location = null;

        // Providers are tried in GPS, network, passive order, and the first non-null cached fix
        // wins. None of them triggers a new fix, so the result can be stale, or null on a device
        // that has not located itself yet.
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            }
        } catch (SecurityException ex) {
            // The permission can be revoked between the check above and these calls. The
            // SecurityException is then logged and the method returns null.
            ex.printStackTrace();
            return null;
        }

        if (location != null) {
            return new LatLng(location.getLatitude(), location.getLongitude());
        }

        return null;
    }

    /* -----------------------------------------------------------------------------------------------------------
                                        Check Location Permission
       ----------------------------------------------------------------------------------------------------------- */
    public boolean hasLocationPermission() {
        // Either permission is enough, so an app with only coarse access passes and the returned
        // position may be approximate.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /* -----------------------------------------------------------------------------------------------------------
                                        Request Location Permission
       ----------------------------------------------------------------------------------------------------------- */
    public void requestLocationPermission() {
        // Outside an Activity nothing is requested. Otherwise the answer arrives in that
        // Activity's permission callback with request code 101.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
        }
    }

    /* -----------------------------------------------------------------------------------------------------------
                                        ui error GPS
       ----------------------------------------------------------------------------------------------------------- */
    private void showEnableLocationDialog() {
        // The right button opens the system location settings screen and then closes the dialog;
        // the left button only closes it.
        new ShowAlert(context).AlertDialog("location",
                "برای بدست آوردن موقعیت مکانی شما نیاز به مکان یاب است لطفا آن را فعال نمایید",
                new ShowAlert.ClickOfLinear() {
            @Override
            public void linear_right(Dialog dialog) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);
                dialog.dismiss();
            }
            @Override
            public void linear_left(Dialog dialog) {
                dialog.dismiss();
            }
        });
    }

}
