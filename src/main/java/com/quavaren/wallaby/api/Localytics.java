package com.quavaren.wallaby.api;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

/**
 * Config entry: {"type": "LOCALYTICS", "appKey": "...", "push": true}. With "push" the app's push
 * messages come through Localytics; the user's push choice is kept in the settings preferences
 * and what would be handed to the service is logged.
 */
public class Localytics extends Api {

    private static final String TAG = Localytics.class.getSimpleName();
    private static final String PREF_PUSH_ENABLED = "localytics_push_enabled";

    @SerializedName("appKey")
    private String _appKey;
    @SerializedName("push")
    private boolean _push;

    public Localytics() {
        super(ApiType.LOCALYTICS);
    }

    public String getAppKey() {
        return _appKey;
    }

    public boolean hasPush() {
        return _push;
    }

    public static boolean isLocalyticsPushEnabled(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(PREF_PUSH_ENABLED, true);
    }

    public static void setLocalyticsPushEnabled(SharedPreferences sharedPreferences, boolean enabled) {
        sharedPreferences.edit().putBoolean(PREF_PUSH_ENABLED, enabled).apply();
        Log.d(TAG, "setNotificationsDisabled " + !enabled);
    }
}
