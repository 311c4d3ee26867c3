package com.quavaren.wallaby.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quavaren.wallaby.EventTrackerInterface;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.api.Localytics;
import com.quavaren.wallaby.api.Quantcast;
import com.quavaren.wallaby.data.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hands sessions and events to the analytics services the config names (Google Analytics,
 * Localytics, Quantcast). Those services are not part of this build: what each would get is
 * logged, and Google Analytics only while the user has not opted out.
 */
public class AnalyticsUtil {

    private static final String TAG = AnalyticsUtil.class.getSimpleName();

    private final String _packageName;
    private List<Api> _apis = new ArrayList<>();
    private SharedPreferences _sharedPreferences;

    public AnalyticsUtil(Context context) {
        _packageName = context.getPackageName();
    }

    /**
     * Takes the services of a newly loaded config.
     */
    public void setAppConfig(AppConfig config, boolean isStreaming) {
        _apis = new ArrayList<Api>(config.getApis());
        Log.d(TAG, "config apis " + Api.toJsonString(_apis) + (isStreaming ? " while streaming" : ""));
    }

    /**
     * Starts the services. Before a config is loaded (hasConfig false) they come from the apis
     * the last config saved under "apis".
     */
    public void initialize(SharedPreferences sharedPreferences, boolean hasConfig) {
        _sharedPreferences = sharedPreferences;
        if (!hasConfig) {
            _apis = Api.fromJsonString(sharedPreferences.getString("apis", null));
        }
        for (Api api : _apis) {
            if (api instanceof GoogleAnalytics) {
                Log.d(TAG, "GoogleAnalytics tracker " + ((GoogleAnalytics) api).getTrackingId()
                        + " optOut " + !GoogleAnalytics.isGoogleAnalyticsEnabled(sharedPreferences));
            } else if (api instanceof Localytics) {
                Log.d(TAG, "Localytics integrate " + ((Localytics) api).getAppKey()
                        + " push " + isLocalyticsPushEnabled(sharedPreferences));
            } else if (api instanceof Quantcast) {
                Log.d(TAG, "Quantcast start " + ((Quantcast) api).getApiKey() + " " + _packageName);
            }
        }
    }

    public void onResume(SharedPreferences sharedPreferences) {
        _sharedPreferences = sharedPreferences;
        log("open session");
    }

    /**
     * A stream playing on keeps the session open.
     */
    public void onStop(boolean isStreaming) {
        if (!isStreaming) {
            log("close session");
        }
    }

    public void logEvent(EventTrackerInterface.EventType type, boolean isStreaming, String... params) {
        log("event " + type + " " + Arrays.toString(params) + (isStreaming ? " streaming" : ""));
    }

    public boolean hasLocalyticsPush() {
        for (Api api : _apis) {
            if (api instanceof Localytics && ((Localytics) api).hasPush()) {
                return true;
            }
        }
        return false;
    }

    public boolean isLocalyticsPushEnabled(SharedPreferences sharedPreferences) {
        return hasLocalyticsPush() && Localytics.isLocalyticsPushEnabled(sharedPreferences);
    }

    private void log(String message) {
        for (Api api : _apis) {
            if (api instanceof GoogleAnalytics && _sharedPreferences != null && !GoogleAnalytics.isGoogleAnalyticsEnabled(_sharedPreferences)) {
                continue;
            }
            if (api instanceof GoogleAnalytics || api instanceof Localytics || api instanceof Quantcast) {
                Log.d(TAG, api.getType() + " " + message);
            }
        }
    }
}
