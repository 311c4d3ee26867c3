/*
 * Stand-in for the Triton Digital player SDK's MediaPlayer base class (com.tritondigital.player),
 * which no registry serves. A state machine with listeners; it makes no sound.
 */
package com.tritondigital.player;

import android.os.Bundle;

public abstract class MediaPlayer {
    public static final int STATE_CONNECTING = 201;
    public static final int STATE_ERROR = 202;
    public static final int STATE_PLAYING = 203;
    public static final int STATE_RELEASED = 204;
    public static final int STATE_STOPPED = 205;

    public static final int ERROR_NONE = 0;

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer player, int state);
    }

    private OnCuePointReceivedListener _cuePointListener;
    private OnStateChangedListener _stateListener;
    protected int _state = STATE_STOPPED;
    protected int _errorCode = ERROR_NONE;

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        _cuePointListener = listener;
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        _stateListener = listener;
    }

    public int getState() {
        return _state;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public static String debugErrorToStr(int errorCode) {
        return errorCode == ERROR_NONE ? "No error" : "Error " + errorCode;
    }

    public abstract void play();

    public abstract void stop();

    public abstract void release();

    public abstract void setVolume(float volume);

    /**
     * Records the state and tells the listener.
     */
    protected void setState(int state) {
        _state = state;
        if (_stateListener != null) {
            _stateListener.onStateChanged(this, state);
        }
    }

    protected void notifyCuePoint(Bundle cuePoint) {
        if (_cuePointListener != null) {
            _cuePointListener.onCuePointReceived(this, cuePoint);
        }
    }
}
