package com.quavaren.wallaby;

/**
 * Logs user events to the analytics services of the app config.
 */
public interface EventTrackerInterface {
    enum EventType {
        MENU_CLICK
    }

    void logEvent(EventType type, String... params);
}
