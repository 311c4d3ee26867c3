package com.quavaren.volley;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;

/**
 * Gives access to the shared Volley request queue and image loader.
 */
public interface VolleyProvider {
    RequestQueue getRequestQueue();

    ImageLoader getImageLoader();
}
