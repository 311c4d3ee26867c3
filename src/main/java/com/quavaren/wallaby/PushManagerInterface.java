package com.quavaren.wallaby;

/**
 * Implemented by the application: which push service the app uses and whether the user wants
 * push messages.
 */
public interface PushManagerInterface {
    enum PushProvider {
        NONE,
        JACAPUSH
    }

    PushProvider getPushMessagingProvider();

    boolean isPushMessagingEnabled();

    void setPushMessagingEnabled(boolean enabled);
}
