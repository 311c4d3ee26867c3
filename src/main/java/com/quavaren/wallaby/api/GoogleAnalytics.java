package com.quavaren.wallaby.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

/**
 * Config entry: {"type": "GOOGLE_ANALYTICS", "trackingId": "UA-..."}. The user's choice is kept
 * in the settings preferences; the service itself is not part of this build, so what would be
 * handed to it is logged.
 */
public class GoogleAnalytics extends Api {

    private static final String TAG = GoogleAnalytics.class.getSimpleName();
    private static final String PREF_ENABLED = "google_analytics_enabled";

    @SerializedName("trackingId")
    private String _trackingId;

    public GoogleAnalytics() {
        super(ApiType.GOOGLE_ANALYTICS);
    }

    public String getTrackingId() {
        return _trackingId;
    }

    /**
     * Tracking is on until the user opts out.
     */
    public static boolean isGoogleAnalyticsEnabled(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(PREF_ENABLED, true);
    }

    public static void setGoogleAnalyticsEnabled(Context context, SharedPreferences sharedPreferences, boolean enabled) {
        sharedPreferences.edit().putBoolean(PREF_ENABLED, enabled).apply();
        Log.d(TAG, context.getPackageName() + " setAppOptOut " + !enabled);
    }
}
