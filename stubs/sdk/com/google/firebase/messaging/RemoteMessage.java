/*
 * Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (FCM client): a received
 * message with its data map.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> _data;

    public RemoteMessage(Map<String, String> data) {
        _data = data;
    }

    public Map<String, String> getData() {
        return _data;
    }
}
