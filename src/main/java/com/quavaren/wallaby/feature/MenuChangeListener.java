package com.quavaren.wallaby.feature;

/**
 * Told when the user picks a feature from the drawer menu.
 */
public interface MenuChangeListener {
    void onMenuChange(Feature feature);
}
