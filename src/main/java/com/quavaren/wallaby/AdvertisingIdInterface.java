package com.quavaren.wallaby;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Implemented by the application: keeps the advertising ID info once it has been loaded.
 */
public interface AdvertisingIdInterface {
    /**
     * A null info means Play services gave no advertising ID.
     */
    void setAdvertisingIdInfo(AdvertisingIdClient.Info info);

    /**
     * Returns null when there is no ID, or when limitAdTracking is set and the user has limited ad
     * tracking.
     */
    String getAdvertisingId(boolean limitAdTracking);
}
