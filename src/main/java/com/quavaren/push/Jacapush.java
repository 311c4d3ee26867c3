/*
 * Runs the push client for one process: it registers the device with the push server, keeps a
 * local topic list in sync, shows incoming messages as notifications and reports receive and click
 * events. initialize must run once before getInstance, and since the constructor calls
 * LiveData.setValue it must run on the main thread. The constructor builds the Room DAO and the
 * Retrofit API, then asks Firebase for a token, which leads to registerDevice; a successful
 * registration schedules getTopicsRunnable on the executor. Received messages queue a
 * MessageReceivedWorker and are shown here or through NotificationService. A tapped notification
 * reaches onNotificationClicked, whose launch intent is read back by handleIntent. The shared
 * preferences, topicTimestamp and the two LiveData fields are state that these paths share.
 */
package com.quavaren.push;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.room.Room;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.quavaren.jacapush.R;
import com.quavaren.push.model.DeviceRegistration;
import com.quavaren.push.model.Event;
import com.quavaren.push.model.Message;
import com.quavaren.push.model.PushResponse;
import com.quavaren.push.model.Status;
import com.quavaren.push.model.Subscription;
import com.quavaren.push.model.SubscriptionUpdate;
import com.quavaren.push.model.Topic;
import com.quavaren.push.model.TopicList;
import com.quavaren.push.repository.PushDatabase;
import com.quavaren.push.repository.TopicDao;
import com.jakewharton.picasso.OkHttp3Downloader;
import com.squareup.moshi.Moshi;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.moshi.MoshiConverterFactory;

public class Jacapush {
    /**
     * Callback that handleIntent gives the link URL of a tapped message to, so the app decides how
     * to open it.
     */
    public interface PushLinkHandler {
        void openPushLink(String url);
    }

    static final String TAG = "Jacapush";

    /**
     * Computed once when the class loads from the OS release and device model, and sent with every
     * registration as the device type.
     */
    private static final String DEVICE_TYPE = "Android " + Build.VERSION.RELEASE + " - "
            + Build.MODEL;

    /**
     * Volatile so the double-checked locking in initialize and getInstance sees a fully built
     * instance.
     */
    private static volatile Jacapush instance;

    /**
     * A call made after initialization from a single thread fails the outer null check and returns
     * without building anything. The exception only fires when two threads both pass the outer
     * check: the first builds, and the second sees the instance inside the lock and throws.
     */
    public static void initialize(Builder builder) {
        if (instance == null) {
            synchronized (Jacapush.class) {
                if (instance == null) {
                    // Runs the private constructor, which starts the asynchronous Firebase token
                    // request before this lock is released.
                    instance = builder.build();
                } else {
                    throw new IllegalStateException("Already initialized.");
                }
            }
        }
    }

    public static Jacapush getInstance() {
        if (instance == null) {
            synchronized (Jacapush.class) {
                if (instance == null) {
                    // The re-check under the lock lets a caller that raced a concurrent initialize
                    // see the published instance rather than throwing.
                    throw new IllegalStateException("Jacapush.getInstance() " +
                            "called before initialized.");
                }
            }
        }
        return instance;
    }

    /**
     * Private settings file that holds the PUSH_ENABLED flag and the REGISTERED_TOKEN last
     * accepted by the server.
     */
    private final SharedPreferences sharedPreferences;
    final TopicDao topicDao;
    private final PushApi pushApi;
    final Executor executor;
    private final Picasso picasso;
    private final String packageName;
    private final String versionName;
    private final String deviceId;
    private final MutableLiveData<Status> topicStatus;
    private final Random random = new Random();
    /**
     * Next notification id, kept in the range 10 to 1023 by getNextNotificationId under the class
     * lock.
     */
    private Integer notificationId = 10;
    /**
     * Time of the last successful topic fetch; it starts at 0, so the first run of
     * getTopicsRunnable always goes to the network.
     */
    private long topicTimestamp;
    /**
     * Set while a registration request is in flight and cleared in both callbacks, so overlapping
     * calls to registerDevice are dropped.
     */
    private boolean registering;
    /**
     * Latest registration or message text, posted from callback and background threads.
     */
    private MutableLiveData<String> lastLogMessage;

    private Jacapush(Context context,
                     String packageName,
                     OkHttpClient okHttpClient,
                     Moshi moshi,
                     Picasso picasso,
                     Executor executor,
                     String baseUrl) {
        this.sharedPreferences = context.getSharedPreferences(
                "com.quavaren.push.settings", Context.MODE_PRIVATE);
        this.executor = executor;
        // Uses the application context so the database doesn't keep an activity alive.
        this.topicDao = Room.databaseBuilder(context.getApplicationContext(),
                PushDatabase.class, "com.quavaren.push.database").build().topicDao();
        // The client passed in already carries the AuthenticationInterceptor added by
        // Builder.build, so every PushApi call sends the Basic credentials.
        this.pushApi = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .client(okHttpClient)
                .build()
                .create(PushApi.class);
        this.picasso = picasso;
        this.packageName = packageName;
        String deviceId;
        try {
            deviceId = InstanceId.get(context);
        } catch (IOException e) {
            Log.w(TAG, "IOException getting device ID: " + e.getMessage(), e);
            // This random id lives only in memory, so after the next process start the server may
            // see a different device id.
            deviceId = UUID.randomUUID().toString();
        }
        this.deviceId = deviceId;

        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "NameNotFoundException getting package info for version name: " +
                  e.getMessage(), e);
        }
        // Falls back to "unknown" when the package lookup failed.
        this.versionName = packageInfo != null
                ? packageInfo.versionName
                : "unknown";
        this.topicStatus = new MutableLiveData<>();
        this.topicStatus.setValue(Status.NONE);
        this.lastLogMessage = new MutableLiveData<>();
        this.lastLogMessage.setValue("");
        // Notification channels exist only from API 26. The channel is created here, before any
        // notification can be posted to its id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(context);
        }
        Log.d(TAG, "initialized: " + packageName + " " + versionName + " " + deviceId);
        // Called last so that deviceId, versionName and the LiveData fields are set before the
        // Firebase callback reaches registerDevice.
        updateRegistration();
    }

    /**
     * Defaults to true when it was never set. It only decides whether onMessageReceived shows a
     * notification; receive events are reported either way.
     */
    public boolean isEnabled() {
        return sharedPreferences.getBoolean("PUSH_ENABLED", true);
    }

    public void setEnabled(boolean enabled) {
        sharedPreferences.edit().putBoolean("PUSH_ENABLED", enabled).apply();
    }

    /**
     * Returns Room's LiveData at once, so observers get the stored rows first. If the runnable
     * fetches and calls updateAll, observers then get the new rows.
     */
    public LiveData<List<Topic>> getTopics() {
        executor.execute(getTopicsRunnable);
        return topicDao.getAll();
    }

    /**
     * A null or empty list sends no request. Each topic becomes a Subscription of its id and
     * subscribed flag, sent with this device id.
     */
    public void updateSubscriptions(List<Topic> topics) {
        if (topics != null && !topics.isEmpty()) {
            List<Subscription> subscriptions = new ArrayList<>(topics.size());
            for (Topic topic : topics) {
                subscriptions.add(new Subscription(topic.getTopicId(), topic.isSubscribed()));
            }
            SubscriptionUpdate update = new SubscriptionUpdate(deviceId, subscriptions);
            pushApi.updateSubscriptions(update).enqueue(new Callback<PushResponse>() {
                @Override
                public void onResponse(Call<PushResponse> call, Response<PushResponse> response) {
                    if (response.isSuccessful()) {
                        PushResponse body = response.body();
                        if (body != null) {
                            if (body.isSuccess()) {
                                Log.d(TAG, "updateSubscriptions success: " + body.getMessage());
                                // The runnable still applies its one-hour check, so this refetches
                                // only when that window has passed or the table is empty.
                                executor.execute(getTopicsRunnable);
                            } else {
                                Log.w(TAG, "updateSubscriptions failed: " + body.getMessage());
                            }
                        } else {
                            Log.w(TAG, "updateSubscriptions missing body");
                        }
                    } else {
                        Log.w(TAG, "Failed to update subscriptions: " + response.code() + " "
                                   + response.message());
                    }
                }

                @Override
                public void onFailure(Call<PushResponse> call, Throwable t) {
                    Log.w(TAG, "Failed to update subscriptions: " + t.getMessage(), t);
                }
            });
        }
    }

    /**
     * Returns true only when the intent carries a Message with a non-empty link URL that was
     * handed to the handler. A missing extra, missing extras or an empty link returns false
     * without calling the handler.
     */
    public boolean handleIntent(Intent intent, PushLinkHandler handler) {
        boolean result = false;
        if (intent.hasExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE")) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Sets the class loader so the Bundle can unmarshal the Message parcelable.
                extras.setClassLoader(Message.class.getClassLoader());
                Message message = extras.getParcelable("com.quavaren.push.EXTRA_PUSH_MESSAGE");
                if (message != null && message.getLinkUrl() != null && !message.getLinkUrl().isEmpty()) {
                    handler.openPushLink(message.getLinkUrl());
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Registers the FCM token with the server. registerLog collects one line per outcome and is
     * posted at the start and again when the request ends. Only a successful response stores the
     * token and schedules a topic refresh.
     */
    void registerDevice(final String token) {
        // A second call while a request is pending is dropped and only logged, so its token is not
        // sent.
        if (registering) {
            lastLogMessage.postValue("Register Device while already registering.");
            return;
        } else {
            registering = true;
        }
        final StringBuilder registerLog = new StringBuilder();
        registerLog.append("Register Device with token: ").append(token);
        lastLogMessage.postValue(registerLog.toString());
        DeviceRegistration registration = new DeviceRegistration(packageName,
                                                                 versionName,
                                                                 token,
                                                                 deviceId,
                                                                 DEVICE_TYPE);
        pushApi.registerDevice(registration).enqueue(new Callback<PushResponse>() {
            @Override
            public void onResponse(Call<PushResponse> call, Response<PushResponse> response) {
                // Cleared before the response is examined so that a later token can register
                // whatever the outcome.
                registering = false;
                if (response.isSuccessful()) {
                    PushResponse body = response.body();
                    if (body != null) {
                        if (body.isSuccess()) {
                            Log.d(TAG, "registerDevice success: " + body.getMessage());
                            sharedPreferences.edit()
                                    .putString("REGISTERED_TOKEN", token)
                                    .apply();
                            registerLog.append('\n')
                                    .append("success: ").append(body.getMessage());
                            executor.execute(getTopicsRunnable);
                        } else {
                            Log.w(TAG, "registerDevice failed: " + body.getMessage());
                            registerLog.append('\n')
                                    .append("failed: ").append(body.getMessage());
                        }
                    } else {
                        Log.w(TAG, "registerDevice missing body");
                        registerLog.append('\n')
                                .append("failed: response missing body");
                    }
                } else {
                    Log.w(TAG, "Failed to register device: " + response.code() + " " +
                          response.message());
                    registerLog.append('\n')
                            .append("failed: ").append(response.code())
                            .append(' ').append(response.message());
                }
                lastLogMessage.postValue(registerLog.toString());
            }

            @Override
            public void onFailure(Call<PushResponse> call, Throwable t) {
                Log.w(TAG, "Failed to register device: " + t.getMessage(), t);
                registering = false;
                registerLog.append('\n')
                        .append("Network error: ").append(t.getMessage());
                lastLogMessage.postValue(registerLog.toString());
            }
        });
    }

    /**
     * A random delay of 0 to 4999 ms is set before the receive report, so devices that get the
     * same push don't all report at once. The report runs in MessageReceivedWorker only once a
     * network connection exists, and it is scheduled even when push is disabled.
     */
    void onMessageReceived(final Context context, final Message message) {
        lastLogMessage.postValue(message.toString());
        long initialDelay = random.nextInt(5000);
        Log.d(TAG, "onMessageReceived: " + message + ", initial delay = " + initialDelay);

        // Reports the received event in the background once a network connection is available.
        Data inputData = new Data.Builder()
                .putInt("MESSAGE_ID", message.getId())
                .build();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(
                MessageReceivedWorker.class)
                .setConstraints(constraints)
                .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .build();
        WorkManager.getInstance().enqueue(request);

        // Messages with a media URL go to NotificationService instead of being shown here, since
        // showNotification loads images with Picasso's blocking get().
        if (isEnabled()) {
            if (message.getMediaUrl() != null && !message.getMediaUrl().isEmpty()) {
                NotificationService.enqueueMessage(context, message);
            } else {
                showNotification(context, message);
            }
        } else {
            Log.d(TAG, "message received while not enabled");
        }
    }

    /**
     * The id is both the notification id and the PendingIntent request code, so each live
     * notification keeps its own broadcast intent. FLAG_UPDATE_CURRENT replaces the extras when an
     * id is reused after the counter wraps.
     */
    void showNotification(Context context, Message message) {
        int id = getNextNotificationId();
        Intent intent = NotificationReceiver.create(context, message);
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, id, intent,
                                                                 PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                context.getString(R.string.push_notification_channel_id))
                .setAutoCancel(true)
                .setContentText(message.getBody())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                                           R.drawable.ic_launcher))
                .setShowWhen(true)
                .setSmallIcon(R.drawable.ic_push_notification)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message.getBody()))
                .setContentIntent(contentIntent)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary));

        // When the image loads, BigPictureStyle replaces the big-text style; if loading throws
        // IOException, the text style stays.
        if (message.getMediaUrl() != null && !message.getMediaUrl().isEmpty()) {
            try {
                Bitmap image = picasso.load(message.getMediaUrl()).get();
                builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image));
            } catch (IOException e) {
                Log.w(TAG, "Error loading push image: " + message.getMediaUrl(), e);
            }
        }

        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    /**
     * Opens the app's launch activity with the message attached for handleIntent, then reports a
     * click event. The event is sent even when the package has no launch intent.
     */
    void onNotificationClicked(Context context, Message message) {
        Log.d(TAG, "onNotificationClicked: " + message);
        Intent intent = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            // NEW_TASK is needed because the context here need not be an activity; CLEAR_TOP
            // brings back an existing launch activity instead of stacking a new one.
            intent
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE", message);
            context.startActivity(intent);
        }

        pushApi.logEvent(Event.newClicked(message.getId(), deviceId)).enqueue(new Callback<PushResponse>() {
            @Override
            public void onResponse(Call<PushResponse> call, Response<PushResponse> response) {
                if (response.isSuccessful()) {
                    PushResponse body = response.body();
                    if (body != null) {
                        if (body.isSuccess()) {
                            Log.d(TAG, "clicked event success");
                        } else {
                            Log.w(TAG, "clicked event error: " + body.getMessage());
                        }
                    } else {
                        Log.w(TAG, "clicked event missing body");
                    }
                } else {
                    Log.w(TAG, "clicked event failed: " + response.code() + " " +
                          response.message());
                }
            }

            @Override
            public void onFailure(Call<PushResponse> call, Throwable t) {
                Log.w(TAG, "clicked event failed: " + t.getMessage(), t);
            }
        });
    }

    /**
     * Gets the Firebase token asynchronously. If the task fails, the failure is logged and nothing
     * is registered from this call.
     */
    private void updateRegistration() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(task -> {
                    if (!task.isSuccessful()) {
                        Log.w(TAG, "getInstanceId failed", task.getException());
                        return;
                    }

                    InstanceIdResult result = task.getResult();
                    registerDevice(result.getToken());
                });
    }

    /**
     * Uses the same channel id resource that showNotification passes to
     * NotificationCompat.Builder.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createNotificationChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationChannel channel = new NotificationChannel(
                    context.getString(R.string.push_notification_channel_id),
                    context.getString(R.string.push_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(context.getString(R.string.push_notification_channel_description));
            channel.setShowBadge(true);
            channel.enableVibration(true);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Returns ids from 10 to 1023 in turn. For example, returning 1023 leaves the counter at 1024;
     * the next call resets it to 10, returns 10 and leaves 11.
     */
    private int getNextNotificationId() {
        synchronized (Jacapush.class) {
            if (this.notificationId > 1023) {
                // Cycle through IDs 10 to 1023
                this.notificationId = 10;
            }
            return this.notificationId++;
        }
    }

    /**
     * Runs on the executor and uses the blocking execute, so it must stay off the main thread.
     * topicStatus reports NONE when skipped or done, LOADING while fetching, and ERROR for HTTP or
     * I/O failures.
     */
    private final Runnable getTopicsRunnable = new Runnable() {
        @Override
        public void run() {
            // Skip the request when topics were fetched within the last hour.
            if (topicTimestamp + 3600000L >= System.currentTimeMillis()
                    && topicDao.getCount() != 0) {
                Log.d(TAG, "getTopics up to date");
                topicStatus.postValue(Status.NONE);
                return;
            }
            Call<TopicList> call = pushApi.getTopics(packageName, deviceId);
            try {
                topicStatus.postValue(Status.LOADING);
                Response<TopicList> response = call.execute();
                if (response.isSuccessful()) {
                    TopicList body = response.body();
                    List<Topic> topics;
                    if (body != null) {
                        // TopicList is used directly as the List<Topic>.
                        topics = body;
                    } else {
                        Log.w(TAG, "getTopics returned null");
                        // A successful response with no body still counts as a fetch: an empty
                        // list goes to updateAll and the timestamp is set.
                        topics = Collections.emptyList();
                    }
                    Log.d(TAG, "updating topics: " + topics.size());
                    // A failed call leaves the timestamp alone, so the next run tries again.
                    topicTimestamp = System.currentTimeMillis(); // Only update if the call succeeded.
                    topicDao.updateAll(topics);
                    topicStatus.postValue(Status.NONE);
                } else {
                    Log.w(TAG, "Error getting topics: " + response.code() + " " +
                               response.message());
                    topicStatus.postValue(Status.ERROR);
                }
            } catch (IOException e) {
                Log.w(TAG, "Error getting topics: " + e.getMessage(), e);
                topicStatus.postValue(Status.ERROR);
            }
        }
    };

    /**
     * Reports a receive event synchronously for the worker. An id of 0, which is also what the
     * worker reads when MESSAGE_ID is missing, counts as success with no request. A server or HTTP
     * error returns false; an IOException propagates so that the worker can retry.
     */
    private boolean callMessageReceived(int messageId) throws IOException {
        Log.d(TAG, "callMessageReceived: " + messageId);
        if (messageId == 0) return true; // Messages without an id don't count.

        Call<PushResponse> call = pushApi.logEvent(Event.newReceived(messageId, deviceId));
        Response<PushResponse> response = call.execute();
        boolean result = false;
        if (response.isSuccessful()) {
            PushResponse body = response.body();
            if (body != null) {
                if (body.isSuccess()) {
                    Log.d(TAG, "received event success");
                    result = true;
                } else {
                    Log.w(TAG, "received event error: " + body.getMessage());
                }
            } else {
                Log.w(TAG, "received event missing body");
            }
        } else {
            Log.w(TAG, "received event failed: " + response.code() + " " +
                       response.message());
        }
        return result;
    }

    /**
     * Public and static with the (Context, WorkerParameters) constructor so WorkManager can
     * instantiate it by reflection. getInstance throws if Jacapush hasn't been initialized in the
     * process that runs the work.
     */
    public static class MessageReceivedWorker extends Worker {
        public MessageReceivedWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
            super(context, workerParams);
        }

        @NonNull
        @Override
        public Result doWork() {
            try {
                int messageId = getInputData().getInt("MESSAGE_ID", 0);
                boolean success = getInstance().callMessageReceived(messageId);
                // false means a final failure with no retry; only the IOException path asks
                // WorkManager to retry.
                return success ? Result.success() : Result.failure();
            } catch (IOException e) {
                Log.w(TAG, "received event failed", e);
                return Result.retry();
            }
        }
    }

    /**
     * Holds the credentials and optional settings. okHttpClient, picasso, moshi and executor have
     * no setters here, so build supplies their defaults.
     */
    public static final class Builder {
        private final Context context;
        private final String token;
        private String packageName;
        private OkHttpClient okHttpClient;
        private Picasso picasso;
        private Moshi moshi;
        private Executor executor;
        private String baseUrl;

        /**
         * The token is the Base64 of "userName:password" in UTF-8; for example, "user" and "pass"
         * give "dXNlcjpwYXNz". NO_WRAP keeps it on one line because it goes into an HTTP header.
         * The fallback encodes with the platform's default charset.
         */
        public Builder(Context context, String userName, String password) {
            this.context = context;
            String token;
            try {
                token = Base64.encodeToString((userName + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, "UnsupportedEncodingException generating token", e);
                token = Base64.encodeToString((userName + ":" + password).getBytes(), Base64.NO_WRAP);
            }
            this.token = token;
        }

        public Builder packageName(String name) {
            this.packageName = name;
            return this;
        }

        public Builder baseUrl(String url) {
            this.baseUrl = url;
            return this;
        }

        /**
         * Package-private, so apps reach it only through initialize. Unset values get defaults
         * before the constructor runs.
         */
        Jacapush build() {
            if (packageName == null) {
                packageName = context.getPackageName();
            }

            if (okHttpClient == null) {
                okHttpClient = new OkHttpClient.Builder().build();
            }
            if (picasso == null) {
                // Picasso is built from the client before the interceptor is added, so image
                // downloads don't send the Authorization header.
                picasso = new Picasso.Builder(context)
                        .downloader(new OkHttp3Downloader(okHttpClient))
                        .build();
            }
            // newBuilder derives a second client for the API that shares the first client's
            // configuration and adds the auth interceptor.
            okHttpClient = okHttpClient.newBuilder()
                    .addInterceptor(new AuthenticationInterceptor(token))
                    .build();

            if (moshi == null) {
                moshi = new Moshi.Builder().build();
            }
            if (executor == null) {
                // The cached pool starts threads as needed, so concurrent topic refreshes can run
                // at the same time.
                executor = Executors.newCachedThreadPool();
            }
            if (baseUrl == null) {
                baseUrl = "https://push-api.example/";
            }
            return new Jacapush(context,
                                packageName,
                                okHttpClient,
                                moshi,
                                picasso,
                                executor,
                                baseUrl);
        }
    }

    /**
     * Adds "Basic " plus the Builder's token as the Authorization header of every request made
     * through the API client.
     */
    private static class AuthenticationInterceptor implements Interceptor {
        private final String authenticationHeader;

        AuthenticationInterceptor(String token) {
            authenticationHeader = "Basic " + token;
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // addHeader appends rather than replaces, so a request that already has an
            // Authorization header ends up with two.
            request = request
                    .newBuilder()
                    .addHeader("Authorization", authenticationHeader)
                    .build();
            return chain.proceed(request);
        }
    }
}
