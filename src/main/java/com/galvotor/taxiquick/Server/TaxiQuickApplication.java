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
            startForegroundService(intent);
        } else {
            startService(intent);
        }
    }
}
