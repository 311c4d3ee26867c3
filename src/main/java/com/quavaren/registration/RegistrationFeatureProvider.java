package com.quavaren.registration;

/**
 * Callbacks from the registration client to the screen that hosts it.
 */
public interface RegistrationFeatureProvider {
    void onSessionStarted(boolean isFirstLogin);

    void onSessionError(String message);

    void onUserLevelChanged();

    void loginStarted();

    void loginFinished(boolean succeeded);
}
