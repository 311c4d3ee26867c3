/*
 * Reads and writes the audio player's settings (autostart, remembering the last stream, stream
 * quality) as preference values under fixed keys. Each getter gives a default when nothing is
 * stored, and each setter writes with apply.
 */
package com.quavaren.wallaby.feature;

import android.content.SharedPreferences;

/**
 * The audio player's settings, kept in the "settings" preferences.
 */
public class AudioPlayer {

    private static final String PREF_AUTOSTART = "audio_player_autostart";
    private static final String PREF_REMEMBER_LAST_STREAM = "audio_player_remember_last_stream";
    private static final String PREF_STREAM_QUALITY = "audio_player_stream_quality";

    public enum StreamQuality {
        DEFAULT,
        HIGH,
        LOW,
    }

    /**
     * Off until the user allows it.
     */
    public static boolean isAutostartAllowed(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(PREF_AUTOSTART, false);
    }

    public static void setAutostartAllowed(SharedPreferences sharedPreferences, boolean allowed) {
        sharedPreferences.edit().putBoolean(PREF_AUTOSTART, allowed).apply();
    }

    /**
     * Off until the user turns it on.
     */
    public static boolean isRememberLastStreamEnabled(SharedPreferences sharedPreferences) {
        return sharedPreferences.getBoolean(PREF_REMEMBER_LAST_STREAM, false);
    }

    public static void setRememberLastStreamEnabled(SharedPreferences sharedPreferences, boolean enabled) {
        sharedPreferences.edit().putBoolean(PREF_REMEMBER_LAST_STREAM, enabled).apply();
    }

    /**
     * Stored by name; DEFAULT until one is chosen.
     */
    public static StreamQuality getStreamQuality(SharedPreferences sharedPreferences) {
        // The quality is stored as its enum name; a stored string that names no StreamQuality
        // makes valueOf throw IllegalArgumentException.
        return StreamQuality.valueOf(sharedPreferences.getString(PREF_STREAM_QUALITY, StreamQuality.DEFAULT.name()));
    }

    public static void setStreamQuality(SharedPreferences sharedPreferences, StreamQuality quality) {
        // Stores quality.name(), which getStreamQuality reads back with valueOf.
        sharedPreferences.edit().putString(PREF_STREAM_QUALITY, quality.name()).apply();
    }
}
