package com.quavaren.wallaby;

/**
 * Lets a screen take the back button before the activity handles it. The most recently added
 * interceptor gets it.
 */
public interface BackButtonInterceptorInterface {
    void addBackButtonInterceptor(OnBackButtonInterceptedInterface onBackButtonInterceptedInterface);

    void removeBackButtonInterceptor(OnBackButtonInterceptedInterface onBackButtonInterceptedInterface);
}
