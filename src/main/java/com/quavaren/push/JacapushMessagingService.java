package com.quavaren.push;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.push.model.Message;

/**
 * FCM entry point: a new token is registered, a message is handed to Jacapush.
 */
public class JacapushMessagingService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        Jacapush.getInstance().registerDevice(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Jacapush.getInstance().onMessageReceived(this, new Message(remoteMessage.getData()));
    }
}
