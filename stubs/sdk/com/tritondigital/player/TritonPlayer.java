/*
 * Stand-in for the Triton Digital player SDK's TritonPlayer (com.tritondigital.player), which no
 * registry serves. play() connects (201) and then plays (203), each step reported on the main
 * looper; stop() reports 205 and release() 204 at once. No audio and no cue points: cue points
 * reach the app through its own onCuePointReceived, as the SDK would call it.
 */
package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class TritonPlayer extends MediaPlayer {
    private static final String TAG = "TritonPlayer";

    private final Bundle _settings;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private float _volume = 1.0f;

    public TritonPlayer(Context context, Bundle settings) {
        _settings = settings;
    }

    /** The settings bundle the player was built with. */
    public Bundle getSettings() {
        return _settings;
    }

    @Override
    public void play() {
        if (_state == STATE_RELEASED || _state == STATE_CONNECTING || _state == STATE_PLAYING) {
            return;
        }
        Log.d(TAG, "play " + _settings.getString("station_mount") + " transport=" + _settings.getString("transport"));
        _handler.post(new Runnable() {
            @Override
            public void run() {
                setState(STATE_CONNECTING);
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setState(STATE_PLAYING);
                    }
                });
            }
        });
    }

    @Override
    public void stop() {
        if (_state == STATE_RELEASED || _state == STATE_STOPPED) {
            return;
        }
        _handler.removeCallbacksAndMessages(null);
        setState(STATE_STOPPED);
    }

    @Override
    public void release() {
        if (_state == STATE_RELEASED) {
            return;
        }
        _handler.removeCallbacksAndMessages(null);
        setState(STATE_RELEASED);
    }

    @Override
    public void setVolume(float volume) {
        _volume = volume;
        Log.d(TAG, "volume " + _volume);
    }
}
