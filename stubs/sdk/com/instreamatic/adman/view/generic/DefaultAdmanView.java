/*
 * Stand-in for the Instreamatic Adman SDK's default ad view module. With no ads it never shows;
 * close() only records that it is closed.
 */
package com.instreamatic.adman.view.generic;

import android.app.Activity;
import android.util.Log;

public class DefaultAdmanView {
    private final Activity _activity;
    private boolean _closed;

    public DefaultAdmanView(Activity activity) {
        _activity = activity;
    }

    public void close() {
        _closed = true;
        Log.d("DefaultAdmanView", "closed for " + _activity.getClass().getSimpleName());
    }
}
