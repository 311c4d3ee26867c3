/*
 * Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessagingService (FCM client):
 * the service an app extends to hear about new tokens and received messages.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
