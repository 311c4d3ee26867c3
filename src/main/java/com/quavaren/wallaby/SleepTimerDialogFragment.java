package com.quavaren.wallaby;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.quavaren.media.MediaService;
import com.quavaren.wallaby.feature.SleepTimer;

/**
 * Lets the user turn the sleep timer off or pick one of a few durations. A duration stores its end
 * time (see SleepTimer.getSetting) and schedules MediaService's stop command for that time with
 * AlarmManager; off cancels the scheduled stop. The close listener hears when the dialog goes.
 */
public class SleepTimerDialogFragment extends DialogFragment {
    private static final String TAG = "SleepTimerDialog";

    private OnCloseListener _closeListener;

    public void setCloseListener(OnCloseListener closeListener) {
        _closeListener = closeListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The first option is "off", the others match the minutes array by position.
        final int[] minutes = getResources().getIntArray(R.array.drawer_sleep_timer_minutes);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.feature_sleep_timer_title)
                .setItems(R.array.drawer_sleep_timer_options, (dialog, which) -> setSleepTimer(requireContext(), minutes[which]))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (_closeListener != null) {
            _closeListener.onSleepTimerDialogClosed(this);
        }
    }

    /**
     * Stores the end time minutes from now and schedules the stop, or with 0 minutes turns the
     * timer off and cancels the scheduled stop.
     */
    private static void setSleepTimer(Context context, int minutes) {
        final SharedPreferences preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final PendingIntent stopIntent = PendingIntent.getService(context, 0,
                new Intent(MediaService.ACTION_STOP, null, context, MediaService.class), PendingIntent.FLAG_UPDATE_CURRENT);
        if (minutes == 0) {
            Log.d(TAG, "sleep timer off");
            SleepTimer.setSetting(preferences, 0);
            alarmManager.cancel(stopIntent);
        } else {
            final long endTime = System.currentTimeMillis() + minutes * 60000L;
            Log.d(TAG, "sleep timer " + minutes + " minutes");
            SleepTimer.setSetting(preferences, endTime);
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, endTime, stopIntent);
        }
    }

    public interface OnCloseListener {
        void onSleepTimerDialogClosed(SleepTimerDialogFragment dialogFragment);
    }
}
