/*
 * Parses the server's config JSON once, in the constructor, into settings, a feature list sorted
 * by sort order and the api entries, and keeps the raw string for equality, hashing and parceling.
 * filterFeatures narrows the visible list _features when there is no registration client; most
 * lookups read that list, but getHomeFeature and getRegistrationFeature search every feature. A
 * parcel carries only the JSON and the client flag, so the receiving side parses again and repeats
 * the filter. AppConfigRequest parses network responses with fromJson and, on failure, tries to
 * hand back the cached config with the error.
 */
package com.quavaren.wallaby.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.api.Twitter;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.Registration;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The app config from the Wallaby server: a status, the app's settings, its features and the outside
 * services (apis) it uses. Two configs are equal when they come from the same JSON.
 */
public class AppConfig implements Parcelable {
    private static final String TAG = "AppConfig";
    private static final Gson GSON = new Gson();

    /**
     * The "settings" object of the config. Colours are hex without '#'.
     */
    public static class Settings {
        public SplashAdSettings splashAd;
        public boolean celsius;
        public String storeUrl;
        public String mainText;
        public String header;
        public String logo;
        public String menuColor;
        public String menuText;
        public boolean menuLight;
        public boolean weather;
        public boolean sleepTimer;
        /**
         * Null when the config has no "instreamatic" object; isInstreamaticEnabled tests exactly
         * this.
         */
        public InstreamaticSettings instreamatic;
    }

    /**
     * One entry of the "features" array as Gson reads it.
     */
    private static class FeatureEntry {
        /**
         * Gson matches JSON keys to these field names; a missing key leaves the field 0 or null.
         */
        int id;
        String name;
        /**
         * Gson leaves this null when the JSON names no known FeatureType, and Feature.create then
         * drops the entry.
         */
        Feature.FeatureType type;
        Feature.DisplayType displayType;
        String description;
        List<String> imageUrl;
        String prefix;
        int sortOrder;
        Feature.DetailDisplayType detailDisplayType;
        /**
         * 0 when absent, which getParent treats as the top level.
         */
        int labelId;
        JsonObject extras;
    }

    /**
     * The only content equals, hashCode and writeToParcel use.
     */
    private final String _json;
    private final int _status;
    private final Settings _settings;
    /**
     * Sorted once in the constructor and never filtered.
     */
    private final ArrayList<Feature> _allFeatures = new ArrayList<>();
    private final ArrayList<Api> _apis = new ArrayList<>();
    /**
     * The features left after filterFeatures; all features until it is called.
     */
    private ArrayList<Feature> _features;
    /**
     * Stays true until filterFeatures is given a null client; writeToParcel stores it so the
     * filter can be replayed.
     */
    private boolean _hasRegistrationClient = true;

    private AppConfig(String json) {
        _json = json;
        // Throws a RuntimeException when the text is not a JSON object, which AppConfigRequest
        // turns into a ParseError.
        final JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        // A config without "status" fails here, since get returns null.
        _status = root.get("status").getAsInt();
        final Settings settings = GSON.fromJson(root.get("settings"), Settings.class);
        // Gson gives null for a missing "settings", so getSettings is never null.
        _settings = settings != null ? settings : new Settings();
        if (root.has("features")) {
            for (JsonElement element : root.getAsJsonArray("features")) {
                final FeatureEntry entry = GSON.fromJson(element, FeatureEntry.class);
                final Feature feature = Feature.create(entry.id, entry.name, entry.type, entry.displayType,
                        entry.description, entry.imageUrl, entry.prefix, entry.sortOrder, entry.detailDisplayType,
                        entry.labelId, entry.extras);
                // Create returns null for an unknown type, so such entries are skipped.
                if (feature != null) {
                    _allFeatures.add(feature);
                }
            }
        }
        // The sort is stable: with sort orders 2, 1, 1 in the JSON, the two 1s keep their JSON
        // order ahead of the 2.
        Collections.sort(_allFeatures, (a, b) -> Integer.compare(a.getSortOrder(), b.getSortOrder()));
        if (root.has("apis")) {
            // Any entry whose "type" is no ApiType makes ApiType.valueOf throw, so the whole
            // config fails to parse.
            _apis.addAll(Api.fromJsonString(root.get("apis").toString()));
        }
        // Until filterFeatures runs, _features is the same list object as _allFeatures.
        _features = _allFeatures;
    }

    /**
     * Parses the config JSON; throws a RuntimeException when it is not a config.
     */
    public static AppConfig fromJson(String json) {
        return new AppConfig(json);
    }

    /**
     * 0 disabled, 2 update available, 3 update required; anything else is a working app.
     */
    public int getStatus() {
        return _status;
    }

    public Settings getSettings() {
        return _settings;
    }

    public boolean isInstreamaticEnabled() {
        return _settings.instreamatic != null;
    }

    /**
     * Leaves out the features that need registration when there is no registration client.
     */
    public void filterFeatures(RegistrationClient client) {
        _hasRegistrationClient = client != null;
        // Rebuilt from _allFeatures on each call, so a later call with a client brings back every
        // feature.
        _features = new ArrayList<>(_allFeatures.size());
        for (Feature feature : _allFeatures) {
            // With a client everything stays; without one, features whose extras have
            // "registration_required": true are dropped.
            if (_hasRegistrationClient || !feature.getSettingBoolean("registration_required")) {
                _features.add(feature);
            }
        }
    }

    /**
     * The drawer menu: the menu items and the home screen, by sort order.
     */
    public ArrayList<Feature> getMenuItems() {
        final ArrayList<Feature> items = new ArrayList<>();
        // Reads the filtered list, which keeps the sort order of _allFeatures.
        for (Feature feature : _features) {
            if (feature.getDisplayType() == Feature.DisplayType.MENU_ITEM || feature.getDisplayType() == Feature.DisplayType.HOME_SCREEN) {
                items.add(feature);
            }
        }
        return items;
    }

    public Feature getHomeFeature() {
        // Searches all features, so the first HOME_SCREEN by sort order is found even if the
        // filter removed it.
        for (Feature feature : _allFeatures) {
            if (feature.getDisplayType() == Feature.DisplayType.HOME_SCREEN) {
                return feature;
            }
        }
        return null;
    }

    /**
     * The feature whose prefix is the link, or null.
     */
    public Feature getFeatureForLink(String link) {
        for (Feature feature : _features) {
            // Exact match only; a null link matches nothing.
            if (feature.getPrefix() != null && feature.getPrefix().equals(link)) {
                return feature;
            }
        }
        return null;
    }

    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType featureType) {
        final ArrayList<Feature> features = new ArrayList<>();
        for (Feature feature : _features) {
            if (feature.getFeatureType() == featureType) {
                features.add(feature);
            }
        }
        return features;
    }

    public ArrayList<Feature> getFeaturesWithParent(int parent) {
        final ArrayList<Feature> features = new ArrayList<>();
        for (Feature feature : _features) {
            // Passing 0 returns the top-level features.
            if (feature.getParent() == parent) {
                features.add(feature);
            }
        }
        return features;
    }

    public Registration getRegistrationFeature() {
        // Ignores the filter, so this returns the registration feature even when there is no
        // client.
        for (Feature feature : _allFeatures) {
            if (feature instanceof Registration) {
                return (Registration) feature;
            }
        }
        return null;
    }

    public List<Api> getApis() {
        return _apis;
    }

    public Api getApiOfType(Api.ApiType apiType) {
        // The first entry of the type wins; later entries of the same type are never returned.
        for (Api api : _apis) {
            if (api.getType() == apiType) {
                return api;
            }
        }
        return null;
    }

    public Facebook getFacebookApi() {
        // The cast holds because Api.fromJson builds each FACEBOOK entry as a Facebook; null when
        // there is none.
        return (Facebook) getApiOfType(Api.ApiType.FACEBOOK);
    }

    public RegistrationApi getRegistrationApi() {
        return (RegistrationApi) getApiOfType(Api.ApiType.REGISTRATION);
    }

    public Twitter getTwitterApi() {
        return (Twitter) getApiOfType(Api.ApiType.TWITTER);
    }

    @Override
    public boolean equals(Object o) {
        // Only the JSON is compared, so configs with the same JSON are equal whatever their filter
        // state.
        return this == o || o instanceof AppConfig && _json.equals(((AppConfig) o)._json);
    }

    @Override
    public int hashCode() {
        return _json.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads the JSON and then the flag, in this order.
        dest.writeString(_json);
        dest.writeInt(_hasRegistrationClient ? 1 : 0);
    }

    /**
     * Parses the JSON again; without a registration client the filter is applied again.
     */
    public static final Creator<AppConfig> CREATOR = new Creator<AppConfig>() {
        @Override
        public AppConfig createFromParcel(Parcel in) {
            // Starts unfiltered; a flag of 1 means a client existed, where filtering keeps every
            // feature anyway.
            final AppConfig config = new AppConfig(in.readString());
            if (in.readInt() == 0) {
                config.filterFeatures(null);
            }
            return config;
        }

        @Override
        public AppConfig[] newArray(int size) {
            return new AppConfig[size];
        }
    };

    /**
     * Gets the app config. When the request fails and an earlier response is cached, the error is
     * delivered as VolleyErrorWithCachedResponse carrying the cached config.
     */
    public static class AppConfigRequest extends AuthRequest<AppConfig> {
        private final Response.Listener<AppConfig> _listener;

        public AppConfigRequest(String url, AuthRequest.AuthInfo authInfo, Response.Listener<AppConfig> listener, Response.ErrorListener errorListener) {
            super(Method.GET, url, authInfo, errorListener);
            _listener = listener;
        }

        @Override
        protected Response<AppConfig> parseNetworkResponse(NetworkResponse response) {
            try {
                // Uses the charset from the response headers, or UTF-8 when they name none.
                final String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                // The cache headers let Volley store this response, whose body deliverError can
                // later parse.
                return Response.success(fromJson(json), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException | RuntimeException e) {
                // A config that fails to parse reaches the error listener as a ParseError.
                return Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(AppConfig response) {
            _listener.onResponse(response);
        }

        @Override
        public void deliverError(VolleyError error) {
            // The cache entry attached to this request, or null when there is none.
            final Cache.Entry cached = getCacheEntry();
            AppConfig cachedConfig = null;
            if (cached != null) {
                try {
                    // The cached body is decoded as UTF-8 whatever charset its headers named.
                    cachedConfig = fromJson(new String(cached.data, "UTF-8"));
                } catch (UnsupportedEncodingException | RuntimeException e) {
                    // An unreadable cache leaves the original error unwrapped.
                    Log.e(TAG, "Cached app config unreadable", e);
                }
            }
            if (cachedConfig != null) {
                // The error listener gets both the failure and the last good config.
                error = new VolleyErrorWithCachedResponse(cachedConfig, error);
            }
            super.deliverError(error);
        }
    }
}
