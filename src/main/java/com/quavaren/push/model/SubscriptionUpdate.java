package com.quavaren.push.model;

import java.util.List;

/**
 * Body of PUT subscriptions: the changed subscriptions of one device.
 */
public class SubscriptionUpdate {
    private final String deviceId;
    private final List<Subscription> subscriptions;

    public SubscriptionUpdate(String deviceId, List<Subscription> subscriptions) {
        this.deviceId = deviceId;
        this.subscriptions = subscriptions;
    }
}
