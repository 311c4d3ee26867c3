/*
 * Reads and writes one boolean, the video autoplay preference, in the SharedPreferences the caller
 * passes.
 */
package com.quavaren.wallaby.feature;

import android.content.SharedPreferences;

/**
 * The video feed's autoplay setting, kept in the "settings" preferences.
 */
public class VideoRssFeed {

    private static final String PREF_AUTOPLAY = "video_rss_autoplay";

    public static boolean isVideoAutoPlayEnabled(SharedPreferences sharedPreferences) {
        // False when the key was never stored, so autoplay starts off.
        return sharedPreferences.getBoolean(PREF_AUTOPLAY, false);
    }

    public static void setVideoAutoPlayEnabled(SharedPreferences sharedPreferences, boolean enabled) {
        sharedPreferences.edit().putBoolean(PREF_AUTOPLAY, enabled).apply();
    }
}
