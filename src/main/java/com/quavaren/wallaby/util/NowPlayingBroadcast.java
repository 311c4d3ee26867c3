/*
 * Carries a now-playing announcement across a process-local broadcast. send packs the six values
 * into intent extras under fixed keys. The receiver base class unpacks the same keys into a new
 * instance before handing it to its subclass. The fragment travels as a class name plus an
 * argument Bundle, not as an object, and createFragment rebuilds a fresh fragment from them by
 * reflection. A receiver sees the action only after registerNowPlayingBroadcastReceiver and stops
 * with the matching unregister method.
 */
package com.quavaren.wallaby.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.wallaby.feature.Feature;

/**
 * What a playing feature announces to the now-playing bar: the feature, the texts for the playing
 * and stopped states, an image URL and the fragment that reopens the feature. It travels as a
 * local broadcast; receivers get it back through NowPlayingBroadcastReceiver.
 */
public class NowPlayingBroadcast {
    /**
     * registerNowPlayingBroadcastReceiver's filter and the intent built in send both use this
     * action. The extra keys below are likewise shared by send and onReceive, so renaming a key on
     * one side breaks the round trip.
     */
    private static final String ACTION_NOW_PLAYING = "com.quavaren.wallaby.NOW_PLAYING";
    private static final String EXTRA_FEATURE = "com.quavaren.wallaby.NOW_PLAYING_FEATURE";
    private static final String EXTRA_PLAYING_TEXT = "com.quavaren.wallaby.NOW_PLAYING_PLAYING_TEXT";
    private static final String EXTRA_STOPPED_TEXT = "com.quavaren.wallaby.NOW_PLAYING_STOPPED_TEXT";
    private static final String EXTRA_IMAGE_URL = "com.quavaren.wallaby.NOW_PLAYING_IMAGE_URL";
    private static final String EXTRA_FRAGMENT_CLASS = "com.quavaren.wallaby.NOW_PLAYING_FRAGMENT_CLASS";
    private static final String EXTRA_FRAGMENT_ARGUMENTS = "com.quavaren.wallaby.NOW_PLAYING_FRAGMENT_ARGUMENTS";

    private final Feature _feature;
    private final String _playingText;
    private final String _stoppedText;
    private final String _imageUrl;
    /**
     * Kept as a name so it travels as a string extra and the receiving side can rebuild an equal
     * instance through the private constructor.
     */
    private final String _fragmentClassName;
    private final Bundle _fragmentArguments;

    public NowPlayingBroadcast(Feature feature, String playingText, String stoppedText, String imageUrl, Class<? extends Fragment> fragmentClass, Bundle fragmentArguments) {
        // Stores only the class name; the class needs a public no-argument constructor, since
        // createFragment instantiates it by reflection.
        this(feature, playingText, stoppedText, imageUrl, fragmentClass.getName(), fragmentArguments);
    }

    /**
     * Private and string-based, so onReceive can rebuild an instance from the extras without
     * resolving the class.
     */
    private NowPlayingBroadcast(Feature feature, String playingText, String stoppedText, String imageUrl, String fragmentClassName, Bundle fragmentArguments) {
        _feature = feature;
        _playingText = playingText;
        _stoppedText = stoppedText;
        _imageUrl = imageUrl;
        _fragmentClassName = fragmentClassName;
        _fragmentArguments = fragmentArguments;
    }

    public Feature getFeature() {
        return _feature;
    }

    public String getPlayingText() {
        return _playingText;
    }

    public String getStoppedText() {
        return _stoppedText;
    }

    public String getImageUrl() {
        return _imageUrl;
    }

    /** Creates a new instance of the feature's fragment with the arguments it was announced with. */
    public Fragment createFragment() {
        try {
            // Any reflection failure is rethrown as an IllegalStateException, so callers handle no
            // checked exception. Each call returns a new fragment, but every one gets the same
            // arguments Bundle.
            final Fragment fragment = (Fragment) Class.forName(_fragmentClassName).newInstance();
            fragment.setArguments(_fragmentArguments);
            return fragment;
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            throw new IllegalStateException("Cannot create " + _fragmentClassName, e);
        }
    }

    /** Sends this announcement to the registered receivers of this process. */
    public void send(Context context) {
        final Intent intent = new Intent(ACTION_NOW_PLAYING)
                .putExtra(EXTRA_FEATURE, _feature)
                .putExtra(EXTRA_PLAYING_TEXT, _playingText)
                .putExtra(EXTRA_STOPPED_TEXT, _stoppedText)
                .putExtra(EXTRA_IMAGE_URL, _imageUrl)
                .putExtra(EXTRA_FRAGMENT_CLASS, _fragmentClassName)
                .putExtra(EXTRA_FRAGMENT_ARGUMENTS, _fragmentArguments);
        // LocalBroadcastManager delivers only to receivers registered in this process,
        // asynchronously on the main thread.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void registerNowPlayingBroadcastReceiver(Context context, NowPlayingBroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(ACTION_NOW_PLAYING));
    }

    public static void unregisterNowPlayingBroadcastReceiver(Context context, NowPlayingBroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /** Receives now-playing announcements rebuilt from the broadcast intent. */
    public static abstract class NowPlayingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Final, so subclasses cannot skip the unpacking; a missing extra leaves that field
            // null.
            onReceive(new NowPlayingBroadcast(intent.getParcelableExtra(EXTRA_FEATURE),
                    intent.getStringExtra(EXTRA_PLAYING_TEXT),
                    intent.getStringExtra(EXTRA_STOPPED_TEXT),
                    intent.getStringExtra(EXTRA_IMAGE_URL),
                    intent.getStringExtra(EXTRA_FRAGMENT_CLASS),
                    intent.getBundleExtra(EXTRA_FRAGMENT_ARGUMENTS)));
        }

        /**
         * Subclasses implement this overload, which takes the rebuilt announcement instead of the
         * raw intent.
         */
        public abstract void onReceive(NowPlayingBroadcast nowPlayingBroadcast);
    }
}
