/*
 * Stand-in for the Instreamatic Adman SDK's Adman class (voice ads), which no registry serves.
 * This stand-in has no ads to give: preload() reports NONE to the listeners on the main looper,
 * as the SDK reports the outcome of a load. start(), skip(), reset(), sendCanShow() and module
 * binding keep their state, readable in the log.
 */
package com.instreamatic.adman;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.instreamatic.adman.event.AdmanEvent;
import com.instreamatic.adman.view.generic.DefaultAdmanView;
import com.instreamatic.adman.voice.AdmanVoice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Adman {
    private static final String TAG = "Adman";

    private final AdmanRequest _request;
    private final List<AdmanEvent.Listener> _listeners = new ArrayList<>();
    private final Set<Object> _modules = new HashSet<>();
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private boolean _canShow;

    public Adman(Context context, AdmanRequest request) {
        _request = request;
    }

    public void addListener(AdmanEvent.Listener listener) {
        _listeners.add(listener);
    }

    public void bindModule(AdmanVoice module) {
        _modules.add(module);
    }

    public void bindModule(DefaultAdmanView module) {
        _modules.add(module);
    }

    public void unbindModule(AdmanVoice module) {
        _modules.remove(module);
    }

    public void unbindModule(DefaultAdmanView module) {
        _modules.remove(module);
    }

    /** Asks for an ad for the request; there is none to give, so the listeners hear NONE. */
    public void preload() {
        Log.d(TAG, "preload " + _request + ": no ad");
        _handler.post(() -> dispatch(AdmanEvent.Type.NONE));
    }

    /** Plays a loaded ad; with none loaded there is nothing to play. */
    public void start() {
        Log.d(TAG, "start: no ad loaded");
    }

    public void skip() {
        Log.d(TAG, "skip");
    }

    public void reset() {
        _canShow = false;
        _handler.removeCallbacksAndMessages(null);
        Log.d(TAG, "reset");
    }

    public void sendCanShow() {
        _canShow = true;
        Log.d(TAG, "sendCanShow " + _canShow + ", modules " + _modules.size());
    }

    private void dispatch(AdmanEvent.Type type) {
        final AdmanEvent event = new AdmanEvent(type);
        for (AdmanEvent.Listener listener : new ArrayList<>(_listeners)) {
            listener.onAdmanEvent(event);
        }
    }
}
