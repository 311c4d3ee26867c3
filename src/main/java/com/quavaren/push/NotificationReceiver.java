/*
 * Turns a notification click back into a Message for Jacapush. create builds an explicit broadcast
 * intent that carries the message as a parcelable extra, and onReceive reads that extra and passes
 * it on.
 */
package com.quavaren.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavaren.push.model.Message;

/**
 * Receives the click on a push notification.
 */
public class NotificationReceiver extends BroadcastReceiver {
    private static final String EXTRA_MESSAGE = "com.quavaren.push.EXTRA_MESSAGE";

    static Intent create(Context context, Message message) {
        return new Intent(context, NotificationReceiver.class).putExtra(EXTRA_MESSAGE, message);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The class loader is set before the extra is read so that unparcelling can find Message's
        // CREATOR. Without it, the app's own Parcelable class may not be found.
        intent.setExtrasClassLoader(Message.class.getClassLoader());
        Message message = intent.getParcelableExtra(EXTRA_MESSAGE);
        Jacapush.getInstance().onNotificationClicked(context, message);
    }
}
