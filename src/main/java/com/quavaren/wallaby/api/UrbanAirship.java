package com.quavaren.wallaby.api;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.List;

/**
 * Config entry: {"type": "URBAN_AIRSHIP", "appKey": "...", "tags": ["..."]}. The tags are kept
 * in the settings preferences and what would be handed to the service is logged.
 */
public class UrbanAirship extends Api {

    private static final String TAG = UrbanAirship.class.getSimpleName();
    private static final String PREF_TAGS = "urban_airship_tags";

    @SerializedName("appKey")
    private String _appKey;
    @SerializedName("tags")
    private List<String> _tags;

    public UrbanAirship() {
        super(ApiType.URBAN_AIRSHIP);
    }

    /**
     * Stores the config's tags as the device's tags (none when the config lists none).
     */
    public void applyTags(SharedPreferences sharedPreferences) {
        HashSet<String> tags = _tags == null ? new HashSet<String>() : new HashSet<>(_tags);
        sharedPreferences.edit().putStringSet(PREF_TAGS, tags).apply();
        Log.d(TAG, _appKey + " setTags " + tags);
    }
}
