/*
 * Lazily builds one Volley request queue and one image loader for the process, with the loader
 * sitting on that queue and a shared image cache. onCreate reads the push provider from a string
 * resource and initializes the Jacapush client only for JACAPUSH; the push methods then act only
 * for that provider. The advertising ID info is kept once set and filtered by the
 * limit-ad-tracking flag when read.
 */
package com.quavaren.wallaby;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quavaren.push.Jacapush;
import com.quavaren.volley.QuavaRenVolley;
import com.quavaren.volley.VolleyProvider;

/**
 * Holds what outlives the activities: the Volley queue and image loader, the push client chosen by
 * the push_messaging_provider resource, and the advertising ID once loaded.
 */
public class WallabyApplication extends Application implements VolleyProvider, PushManagerInterface, AdvertisingIdInterface {
    private RequestQueue _requestQueue;
    private ImageLoader _imageLoader;
    private PushProvider _pushProvider;
    private AdvertisingIdClient.Info _advertisingIdInfo;
    private boolean _isFreshLaunch = true;

    @Override
    public void onCreate() {
        super.onCreate();
        // The resource must spell an enum constant exactly (NONE or JACAPUSH), otherwise valueOf
        // throws IllegalArgumentException and the app fails to start.
        _pushProvider = PushProvider.valueOf(getString(R.string.push_messaging_provider));
        if (_pushProvider == PushProvider.JACAPUSH) {
            Jacapush.initialize(new Jacapush.Builder(this, getString(R.string.jacapush_user), getString(R.string.jacapush_password))
                    .baseUrl(getString(R.string.jacapush_base_url)));
        }
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Created on first use and kept; getImageLoader goes through here, so both share one
        // queue.
        if (_requestQueue == null) {
            _requestQueue = QuavaRenVolley.newRequestQueue(this);
        }
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        if (_imageLoader == null) {
            _imageLoader = new ImageLoader(getRequestQueue(), QuavaRenVolley.getSharedImageCache());
        }
        return _imageLoader;
    }

    /**
     * True for the first splash ad check of this process only.
     */
    public boolean isFreshLaunch() {
        // Read, then cleared: the first call returns true and every later call returns false.
        final boolean isFreshLaunch = _isFreshLaunch;
        _isFreshLaunch = false;
        return isFreshLaunch;
    }

    @Override
    public PushProvider getPushMessagingProvider() {
        return _pushProvider;
    }

    @Override
    public boolean isPushMessagingEnabled() {
        // Jacapush.getInstance is reached only for JACAPUSH, the one case in which onCreate
        // initialized it.
        return _pushProvider == PushProvider.JACAPUSH && Jacapush.getInstance().isEnabled();
    }

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        if (_pushProvider == PushProvider.JACAPUSH) {
            Jacapush.getInstance().setEnabled(enabled);
        }
    }

    @Override
    public void setAdvertisingIdInfo(AdvertisingIdClient.Info info) {
        _advertisingIdInfo = info;
    }

    @Override
    public String getAdvertisingId(boolean limitAdTracking) {
        // Null until info has been set, or when the caller asks to honour limit ad tracking and
        // the user has it on; with limitAdTracking false the ID is returned either way.
        if (_advertisingIdInfo == null || limitAdTracking && _advertisingIdInfo.isLimitAdTrackingEnabled()) {
            return null;
        }
        return _advertisingIdInfo.getId();
    }
}
