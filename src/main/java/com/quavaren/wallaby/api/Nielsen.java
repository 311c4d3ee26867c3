package com.quavaren.wallaby.api;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Config entry: {"type": "NIELSEN", "appId": "..."}.
 */
public class Nielsen extends Api {

    @SerializedName("appId")
    private String _appId;

    public Nielsen() {
        super(ApiType.NIELSEN);
    }

    /**
     * The app info JSON the measurement SDK is created with. Non-production builds report to the
     * certification collection ("dcr-cert").
     */
    public String getAppInfo(String appName, String appVersion, boolean isProduction) {
        JsonObject info = new JsonObject();
        info.addProperty("appid", _appId);
        info.addProperty("appname", appName);
        info.addProperty("appversion", appVersion);
        info.addProperty("sfcode", isProduction ? "dcr" : "dcr-cert");
        return info.toString();
    }
}
