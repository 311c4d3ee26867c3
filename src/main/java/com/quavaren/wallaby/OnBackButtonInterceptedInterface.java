package com.quavaren.wallaby;

/**
 * Called instead of the activity's back handling while registered with a
 * BackButtonInterceptorInterface.
 */
public interface OnBackButtonInterceptedInterface {
    void onBackButtonIntercepted();
}
