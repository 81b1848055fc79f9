package com.galvotor.taxiquick.Action;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galvotor.taxiquick.Auth.PanelActivity;
import com.galvotor.taxiquick.Services.ResponseService;

/**
 * The signed-in user's data, kept in SharedPreferences under the keys token, name, mobile,
 * birthday and profile.
 */
public class InfoAction {

    private static final String PREF_NAME = "info_user";

    Context context;
    SharedPreferences preferences;

    public InfoAction(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value of key, or "" when none is stored.
     */
    public String GetInfo(String key) {
        return preferences.getString(key, "");
    }

    /**
     * Stores the data that activation returns. A null value leaves its key empty.
     */
    public void SetInfo(String token, String name, String mobile, String birth_date, String profile_image, int status) {
        preferences.edit()
                .putString("token", token)
                .putString("name", name)
                .putString("mobile", mobile)
                .putString("birthday", birth_date)
                .putString("profile", profile_image)
                .putInt("status", status)
                .apply();
    }

    public void SetValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Leaves the account: clears the stored data, stops the live link that was opened with the old
     * token and opens the auth screens as a new task.
     */
    public void ExitApp() {
        preferences.edit().clear().apply();
        context.stopService(new Intent(context, ResponseService.class));

        Intent intent = new Intent(context, PanelActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }
}
