package com.quavaren.wallaby;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.SplashAdSettings;

import java.util.ArrayList;

/**
 * Shows the splash ad of the app config over MainActivity. Only the app's own ad (type 3) can be
 * shown: an image or a video with a link text and links, closed after its timeout or by the user.
 * Types 1 and 2 name ad units of Google's ad service, which is not part of this app, so they give
 * no ad. When a shown ad completes, the runnables queued through isActive run and MainActivity's
 * onSplashAdComplete is called.
 */
class SplashAdManager {
    private static final String TAG = "SplashAdManager";
    static final int REQUEST_CODE_SPLASH_AD_LINK = 4620;
    private static final String FRAGMENT_TAG = "splash ad";

    private final MainActivity _activity;
    private final Handler _handler = new Handler();
    private final ArrayList<Runnable> _pendingRunnables = new ArrayList<>();
    private final Runnable _timeoutRunnable = this::complete;
    private SplashAdFragment _fragment;
    private boolean _active;

    SplashAdManager(MainActivity activity) {
        _activity = activity;
    }

    /**
     * Shows the splash ad of the settings if it is one this app can show. Returns true when an ad
     * is shown; MainActivity.onSplashAdComplete follows when it closes.
     */
    boolean showSplashAd(AppConfig.Settings settings, boolean canDoFragments) {
        final SplashAdSettings splashAd = settings.splashAd;
        if (splashAd.isInterstitial() || splashAd.isDfp()) {
            Log.d(TAG, "no ad: ad unit " + splashAd.getAdUnit() + " belongs to Google's ad service, which this app does not have");
            return false;
        }
        if (!splashAd.isQuavaren() || !canDoFragments
                || TextUtils.isEmpty(splashAd.getImageLink()) && TextUtils.isEmpty(splashAd.getVideoLink())) {
            Log.d(TAG, "no ad to show");
            return false;
        }
        _active = true;
        _fragment = new SplashAdFragment();
        _fragment._manager = this;
        final Bundle arguments = new Bundle(1);
        arguments.putParcelable(SplashAdFragment.ARG_SETTINGS, splashAd);
        _fragment.setArguments(arguments);
        _fragment.show(_activity.getSupportFragmentManager(), FRAGMENT_TAG);
        _handler.postDelayed(_timeoutRunnable, splashAd.getTimeout() * 1000L);
        return true;
    }

    /**
     * Returns true while an ad is shown and then queues the runnable to run when it completes.
     * Returns false, without running it, when no ad is shown.
     */
    boolean isActive(Runnable runnable) {
        if (_active && runnable != null) {
            _pendingRunnables.add(runnable);
        }
        return _active;
    }

    /** A result of the link an ad opened completes that ad. */
    void onActivityResult(int requestCode, int resultCode) {
        if (requestCode == REQUEST_CODE_SPLASH_AD_LINK) {
            Log.d(TAG, "link closed with result " + resultCode);
            complete();
        }
    }

    private void openLink(String link) {
        // The timeout no longer applies; the ad completes when the user comes back.
        _handler.removeCallbacks(_timeoutRunnable);
        _activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), REQUEST_CODE_SPLASH_AD_LINK);
    }

    private void complete() {
        if (!_active) {
            return;
        }
        _active = false;
        _handler.removeCallbacks(_timeoutRunnable);
        if (_fragment != null) {
            _fragment._manager = null;
            _fragment.dismissAllowingStateLoss();
            _fragment = null;
        }
        final ArrayList<Runnable> runnables = new ArrayList<>(_pendingRunnables);
        _pendingRunnables.clear();
        for (Runnable runnable : runnables) {
            runnable.run();
        }
        _activity.onSplashAdComplete();
    }

    /** The full-screen splash ad: image or video, link text, close button. */
    public static class SplashAdFragment extends DialogFragment {
        static final String ARG_SETTINGS = "settings";
        private SplashAdManager _manager;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            if (_manager == null) {
                // Recreated without its manager (the activity was recreated): the ad is over.
                dismissAllowingStateLoss();
            }
        }

        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            final View view = inflater.inflate(R.layout.splash_ad, container, false);
            final SplashAdSettings settings = requireArguments().getParcelable(ARG_SETTINGS);
            final View.OnClickListener adClick = clicked -> openLink(settings.getLink());

            if (!TextUtils.isEmpty(settings.getVideoLink())) {
                final VideoView videoView = view.findViewById(R.id.splashAdVideo);
                videoView.setVisibility(View.VISIBLE);
                videoView.setVideoURI(Uri.parse(settings.getVideoLink()));
                videoView.setOnClickListener(adClick);
                videoView.start();
            } else {
                final NetworkImageView imageView = view.findViewById(R.id.splashAdImage);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageUrl(settings.getImageLink(), ((VolleyProvider) requireActivity()).getImageLoader());
                imageView.setOnClickListener(adClick);
            }

            final TextView linkView = view.findViewById(R.id.splashAdLink);
            if (!TextUtils.isEmpty(settings.getWebLinkText()) && !TextUtils.isEmpty(settings.getWebLink())) {
                linkView.setVisibility(View.VISIBLE);
                linkView.setText(settings.getWebLinkText());
                linkView.setOnClickListener(clicked -> openLink(settings.getWebLink()));
            }

            view.findViewById(R.id.splashAdClose).setOnClickListener(clicked -> close());
            return view;
        }

        @Override
        public void onCancel(@NonNull DialogInterface dialog) {
            super.onCancel(dialog);
            // Back closes the ad like the close button.
            close();
        }

        private void openLink(String link) {
            if (_manager != null && !TextUtils.isEmpty(link)) {
                _manager.openLink(link);
            }
        }

        private void close() {
            if (_manager != null) {
                _manager.complete();
            }
        }
    }
}
