package com.quavaren.push.model;

/**
 * One topic's subscription state as sent to the push API.
 */
public class Subscription {
    private final String topicId;
    private final boolean subscribed;

    public Subscription(String topicId, boolean subscribed) {
        this.topicId = topicId;
        this.subscribed = subscribed;
    }
}
