package com.quavaren.wallaby;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;

/**
 * Starts the app from an alarm: holds a wake lock and opens MainActivity with the player intent
 * the broadcast carries under PLAYER_INTENT. MainActivity starts playback from it and releases the
 * wake lock through AlarmWakeLock.release().
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AlarmReceiver";
    public static final String PLAYER_INTENT = "com.quavaren.wallaby.PLAYER_INTENT";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
        AlarmWakeLock.acquire(context);
        final Parcelable playerIntent = intent.getParcelableExtra(PLAYER_INTENT);
        context.startActivity(new Intent(context, MainActivity.class)
                .putExtra(PLAYER_INTENT, playerIntent)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    /** The one wake lock held from an alarm until playback has started. */
    public static class AlarmWakeLock {
        private static PowerManager.WakeLock _wakeLock;

        static synchronized void acquire(Context context) {
            if (_wakeLock == null) {
                final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // Turns the screen on so the activity can show; the wake lock is released once
                // playback has started.
                _wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
                _wakeLock.acquire();
            }
        }

        public static synchronized void release() {
            if (_wakeLock != null) {
                _wakeLock.release();
                _wakeLock = null;
            }
        }
    }
}
