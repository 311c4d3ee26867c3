/*
 * newInstance packs the text colour and the default unit into the arguments, and onAttach opens
 * the preferences that the static helpers read and write. The host drives loading: onOpened
 * decides whether to show, hide or refresh, and onClosed drops a pending request. requestWeather
 * takes the newest last-known location and queues a Volley GET tagged with this fragment.
 * onResponse fills the three text views and records the time and unit that onOpened later compares
 * against. Errors only log.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.quavaren.volley.VolleyProvider;

import org.json.JSONObject;

/**
 * The weather view in the drawer: current conditions for the device's last known location from
 * the weather server, in the user's unit and the menu text colour. It loads when the drawer opens
 * and the shown weather is stale, and stays hidden while the weather setting is off. The static
 * helpers keep the weather preferences of the settings screen.
 */
public class WeatherFragment extends Fragment implements Response.Listener<JSONObject>, Response.ErrorListener {
    private static final String TAG = "WeatherFragment";
    private static final String ARG_TEXT_COLOR = "text_color";
    private static final String ARG_DEFAULT_CELCIUS = "default_celcius";
    private static final String KEY_WEATHER_ENABLED = "weather_enabled";
    private static final String KEY_WEATHER_UNIT_CELCIUS = "weather_unit_celcius";
    /**
     * 30 minutes.
     */
    private static final long STALE_MS = 1800000L;

    private SharedPreferences _sharedPreferences;
    private TextView _temperatureView;
    private TextView _conditionsView;
    private TextView _locationView;
    /**
     * Wall-clock time of the last successful response, in milliseconds. It stays 0 until one
     * arrives, which keeps the view hidden in onOpened and makes the first open always count as
     * stale.
     */
    private long _lastUpdate;
    /**
     * The unit reported by the response's units field, not the unit that was requested.
     */
    private boolean _lastUpdateCelcius;

    public static WeatherFragment newInstance(int textColor, boolean defaultCelcius) {
        final Bundle arguments = new Bundle(2);
        arguments.putInt(ARG_TEXT_COLOR, textColor);
        arguments.putBoolean(ARG_DEFAULT_CELCIUS, defaultCelcius);
        final WeatherFragment fragment = new WeatherFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    public static boolean isWeatherEnabled(SharedPreferences preferences) {
        // Weather is on until it is turned off.
        return preferences.getBoolean(KEY_WEATHER_ENABLED, true);
    }

    public static void setWeatherEnabled(SharedPreferences preferences, boolean enabled) {
        preferences.edit().putBoolean(KEY_WEATHER_ENABLED, enabled).apply();
    }

    public static boolean isWeatherUnitCelcius(SharedPreferences preferences, boolean defaultCelcius) {
        // onOpened passes the ARG_DEFAULT_CELCIUS argument as the default.
        return preferences.getBoolean(KEY_WEATHER_UNIT_CELCIUS, defaultCelcius);
    }

    public static void setWeatherUnitCelcius(SharedPreferences preferences, boolean celcius) {
        preferences.edit().putBoolean(KEY_WEATHER_UNIT_CELCIUS, celcius).apply();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The weather keys are read from the "settings" file, so the settings screen must pass
        // that same file to the static setters for its changes to show here.
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.drawer_weather, container, false);
        final int textColor = requireArguments().getInt(ARG_TEXT_COLOR);
        _temperatureView = view.findViewById(R.id.weatherTemperature);
        _conditionsView = view.findViewById(R.id.weatherConditions);
        _locationView = view.findViewById(R.id.weatherLocation);
        _temperatureView.setTextColor(textColor);
        _conditionsView.setTextColor(textColor);
        _locationView.setTextColor(textColor);
        // Hidden until weather has loaded.
        view.setVisibility(View.GONE);
        return view;
    }

    /** Called when the drawer has opened: hides the view if weather is off, else refreshes stale weather. */
    public void onOpened() {
        final View view = getView();
        // Before onCreateView or after the view is destroyed there is nothing to update.
        if (view == null) {
            return;
        }
        if (!isWeatherEnabled(_sharedPreferences)) {
            view.setVisibility(View.GONE);
            return;
        }
        // Weather loaded earlier is shown at once, even when stale, while a refresh runs; with
        // nothing loaded yet the view stays hidden until onResponse.
        if (_lastUpdate > 0) {
            view.setVisibility(View.VISIBLE);
        }
        final boolean celcius = isWeatherUnitCelcius(_sharedPreferences, requireArguments().getBoolean(ARG_DEFAULT_CELCIUS));
        // A unit change makes the shown weather stale as well.
        if (_lastUpdate + STALE_MS < System.currentTimeMillis() || celcius != _lastUpdateCelcius) {
            requestWeather(celcius);
        }
    }

    /** Called when the drawer has closed: a pending weather request is dropped. */
    public void onClosed() {
        // getRequestQueue calls requireActivity, which throws when the fragment is detached, so
        // the cancel is skipped then.
        if (getActivity() != null) {
            getRequestQueue().cancelAll(this);
        }
    }

    private void requestWeather(boolean celcius) {
        final Location location = getLastKnownLocation();
        // Without a location no request is made, and the view keeps its old content or stays
        // hidden.
        if (location == null) {
            Log.d(TAG, "no known location");
            return;
        }
        // The format receives latitude, longitude and the unit word, all as strings.
        final String url = getString(R.string.drawer_weather_url_format, String.valueOf(location.getLatitude()),
                String.valueOf(location.getLongitude()), celcius ? "metric" : "imperial");
        final JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
        // With the fragment as tag, the cancelAll below drops an earlier in-flight request before
        // the new one is queued, and onClosed can drop it too.
        request.setTag(this);
        getRequestQueue().cancelAll(this);
        getRequestQueue().add(request);
    }

    /** The newest location any enabled provider knows, or null without one or without permission. */
    private Location getLastKnownLocation() {
        final Context context = requireContext();
        // Either coarse or fine permission is enough; null is returned only when both are missing.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        // Only enabled providers are asked, and the fix with the latest time wins; providers with
        // no fix are skipped.
        for (String provider : locationManager.getProviders(true)) {
            final Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    private RequestQueue getRequestQueue() {
        return ((VolleyProvider) requireActivity().getApplication()).getRequestQueue();
    }

    @Override
    public void onResponse(JSONObject response) {
        // A response that arrives after the view is gone is ignored, and _lastUpdate stays
        // unchanged.
        final View view = getView();
        if (view == null) {
            return;
        }
        final boolean celcius = "metric".equals(response.optString("units"));
        // A missing temperature shows as 0, and a missing conditions or location field shows as an
        // empty string.
        _temperatureView.setText(getString(R.string.drawer_weather_temperature_format,
                response.optInt("temperature"), getString(celcius ? R.string.drawer_weather_unit_celcius : R.string.drawer_weather_unit_fahrenheit)));
        _conditionsView.setText(response.optString("conditions"));
        _locationView.setText(response.optString("location"));
        // Only set on success, so after a failure the next open tries again.
        _lastUpdate = System.currentTimeMillis();
        _lastUpdateCelcius = celcius;
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // The view keeps whatever it showed before.
        Log.w(TAG, "weather request failed: " + error);
    }
}
