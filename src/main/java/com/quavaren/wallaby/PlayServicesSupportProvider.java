package com.quavaren.wallaby;

import android.content.IntentSender;

import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;

/**
 * Starts a Play services resolution for a fragment; the result is passed to that fragment's
 * onActivityResult.
 */
public interface PlayServicesSupportProvider {
    void startResolutionForResult(Fragment fragment, ConnectionResult connectionResult, int requestCode) throws IntentSender.SendIntentException;

    void startResolutionForResult(Fragment fragment, Status status, int requestCode) throws IntentSender.SendIntentException;
}
