/*
 * Launches MainActivity under Robolectric against the local server and checks the extras in its
 * drawer: the now-playing bar, the sleep timer, the weather block, and a start from an alarm.
 * Static helpers launch the activity with a MediaService binder already registered, wait for the
 * drawer menu, fake a Wi-Fi network or a device location, and fetch dialog fragments by tag.
 * Because the config and weather arrive asynchronously, waits poll the main looper with short
 * sleeps rather than idling once.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.quavaren.media.MediaService;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.SleepTimer;
import com.quavaren.wallaby.util.NowPlayingBroadcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.function.BooleanSupplier;

import server.LocalServer;

/** MainActivity's drawer extras, against the local server's config. */
@RunWith(RobolectricTestRunner.class)
public class DrawerExtrasTest {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Polls up to 400 times, idling the main looper and sleeping 10 ms each round, about four
     * seconds of sleep in all; the last assertTrue fails if the condition never held.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Starts MainActivity and waits until the config has built the drawer menu. */
    static ActivityController<MainActivity> start(Intent intent) throws InterruptedException {
        LocalServer.ensureStarted();
        // Robolectric binds no service by itself: the activity gets the real MediaService's binder.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), MediaService.class),
                Robolectric.buildService(MediaService.class).create().get().onBind(new Intent(app(), MediaService.class)));
        // setup() takes the activity through create, start and resume.
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The drawer list gets an adapter only after the config has built the menu.
        waitFor(() -> ((ListView) controller.get().findViewById(R.id.leftDrawer)).getAdapter() != null);
        return controller;
    }

    static MainActivity launch(Intent intent) throws InterruptedException {
        return start(intent).get();
    }

    static SharedPreferences settings() {
        return app().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /** Makes the active network an unmetered Wi-Fi network, as the Wi-Fi-only splash ad needs. */
    static void wifi() {
        // Gives the currently active network Wi-Fi transport plus internet and not-metered
        // capabilities; other networks are left as they are.
        final ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    static AlertDialog dialog(MainActivity activity, String tag) {
        final DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Returns null when no fragment has the tag; the cast fails if the fragment holds a dialog
        // of another kind.
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    private static void openDrawer(MainActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void closeDrawer(MainActivity activity) {
        ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).closeDrawer(Gravity.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void nowPlayingBarFollowsBroadcastsAndReopensFeature() throws Exception {
        final MainActivity activity = launch(new Intent());
        // A hand-built feature with id 9 and an empty extras object, used only as the subject of
        // the now-playing broadcast.
        final Feature feature = Feature.create(9, "Radio", Feature.FeatureType.APP_SETTINGS, Feature.DisplayType.MENU_ITEM,
                null, null, "radio", 9, Feature.DetailDisplayType.NORMAL, 0, new com.google.gson.JsonObject());
        // The broadcast names AppSettingsFragment as what the bar reopens; until playback starts
        // the bar shows the second text, "Tap play".
        new NowPlayingBroadcast(feature, "On air", "Tap play", "", AppSettingsFragment.class, null).send(activity);
        shadowOf(Looper.getMainLooper()).idle();
        final TextView description = activity.findViewById(R.id.nowPlayingDescription);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.menuPlayerContainer).getVisibility());
        assertEquals("Tap play", description.getText().toString());

        // A playing broadcast swaps in the first text, "On air", and marks the play button
        // selected.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(MediaService.ACTION_PLAYING));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("On air", description.getText().toString());
        assertTrue(activity.findViewById(R.id.nowPlayingPlayButton).isSelected());
        // Clears earlier service starts so the next one read is the button's.
        shadowOf(app()).clearStartedServices();
        activity.findViewById(R.id.nowPlayingPlayButton).performClick(); // the bound service is not playing
        // The button's click starts the service with ACTION_RESTART.
        assertEquals(MediaService.ACTION_RESTART, shadowOf(app()).getNextStartedService().getAction());

        description.performClick();
        // Tapping the description starts FragmentContainerActivity with AppSettingsFragment named
        // in its intent.
        final Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(FragmentContainerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.toUri(0).contains(AppSettingsFragment.class.getName()));
    }

    @Test
    public void sleepTimerDurationSchedulesStopAndOffCancels() throws Exception {
        final MainActivity activity = launch(new Intent());
        final TextView row = activity.findViewById(R.id.nowPlayingSleepTimer);
        final ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));

        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog fragment sits in the activity's fragment manager under the tag "sleep timer
        // dialog".
        ListView options = dialog(activity, "sleep timer dialog").getListView();
        options.performItemClick(null, 2, 2); // 30 minutes
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.feature_sleep_timer_on), row.getText().toString());
        final long endTime = SleepTimer.getSetting(settings());
        // Expected end time is now plus 30 × 60000 = 1,800,000 ms, within 5 seconds of drift.
        assertTrue(Math.abs(endTime - System.currentTimeMillis() - 30 * 60000L) < 5000);
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm fires at exactly the stored end time and carries ACTION_STOP for the media
        // service.
        assertEquals(endTime, alarm.getTriggerAtMs());
        assertEquals(MediaService.ACTION_STOP, shadowOf(alarm.operation).getSavedIntent().getAction());

        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        options = dialog(activity, "sleep timer dialog").getListView();
        // Choosing entry 0 sets the row text to off and leaves no alarm scheduled.
        options.performItemClick(null, 0, 0); // off
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.feature_sleep_timer_off), row.getText().toString());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private static MainActivity launchWithLocation() throws InterruptedException {
        // Grants coarse location, enables the network provider and sets a last-known fix stamped
        // with the current time, all before launch, so the activity can read a location when it
        // starts.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        final LocationManager locationManager = app().getSystemService(LocationManager.class);
        final Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(30.3);
        location.setLongitude(-97.7);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        return launch(new Intent());
    }

    @Test
    public void weatherForLocationLoadsWhenDrawerOpensAndSettingOffHides() throws Exception {
        final MainActivity activity = launchWithLocation();
        final TextView temperature = activity.findViewById(R.id.weatherTemperature);
        // The weather loads when the drawer opens, so the temperature is awaited after opening.
        openDrawer(activity);
        // Temperature and place come from the local server's weather answer for these coordinates.
        waitFor(() -> "84°F".contentEquals(temperature.getText()));
        assertEquals("Austin", ((TextView) activity.findViewById(R.id.weatherLocation)).getText().toString());
        assertEquals(View.VISIBLE, ((View) temperature.getParent()).getVisibility());
        closeDrawer(activity);

        // Turning weather off in the settings hides the block on the next drawer open.
        WeatherFragment.setWeatherEnabled(settings(), false);
        openDrawer(activity);
        assertEquals(View.GONE, ((View) temperature.getParent()).getVisibility());
    }

    @Test
    public void alarmStartsPlaybackWithoutSplashAd() throws Exception {
        // The controller is kept, not only the activity, so a new intent can be delivered later.
        final ActivityController<MainActivity> controller = start(new Intent());
        final MainActivity activity = controller.get();
        wifi(); // a resume without the alarm's player intent would now show the splash ad
        final Intent playerIntent = new Intent(MediaService.ACTION_PLAY, Uri.parse(LocalServer.BASE_URL + "stream"), app(), MediaService.class);
        // The receiver is called directly with the player intent in its extra; it acquires a wake
        // lock and starts MainActivity.
        new AlarmReceiver().onReceive(app(), new Intent(app(), AlarmReceiver.class).putExtra(AlarmReceiver.PLAYER_INTENT, playerIntent));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        final Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        shadowOf(app()).clearStartedServices();
        // Replays delivery of the started intent to the running activity: pause, onNewIntent,
        // resume.
        controller.pause().newIntent(started).resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        boolean played = false;
        // Drains every service start; the test passes if any of them carried ACTION_PLAY.
        while ((service = shadowOf(app()).getNextStartedService()) != null) {
            played |= MediaService.ACTION_PLAY.equals(service.getAction());
        }
        assertTrue(played);
        // No splash ad, though the Wi-Fi network set above would otherwise allow one.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("splash ad"));
        // After 15 seconds of looper time the wake lock is no longer held.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
