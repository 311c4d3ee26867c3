/*
 * Applies the config's colours, up navigation and an optional logo to a toolbar used as the
 * activity's support action bar, loading the logo asynchronously through Volley's ImageLoader.
 */
package com.quavaren.wallaby.util;

import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

/**
 * Styles the activity's toolbar from the config.
 */
public class ActionBarConfigurator {

    private static final String TAG = ActionBarConfigurator.class.getSimpleName();

    /**
     * Colours the toolbar and its navigation button, which calls navigationClickListener. With a
     * logo URL the loaded logo takes the place of the title.
     */
    public static void configureToolbar(AppCompatActivity activity, final Toolbar toolbar, ImageLoader imageLoader, int textColor, int backgroundColor, String logo, View.OnClickListener navigationClickListener) {
        toolbar.setBackgroundColor(backgroundColor);
        toolbar.setTitleTextColor(textColor);
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // Home-as-up is turned on before the navigation icon is read below, so the up icon
            // exists by the time it is tinted.
            actionBar.setDisplayHomeAsUpEnabled(true);
            // An empty logo URL keeps the text title; with a URL the title is hidden while the
            // logo loads.
            actionBar.setDisplayShowTitleEnabled(TextUtils.isEmpty(logo));
        }
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if (navigationIcon != null) {
            // SRC_ATOP keeps the icon's shape and paints its pixels in the text colour.
            navigationIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
        }
        toolbar.setNavigationOnClickListener(navigationClickListener);

        if (!TextUtils.isEmpty(logo)) {
            imageLoader.get(logo, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    // Volley can answer first with no bitmap while the request is still running;
                    // that call is skipped, and the loaded bitmap arrives in a later call.
                    if (response.getBitmap() != null) {
                        toolbar.setLogo(new BitmapDrawable(toolbar.getResources(), response.getBitmap()));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.e(TAG, "Logo not loaded: " + error);
                    // The title was hidden to make room for the logo, so a failed load turns it
                    // back on instead of leaving the toolbar empty.
                    if (actionBar != null) {
                        actionBar.setDisplayShowTitleEnabled(true);
                    }
                }
            });
        }
    }
}
