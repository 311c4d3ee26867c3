package com.quavaren.wallaby.api;

import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.wallaby.feature.Registration;

/**
 * Config entry: {"type": "REGISTRATION"}. Turns on the sign-in service together with the
 * REGISTRATION feature.
 */
public class RegistrationApi extends Api {

    private static final String TAG = RegistrationApi.class.getSimpleName();

    public RegistrationApi() {
        super(ApiType.REGISTRATION);
    }

    /**
     * A new client of the sign-in service for the activity; the provider hears its session.
     */
    public RegistrationClient getClient(FragmentActivity activity, RegistrationFeatureProvider provider, Registration feature) {
        Log.d(TAG, "getClient for feature " + feature.getName());
        return new RegistrationClient(activity, provider);
    }
}
