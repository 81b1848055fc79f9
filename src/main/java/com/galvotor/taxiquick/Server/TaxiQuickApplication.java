package com.galvotor.taxiquick.Server;

import android.app.Application;
import android.content.Intent;
import android.os.Build;

import com.galvotor.taxiquick.Services.ResponseService;

public class TaxiQuickApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(this, ResponseService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                startForegroundService(intent);
            } catch (IllegalStateException e) {
                // Refused while the process starts in the background (Android 12 and later). The
                // main, waiting and tracking screens start the service when they open.
            }
        } else {
            startService(intent);
        }
    }
}
