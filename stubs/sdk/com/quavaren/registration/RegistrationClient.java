/*
 * Stand-in for the client of the sign-in (registration) service. There is no such service here, so
 * a session never has a signed-in user: startSession reports a session without a first login, and
 * the welcome view's login can only fail.
 */
package com.quavaren.registration;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class RegistrationClient {
    private static final String TAG = "RegistrationClient";

    private final RegistrationFeatureProvider _provider;
    private boolean _sessionActive;

    public RegistrationClient(Context context, RegistrationFeatureProvider provider) {
        _provider = provider;
    }

    /**
     * Starts a session whose views go into the container. No user has logged in before.
     */
    public void startSession(int containerId) {
        _sessionActive = true;
        _provider.onSessionStarted(false);
    }

    /**
     * Shows the welcome view with its login. Without a sign-in service the login ends unsuccessfully
     * once the main thread is free.
     */
    public void showWelcome(int containerId) {
        Log.d(TAG, "showWelcome in " + containerId + (_sessionActive ? "" : " without a session"));
        _provider.loginStarted();
        new Handler(Looper.getMainLooper()).post(() -> _provider.loginFinished(false));
    }

    public void endSession() {
        _sessionActive = false;
    }

    /**
     * The client shows no view that would take the back button.
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }
}
