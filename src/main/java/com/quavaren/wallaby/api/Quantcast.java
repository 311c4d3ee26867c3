/*
 * Holds the Quantcast api key of a QUANTCAST config entry, which Gson fills from "apiKey".
 */
package com.quavaren.wallaby.api;

import com.google.gson.annotations.SerializedName;

/**
 * Config entry: {"type": "QUANTCAST", "apiKey": "..."}.
 */
public class Quantcast extends Api {

    @SerializedName("apiKey")
    private String _apiKey;

    public Quantcast() {
        super(ApiType.QUANTCAST);
    }

    /**
     * Null when the entry has no apiKey.
     */
    public String getApiKey() {
        return _apiKey;
    }
}
