/*
 * Defines the app-settings feature and the in-process broadcast format used to announce setting
 * changes. A change is sent as a SETTING_CHANGE intent whose MIME type names the setting and whose
 * opaque wbsetting URI carries the new value; the register methods build IntentFilters for that
 * action, type and scheme, and the reader methods take such intents apart again. SettingType lists
 * each setting with its name and description string resources and an on/off flag. An AppSettings
 * instance picks its settings from its configuration flags, and getSettingsList adds those that
 * depend on push and analytics services on its first call.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.quavaren.wallaby.AppSettingsFragment;
import com.quavaren.wallaby.R;
import com.quavaren.wallaby.api.Api;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("ParcelCreator")
public class AppSettings extends Feature {

    private static final String TAG = AppSettings.class.getSimpleName();
    private static final String ACTION_SETTING_CHANGE = "com.quavaren.wallaby.SETTING_CHANGE";
    private static final String SCHEMA_WBSETTING = "wbsetting";
    /**
     * This prefix is 23 characters long. getSettingTypeFromBroadcast strips it with
     * substring(MIME_PREFIX.length()), so the offset follows the prefix.
     */
    private static final String MIME_PREFIX = "vnd.quavaren.wbsetting/";

    /**
     * Switch values travel as the strings "on" and "off"; the boolean readers below treat only
     * "on" as true.
     */
    public static void broadcastSettingChange(Context context, SettingType type, boolean onOrOff) {
        broadcastSettingChange(context, type, onOrOff ? "on" : "off");
    }

    public static void broadcastSettingChange(Context context, SettingType type, String value) {
        Intent changedIntent = new Intent(ACTION_SETTING_CHANGE);
        // The value goes into an opaque URI and the setting into the MIME subtype. For example,
        // WEATHER_UNIT set to "c" gives data "wbsetting:c" and type
        // "vnd.quavaren.wbsetting/weather_unit". Receivers match on both.
        changedIntent.setDataAndType(Uri.parse(SCHEMA_WBSETTING + ":" + value), MIME_PREFIX + type.name().toLowerCase(Locale.US));
        Log.d(TAG, "broadcastSettingChange: " + changedIntent.getAction() + " " + changedIntent.getType() + " " + changedIntent.getDataString());
        // LocalBroadcastManager delivers only within this process, to receivers registered through
        // it, such as those added by the register methods below.
        LocalBroadcastManager.getInstance(context).sendBroadcast(changedIntent);
    }

    /**
     * Returns the value only when both the action and the MIME type match the requested setting,
     * so asking for WEATHER on a WEATHER_UNIT intent gives null. getSchemeSpecificPart yields the
     * text after "wbsetting:", so "wbsetting:c" gives "c".
     */
    public static @Nullable String getBroadcastValueForSetting(SettingType type, Intent intent) {
        if (ACTION_SETTING_CHANGE.equals(intent.getAction())) {
            String typeString = MIME_PREFIX + type.name().toLowerCase(Locale.US);
            if (typeString.equals(intent.getType())) {
                Uri data = intent.getData();
                if (data != null) {
                    return data.getSchemeSpecificPart();
                }
            }
        }
        return null;
    }

    /**
     * Null means the intent is not a change of this setting; otherwise "on" gives true and
     * anything else, such as "off" or a non-switch value like "c", gives false.
     */
    public static @Nullable Boolean getBooleanBroadcastValueForSetting(SettingType type, Intent intent) {
        String value = getBroadcastValueForSetting(type, intent);
        if (value != null) {
            return "on".equals(value);
        }
        return null;
    }

    /**
     * Lets a receiver registered for several settings tell which one an intent reports;
     * toUpperCase reverses the lowercasing done in broadcastSettingChange.
     */
    public static @Nullable SettingType getSettingTypeFromBroadcast(Intent intent) {
        if (ACTION_SETTING_CHANGE.equals(intent.getAction())) {
            String type = intent.getType();
            if (type != null) {
                try {
                    // Turns "vnd.quavaren.wbsetting/weather_unit" back into WEATHER_UNIT. A subtype
                    // that names no constant is logged and yields null.
                    return SettingType.valueOf(type.substring(MIME_PREFIX.length()).toUpperCase(Locale.US));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Got bad MIME type: " + type, e);
                }
            }
        }
        return null;
    }


    /**
     * Unlike getBroadcastValueForSetting, this checks only the action and not the MIME type, so it
     * returns the value of whichever setting the intent carries.
     */
    public static @Nullable String getStringValueFromBroadcast(Intent intent) {
        if (ACTION_SETTING_CHANGE.equals(intent.getAction())) {
            Uri data = intent.getData();
            if (data != null) {
                return data.getSchemeSpecificPart();
            }
        }
        return null;
    }

    /**
     * Same three-way result as getBooleanBroadcastValueForSetting: null without a value, true only
     * for "on".
     */
    public static @Nullable Boolean getBooleanValueFromBroadcast(Intent intent) {
        String value = getStringValueFromBroadcast(intent);
        if (value != null) {
            return "on".equals(value);
        }
        return null;
    }

    public static void registerSettingChangeReceiverForSetting(Context context, SettingType type, BroadcastReceiver receiver) {
        try {
            IntentFilter filter = new IntentFilter(ACTION_SETTING_CHANGE, MIME_PREFIX + (type==null? "*" : type.name().toLowerCase(Locale.US)));
            filter.addDataScheme(SCHEMA_WBSETTING);
            Log.d(TAG, "registerSettingChangeReceiver: " + filter.getAction(0) + " " + filter.getDataType(0)  + " " + filter.getDataScheme(0));
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            // The exception is only logged, so in that case the receiver is never registered.
            Log.e(TAG, "Bad MIME Type: " + MIME_PREFIX + (type==null? "*" : type.name().toLowerCase(Locale.US)), e);
        }
    }

    public static void registerSettingChangeReceiverForSettings(Context context, BroadcastReceiver receiver, SettingType... settings) {
        try {
            IntentFilter filter = new IntentFilter(ACTION_SETTING_CHANGE);
            Log.d(TAG, "registerSettingChangeReceiver action: " + ACTION_SETTING_CHANGE);


            // Passing a null array registers for every setting through the wildcard subtype;
            // otherwise one data type is added per listed setting, and an intent matching any of
            // them is delivered.
            if (settings == null) {
                filter.addDataType(MIME_PREFIX + "*");
                Log.d(TAG, "registerSettingChangeReceiver dataType: " + MIME_PREFIX + "*");
            } else {
                for (SettingType setting: settings) {
                    filter.addDataType(MIME_PREFIX + setting.name().toLowerCase(Locale.US));
                    Log.d(TAG, "registerSettingChangeReceiver dataType: " + MIME_PREFIX + setting.name().toLowerCase(Locale.US));
                }
            }

            filter.addDataScheme(SCHEMA_WBSETTING);
            Log.d(TAG, "registerSettingChangeReceiver dataScheme: " + SCHEMA_WBSETTING);

            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            Log.e(TAG, "Bad MIME Type while registering change receiver: " + e.getMessage(), e);
        }
    }

    /**
     * Constant names are part of the broadcast format: lowercased they form the MIME subtype, and
     * getSettingTypeFromBroadcast maps back with valueOf, so renaming a constant changes what
     * receivers match and parse.
     */
    public enum SettingType {
        PUSH_NOTIFICATIONS(R.string.feature_app_settings_name_push_notifications, R.string.feature_app_settings_description_push_notifications, true),
        PUSH_SUBSCRIPTIONS(R.string.feature_app_settings_name_push_subscriptions, R.string.feature_app_settings_description_push_subscriptions, false),
        WEATHER(R.string.feature_app_settings_name_weather, R.string.feature_app_settings_description_weather, true),
        WEATHER_UNIT(R.string.feature_app_settings_name_weather_unit, R.string.feature_app_settings_description_weather_unit, false),
        AUTOSTART(R.string.feature_app_settings_name_autostart, R.string.feature_app_settings_description_autostart, true),
        REMEMBER_LAST_STREAM(R.string.feature_app_settings_name_remember_last_stream, R.string.feature_app_settings_description_remember_last_stream, true),
        AUTOPLAY_AUDIO(R.string.feature_app_settings_name_autoplay_audio, R.string.feature_app_settings_description_autoplay_audio, true),
        AUTOPLAY_VIDEO(R.string.feature_app_settings_name_autoplay_video, R.string.feature_app_settings_description_autoplay_video, true),
        PLAYBACK_QUALITY(R.string.feature_app_settings_name_playback_quality, R.string.feature_app_settings_description_playback_quality, false),
        QUANTCAST_PRIVACY(R.string.feature_app_settings_name_quantcast_privacy, R.string.feature_app_settings_description_quantcast_privacy, false),
        GOOGLE_PRIVACY(R.string.feature_app_settings_name_google_privacy, R.string.feature_app_settings_description_google_privacy, true),
        NIELSEN_OPT_OUT(R.string.feature_app_settings_name_nielsen, R.string.feature_app_settings_description_nielsen, false),
        ;

        private final int _nameId;
        private final int _descriptionId;
        private final boolean _isOnOff;

        SettingType(int nameId, int descriptionId, boolean isOnOff) {
            _nameId = nameId;
            _descriptionId = descriptionId;
            _isOnOff = isOnOff;
        }

        public int getNameId() {
            return _nameId;
        }

        public int getDescriptionId() {
            return _descriptionId;
        }

        public boolean isOnOff() {
            return _isOnOff;
        }
    }

    /**
     * Read once in the constructor; credits and version are exposed through their getters and
     * never become entries in the settings list.
     */
    private boolean _hasCredits;
    private boolean _hasVersion;

    private boolean _hasWeather;
    private boolean _hasWeatherUnit;

    private boolean _hasAutostart;
    private boolean _hasRememberLastStream;
    private boolean _hasAutoplayAudio;
    private boolean _hasAutoplayVideo;
    private boolean _hasPlaybackQuality;

    /**
     * Guards getSettingsList so the service-dependent entries are inserted into _allSettings only
     * once.
     */
    private boolean _addedStaticSettings = false;

    /**
     * Built in the constructor and extended once by getSettingsList; callers receive this same
     * list, not a copy.
     */
    private List<SettingType> _allSettings;

    public AppSettings(int id, String name, DisplayType displayType, String description, List<String> imageUrl,
                       String prefix, int sortOrder, DetailDisplayType type, int labelId, JsonObject extras) {
        super(id, name, FeatureType.APP_SETTINGS, displayType, description, imageUrl, prefix, sortOrder, type, labelId, extras);
        _hasCredits = getSettingBoolean("quavaren_credits");
        _hasVersion = getSettingBoolean("versioning");
        _hasWeather = getSettingBoolean("weather");
        _hasWeatherUnit = getSettingBoolean("weather_unit");
        _hasAutostart = getSettingBoolean("autostart");
        _hasRememberLastStream = getSettingBoolean("remember_last");
        _hasAutoplayAudio = getSettingBoolean("autoplay_audio");
        _hasAutoplayVideo = getSettingBoolean("autoplay_video");
        _hasPlaybackQuality = getSettingBoolean("playback_quality");

        // The capacity is only an initial size hint taken from the number of settings entries; the
        // list grows as needed.
        _allSettings = new ArrayList<>(_settings.entrySet().size());

        // The weather unit is listed only under weather: with weather_unit set but weather unset,
        // neither entry appears. The order of these checks sets the order of the entries.
        if (_hasWeather) {
            _allSettings.add(SettingType.WEATHER);
            if (_hasWeatherUnit) {
                _allSettings.add(SettingType.WEATHER_UNIT);
            }
        }
        if (_hasAutostart) {
            _allSettings.add(SettingType.AUTOSTART);
        }
        if (_hasRememberLastStream) {
            _allSettings.add(SettingType.REMEMBER_LAST_STREAM);
        }
        if (_hasAutoplayAudio) {
            _allSettings.add(SettingType.AUTOPLAY_AUDIO);
        }
        if (_hasAutoplayVideo) {
            _allSettings.add(SettingType.AUTOPLAY_VIDEO);
        }
        if (_hasPlaybackQuality) {
            _allSettings.add(SettingType.PLAYBACK_QUALITY);
        }

    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        // The settings screen is only shown as a fragment, so with an EXTERNAL detail display type
        // an error is logged and nothing opens.
        if (_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, AppSettingsFragment.newInstance(this));
        } else {
            Log.e(TAG, "App Settings Feature cannot be used with external detail display type.");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean nestedFragment) {
        return AppSettingsFragment.newInstance(this);
    }

    public boolean hasCredits() {
        return _hasCredits;
    }

    public boolean hasVersion() {
        return _hasVersion;
    }

    /**
     * Only the first call inspects featureSupport; later calls return the same list whatever is
     * passed. Push entries go to the front and privacy entries to the end. For example, with the
     * weather and autostart flags set, push messaging with a JACAPUSH API, and a Quantcast API,
     * the result is PUSH_NOTIFICATIONS, PUSH_SUBSCRIPTIONS, WEATHER, AUTOSTART, QUANTCAST_PRIVACY.
     */
    public List<SettingType> getSettingsList(FeatureSupportInterface featureSupport) {
        if (!_addedStaticSettings) {
            if (featureSupport.hasPushMessaging()) {
                _allSettings.add(0, SettingType.PUSH_NOTIFICATIONS);
                // Subscriptions appear only together with notifications and go directly after them
                // at index 1.
                if (featureSupport.getApiOfType(Api.ApiType.JACAPUSH) != null) {
                    _allSettings.add(1, SettingType.PUSH_SUBSCRIPTIONS);
                }
            }
            if (featureSupport.getApiOfType(Api.ApiType.QUANTCAST) != null) {
                _allSettings.add(SettingType.QUANTCAST_PRIVACY);
            }
            if (featureSupport.getApiOfType(Api.ApiType.GOOGLE_ANALYTICS) != null) {
                _allSettings.add(SettingType.GOOGLE_PRIVACY);
            }
            if (featureSupport.getApiOfType(Api.ApiType.NIELSEN) != null) {
                _allSettings.add(SettingType.NIELSEN_OPT_OUT);
            }
            // Set after all insertions, so a repeat call adds no duplicate entries.
            _addedStaticSettings = true;
        }
        return _allSettings;
    }
}
