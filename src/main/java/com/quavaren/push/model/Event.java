package com.quavaren.push.model;

/**
 * Body of POST events: a message was received or its notification was clicked on a device.
 */
public class Event {
    private final String type;
    private final int messageId;
    private final String deviceId;

    private Event(String type, int messageId, String deviceId) {
        this.type = type;
        this.messageId = messageId;
        this.deviceId = deviceId;
    }

    public static Event newReceived(int messageId, String deviceId) {
        return new Event("received", messageId, deviceId);
    }

    public static Event newClicked(int messageId, String deviceId) {
        return new Event("clicked", messageId, deviceId);
    }
}
