package com.quavaren.wallaby.data;

/**
 * An item the user can share: its text and its link.
 */
public interface Shareable {
    String getShareText();

    String getShareLink();
}
