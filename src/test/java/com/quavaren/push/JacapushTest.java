/*
 * Starts Jacapush afresh for each test through the application's onCreate, against the local push
 * API. It then checks device registration, topic fetching and its one-hour cache, subscriptions,
 * message notifications, click and receipt reporting, and notification id cycling. Jacapush is a
 * process-wide singleton, so its static instance is cleared by reflection before and after each
 * test. Work finishes on other threads, so waitFor idles the main looper and polls a condition.
 * Server-side state is read back through PushHandler.
 */
package com.quavaren.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerInitializer;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.quavaren.push.model.Message;
import com.quavaren.push.model.Topic;
import com.quavaren.wallaby.PushManagerInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import server.LocalServer;
import server.PushHandler;

/**
 * Jacapush from the application's start against the local push API, and the rules beneath.
 */
@RunWith(RobolectricTestRunner.class)
public class JacapushTest {
    private Application _app;
    /**
     * The id the device is known by on the server; tests use it to look up the device's token,
     * subscriptions and events.
     */
    private String _deviceId;

    @Before
    public void setUp() throws Exception {
        LocalServer.ensureStarted();
        _app = RuntimeEnvironment.getApplication();
        // WorkManager.getInstance throws IllegalStateException until WorkManager has been
        // initialized, so the provider is only set up when it is missing.
        try {
            WorkManager.getInstance();
        } catch (IllegalStateException e) {
            // Robolectric does not create the manifest's providers; a device creates this one.
            Robolectric.setupContentProvider(WorkManagerInitializer.class);
        }
        // Jacapush is process-wide: start it again from this test's application.
        setField(null, "instance", null);
        _app.onCreate();
        // Read after onCreate so the id matches the one Jacapush registers.
        _deviceId = InstanceId.get(_app);
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the instance keeps a started Jacapush from leaking into the next test.
        setField(null, "instance", null);
    }

    @Test
    public void startRegistersDeviceToken() throws Exception {
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        // The stored REGISTERED_TOKEN marks the end of a successful registration.
        waitFor(() -> token.equals(settings().getString("REGISTERED_TOKEN", null)));
        assertEquals(token, PushHandler.device(_deviceId).get("token").getAsString());
        assertEquals("com.quavaren.wallaby",
                PushHandler.device(_deviceId).get("packageName").getAsString());
    }

    @Test
    public void registrationWhileRegisteringIsDropped() throws Exception {
        shadowOf(Looper.getMainLooper()).idle(); // the start's registration is now in flight
        // This second registration arrives while the first is in flight and is expected to be
        // ignored.
        Jacapush.getInstance().registerDevice("dropped");
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        waitFor(() -> token.equals(settings().getString("REGISTERED_TOKEN", null)));
        // The pause gives a wrongly accepted second registration time to overwrite the server
        // record and the stored token.
        Thread.sleep(300);
        assertEquals(token, PushHandler.device(_deviceId).get("token").getAsString());
        assertEquals(token, settings().getString("REGISTERED_TOKEN", null));
    }

    @Test
    public void topicsFetchedAndCached() throws Exception {
        List<Topic> topics = awaitTopics(Jacapush.getInstance().getTopics());
        // The server serves three topics; their order is relied on by index.
        assertEquals("Station news", topics.get(0).getDisplayName());
        assertEquals("traffic", topics.get(2).getTopicId());
    }

    @Test
    public void subscriptionChangeStoredByServer() throws Exception {
        awaitRegistered();
        List<Topic> topics = awaitTopics(Jacapush.getInstance().getTopics());
        // Subscribing to the second topic must be stored on the server as "contests" set to true.
        Jacapush.getInstance().updateSubscriptions(
                Collections.singletonList(topics.get(1).withSubscribed(true)));
        waitFor(() -> Boolean.TRUE.equals(PushHandler.subscriptions(_deviceId).get("contests")));
    }

    @Test
    public void topicsCachedForAnHour() throws Exception {
        awaitRegistered();
        LiveData<List<Topic>> live = Jacapush.getInstance().getTopics();
        awaitTopics(live);
        Thread.sleep(300); // lets the fetch started by the registration finish
        // The server's data is changed directly, so a refetch would show it while a cached result
        // would not.
        PushHandler.subscriptions(_deviceId).put("news", true);
        Jacapush.getInstance().getTopics();
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // Within the hour the cached list is kept, so the change is not seen.
        assertFalse(live.getValue().get(0).isSubscribed());

        // 3600001 ms is one hour plus one millisecond, so the cache counts as expired and the next
        // call fetches again.
        setField(Jacapush.getInstance(), "topicTimestamp", System.currentTimeMillis() - 3600001L);
        Jacapush.getInstance().getTopics();
        waitFor(() -> live.getValue().get(0).isSubscribed());
    }

    @Test
    public void messageShowsNotificationAndClickOpensAppAndIsReported() throws Exception {
        awaitRegistered();
        // Each received message is expected to queue exactly one MessageReceivedWorker job.
        int queued = receivedWork();
        receive("8", "Contest today", "jav4-wallaby://contests");
        List<Notification> shown = notifications().getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Contest today",
                shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(queued + 1, receivedWork());

        // Sending the notification's intent is expected to start MainActivity. handleIntent must
        // then pass the link on, and the click must be reported to the server.
        shown.get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(_app).getNextStartedActivity();
        assertEquals("com.quavaren.wallaby.MainActivity", started.getComponent().getClassName());
        String[] opened = new String[1];
        assertTrue(Jacapush.getInstance().handleIntent(started, url -> opened[0] = url));
        assertEquals("jav4-wallaby://contests", opened[0]);
        waitFor(() -> PushHandler.events().contains("clicked 8 " + _deviceId));
    }

    @Test
    public void messageWithImageShownByNotificationService() throws Exception {
        String image = LocalServer.BASE_URL + "splash/splash_ad.png";
        // A message with an image is not shown at once; it is expected to schedule a
        // NotificationService job instead.
        Message message = receive("14", "With picture", null, image);
        assertTrue(notifications().getAllNotifications().isEmpty());
        JobScheduler jobs = (JobScheduler) _app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertEquals(NotificationService.class.getName(), shadowOf(jobs)
                .getPendingJob(NotificationService.JOB_ID).getService().getClassName());

        NotificationService service = Robolectric.buildService(NotificationService.class).create().get();
        // The work runs on a separate thread, joined with a 10 s limit, before the picture is
        // checked.
        Thread worker = new Thread(() -> service.onHandleWork(
                new Intent().putExtra(NotificationService.EXTRA_MESSAGE, message)));
        worker.start();
        worker.join(10000);
        assertNotNull(notifications().getAllNotifications().get(0).extras.get(Notification.EXTRA_PICTURE));
    }

    @Test
    public void receivedEventReportedByWorker() throws Exception {
        awaitRegistered();
        // The worker is expected to report message 9 as received and to succeed.
        assertEquals(ListenableWorker.Result.success(), runWorker(9));
        assertTrue(PushHandler.events().contains("received 9 " + _deviceId));
    }

    @Test
    public void receivedEventSkippedForIdZero() throws Exception {
        int before = PushHandler.events().size();
        // For id 0 the worker still succeeds but sends no event.
        assertEquals(ListenableWorker.Result.success(), runWorker(0));
        assertEquals(before, PushHandler.events().size());
    }

    @Test
    public void pushOffShowsNoNotification() throws Exception {
        PushManagerInterface push = (PushManagerInterface) _app;
        // With push turned off no notification is shown, but the received work is still queued.
        push.setPushMessagingEnabled(false);
        assertFalse(push.isPushMessagingEnabled());
        int queued = receivedWork();
        receive("10", "Quiet", null);
        assertTrue(notifications().getAllNotifications().isEmpty());
        assertEquals(queued + 1, receivedWork());
    }

    @Test
    public void notificationIdsCycleFrom10To1023() throws Exception {
        // Starting at 1023, the next message uses id 1023 and the one after wraps to 10; the
        // content intent's request code follows the notification id.
        setField(Jacapush.getInstance(), "notificationId", 1023);
        receive("11", "last", null);
        receive("12", "wrapped", null);
        assertNotNull(notifications().getNotification(1023));
        Notification wrapped = notifications().getNotification(10);
        assertEquals(10, shadowOf(wrapped.contentIntent).getRequestCode());
    }

    @Test
    public void handleIntentIgnoresEmptyLink() {
        Map<String, String> data = new HashMap<>();
        data.put("id", "13");
        data.put("linkUrl", "");
        // An empty link makes handleIntent return false without calling the callback.
        Intent intent = new Intent().putExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE",
                new Message(data));
        String[] opened = new String[1];
        assertFalse(Jacapush.getInstance().handleIntent(intent, url -> opened[0] = url));
        assertEquals(null, opened[0]);
    }

    private Message receive(String id, String body, String link) {
        return receive(id, body, link, null);
    }

    /**
     * Builds a data payload, with null for any absent field, and delivers it to a freshly created
     * messaging service. The returned Message is built from the same data for later use.
     */
    private Message receive(String id, String body, String link, String media) {
        Map<String, String> data = new HashMap<>();
        data.put("id", id);
        data.put("body", body);
        data.put("linkUrl", link);
        data.put("mediaUrl", media);
        Robolectric.buildService(JacapushMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
        return new Message(data);
    }

    /**
     * Counts work by the worker's class-name tag; get() blocks until the query completes.
     */
    private static int receivedWork() throws Exception {
        return WorkManager.getInstance().getWorkInfosByTag(
                Jacapush.MessageReceivedWorker.class.getName()).get().size();
    }

    /**
     * Builds WorkerParameters by hand with only MESSAGE_ID as input and calls doWork directly on
     * this thread; the nulls fill components the worker is not expected to use here.
     */
    private ListenableWorker.Result runWorker(int messageId) {
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(),
                new Data.Builder().putInt("MESSAGE_ID", messageId).build(),
                Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0,
                Executors.newSingleThreadExecutor(), null, null, null, null);
        return new Jacapush.MessageReceivedWorker(_app, parameters).doWork();
    }

    private SharedPreferences settings() {
        return _app.getSharedPreferences("com.quavaren.push.settings", Context.MODE_PRIVATE);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private void awaitRegistered() throws Exception {
        waitFor(() -> settings().contains("REGISTERED_TOKEN"));
    }

    private static List<Topic> awaitTopics(LiveData<List<Topic>> live) throws Exception {
        // An observer keeps the LiveData active so its value is updated.
        live.observeForever(topics -> { });
        // Waits until exactly three topics are present, matching what the server serves.
        waitFor(() -> live.getValue() != null && live.getValue().size() == 3);
        return live.getValue();
    }

    /**
     * Up to 500 tries 20 ms apart, about 10 s; the main looper is idled before each check so
     * posted results are delivered.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met in 10 s");
    }

    /**
     * A null target sets a static field such as instance.
     */
    private static void setField(Object target, String name, Object value) throws Exception {
        Field field = Jacapush.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
