/*
 * Fetches the advertising ID info off the main thread and caches the result in the loader, so a
 * restarted loader redelivers the cached value instead of asking Play services again.
 * deliverResult records every result, including null after a failure, and sets the loaded flag
 * that onStartLoading checks.
 */
package com.quavaren.loader;

import android.content.Context;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

/**
 * Loads the advertising ID info from Play services in the background. The result is null when
 * Play services are missing or fail.
 */
public class AdvertisingIdLoader extends AsyncTaskLoader<AdvertisingIdClient.Info> {
    private static final String TAG = "AdvertisingIdLoader";
    private AdvertisingIdClient.Info _info;
    private boolean _loaded;

    public AdvertisingIdLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // After the first delivery, even a null one, onStartLoading does not load again; it only
        // hands back the stored value.
        if (_loaded) {
            deliverResult(_info);
        } else {
            forceLoad();
        }
    }

    @Override
    public AdvertisingIdClient.Info loadInBackground() {
        try {
            return AdvertisingIdClient.getAdvertisingIdInfo(getContext());
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException | IllegalStateException e) {
            Log.w(TAG, "No advertising ID: " + e);
            return null;
        }
    }

    @Override
    public void deliverResult(AdvertisingIdClient.Info info) {
        // Stored before passing on, so a later onStartLoading can redeliver the value without a
        // new background load.
        _info = info;
        _loaded = true;
        super.deliverResult(info);
    }
}
