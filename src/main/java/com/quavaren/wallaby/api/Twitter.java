package com.quavaren.wallaby.api;

import com.google.gson.annotations.SerializedName;

/**
 * Config entry: {"type": "TWITTER", "handle": "..."}. The handle is named in shared texts.
 */
public class Twitter extends Api {

    @SerializedName("handle")
    private String _handle;

    public Twitter() {
        super(ApiType.TWITTER);
    }

    public String getHandle() {
        return _handle;
    }
}
