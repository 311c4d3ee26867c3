/*
 * Reads and writes the audio feed's autoplay setting as a preference value under one key.
 */
package com.quavaren.wallaby.feature;

import android.content.SharedPreferences;

/**
 * The audio feed's autoplay setting, kept in the "settings" preferences.
 */
public class AudioRssFeed {

    private static final String PREF_AUTOPLAY = "audio_rss_autoplay";

    public static boolean isAudioAutoPlayEnabled(SharedPreferences sharedPreferences) {
        // Off until the user turns it on; the setter writes with apply.
        return sharedPreferences.getBoolean(PREF_AUTOPLAY, false);
    }

    public static void setAudioAutoPlayEnabled(SharedPreferences sharedPreferences, boolean enabled) {
        sharedPreferences.edit().putBoolean(PREF_AUTOPLAY, enabled).apply();
    }
}
