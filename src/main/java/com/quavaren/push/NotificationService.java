/*
 * Lets Jacapush build a notification on a background thread. enqueueMessage packs the message into
 * a work intent under a fixed job id, and onHandleWork later unpacks it and calls showNotification
 * with this service as the context.
 */
package com.quavaren.push;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.quavaren.push.model.Message;

/**
 * Shows notifications whose image must be loaded first, off the main thread.
 */
public class NotificationService extends JobIntentService {
    /**
     * JobIntentService expects every piece of work enqueued for one service class to use the same
     * job id.
     */
    static final int JOB_ID = 0x4A50;
    static final String EXTRA_MESSAGE = "com.quavaren.push.EXTRA_MESSAGE";

    static void enqueueMessage(Context context, Message message) {
        Intent work = new Intent().putExtra(EXTRA_MESSAGE, message);
        enqueueWork(context, NotificationService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        intent.setExtrasClassLoader(Message.class.getClassLoader());
        Message message = intent.getParcelableExtra(EXTRA_MESSAGE);
        Jacapush.getInstance().showNotification(this, message);
    }
}
