package com.quavaren.wallaby;

import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.util.ShareUtil;

/**
 * Shares an item through the system share chooser.
 */
public interface ShareProvider {
    void shareItem(Shareable shareable);

    void shareItem(Shareable shareable, String subject, ShareUtil.CustomShareHandler customShareHandler);
}
