/*
 * Holds the Facebook application id of a FACEBOOK config entry, which Gson fills from
 * "applicationId".
 */
package com.quavaren.wallaby.api;

import com.google.gson.annotations.SerializedName;

/**
 * Config entry: {"type": "FACEBOOK", "applicationId": "..."}.
 */
public class Facebook extends Api {

    @SerializedName("applicationId")
    private String _applicationId;

    public Facebook() {
        super(ApiType.FACEBOOK);
    }

    /**
     * Null when the entry has no applicationId.
     */
    public String getApplicationId() {
        return _applicationId;
    }
}
