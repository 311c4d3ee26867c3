package com.quavaren.volley;

import com.android.volley.VolleyError;

/**
 * Delivered instead of a failed request's error when a cached response exists. The original error
 * is the cause.
 */
public class VolleyErrorWithCachedResponse extends VolleyError {
    /**
     * The parsed cached response. Throwables cannot be generic, so callers cast it.
     */
    public final Object response;

    public VolleyErrorWithCachedResponse(Object response, VolleyError cause) {
        super(cause);
        this.response = response;
    }
}
