package com.quavaren.push.model;

/**
 * Body of POST devices: the app, its version, the FCM token and the device it runs on.
 */
public class DeviceRegistration {
    private final String packageName;
    private final String versionName;
    private final String token;
    private final String deviceId;
    private final String deviceType;

    public DeviceRegistration(String packageName, String versionName, String token,
                              String deviceId, String deviceType) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.token = token;
        this.deviceId = deviceId;
        this.deviceType = deviceType;
    }
}
