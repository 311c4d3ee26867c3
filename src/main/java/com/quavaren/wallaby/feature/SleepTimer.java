package com.quavaren.wallaby.feature;

import android.content.SharedPreferences;

/**
 * The sleep timer setting in the "settings" preferences: the time, in milliseconds since the
 * epoch, at which playback is stopped. SleepTimerDialogFragment sets it and schedules the stop.
 */
public class SleepTimer {
    private static final String KEY_SLEEP_TIMER = "sleep_timer";

    /**
     * Returns the end time of the running sleep timer, or 0 when the timer is off. A stored end
     * time that has passed counts as off, since the stop has run by then.
     */
    public static long getSetting(SharedPreferences preferences) {
        final long endTime = preferences.getLong(KEY_SLEEP_TIMER, 0);
        return endTime > System.currentTimeMillis() ? endTime : 0;
    }

    /** Stores the end time; 0 turns the timer off. */
    public static void setSetting(SharedPreferences preferences, long endTime) {
        preferences.edit().putLong(KEY_SLEEP_TIMER, endTime).apply();
    }
}
