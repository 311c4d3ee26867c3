package com.quavaren.wallaby.util;

import android.content.Context;
import android.util.Log;

import com.quavaren.push.InstanceId;

import java.io.IOException;

/**
 * The app's installation id: the same id the push library keeps, so both name one install.
 */
public class Installation {

    private static final String TAG = Installation.class.getSimpleName();

    /**
     * Null when the id file cannot be written or read.
     */
    public static String getIdentifier(Context context) {
        try {
            return InstanceId.get(context);
        } catch (IOException e) {
            Log.e(TAG, "Installation id not available", e);
            return null;
        }
    }
}
