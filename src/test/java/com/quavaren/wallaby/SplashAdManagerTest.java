/*
 * Robolectric tests of MainActivity's splash ad and microphone prompt. Each test first sets the
 * state it needs through the DrawerExtrasTest helpers: wifi() and the stored preferences
 * "splash_ad_timestamp" and "instreamatic_denied". It then launches the activity and runs the main
 * looper with idle() or idleFor() so that timers, results and button clicks take effect. The
 * checks look at the "splash ad" fragment, the named dialogs and the stored timestamps. The first
 * test shows that the microphone prompt waits until the ad has closed.
 */
package com.quavaren.wallaby;

import static com.quavaren.wallaby.DrawerExtrasTest.dialog;
import static com.quavaren.wallaby.DrawerExtrasTest.launch;
import static com.quavaren.wallaby.DrawerExtrasTest.settings;
import static com.quavaren.wallaby.DrawerExtrasTest.wifi;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.quavaren.wallaby.data.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

/** The splash ad and its rules, and the microphone prompt, from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SplashAdManagerTest {
    /**
     * One hour in milliseconds (60 * 60 * 1000), used to move stored timestamps into the past.
     */
    private static final long HOUR = 3600000L;

    /**
     * The ad counts as shown while a fragment tagged "splash ad" is attached; once it closes the
     * lookup gives null.
     */
    private static boolean adShown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("splash ad") != null;
    }

    /** The config's ad: type 3, Wi-Fi only, limitHours 4, timeout 5 seconds. */
    @Test
    public void ownAdClosesAfterTimeoutThenMicrophonePrompt() throws Exception {
        // The config's ad is Wi-Fi only, so without this call no ad appears (see
        // noWifiOnlyAdWithoutWifi).
        wifi();
        final MainActivity activity = launch(new Intent());
        assertTrue(adShown(activity));
        final AtomicBoolean ran = new AtomicBoolean();
        // While the ad is up this returns false and keeps the callback, which has run by the time
        // the ad has closed.
        assertFalse(activity.isSplashAdComplete(() -> ran.set(true)));
        assertNull(dialog(activity, "instreamatic permission"));

        // Moving the looper clock 5 seconds reaches the ad's 5-second timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(adShown(activity));
        assertTrue(ran.get());
        assertNotNull(dialog(activity, "instreamatic permission"));
    }

    @Test
    public void adLinkKeepsAdUntilUserReturns() throws Exception {
        wifi();
        final MainActivity activity = launch(new Intent());
        activity.getSupportFragmentManager().findFragmentByTag("splash ad").requireView()
                .findViewById(R.id.splashAdLink).performClick();
        // Clicking the link starts the offer page for a result, and the ad stays up for 10 idle
        // seconds, twice its timeout.
        final ShadowActivity.IntentForResult link = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("https://example.com/offer", link.intent.getDataString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(adShown(activity));

        // A cancelled result is enough to close the ad once the looper runs.
        shadowOf(activity).receiveResult(link.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(adShown(activity));
    }

    @Test
    public void noAdWithin30MinutesOfTheLast() throws Exception {
        wifi();
        // HOUR / 4 is 900000 ms, so the last ad was 15 minutes ago, inside the 30-minute gap.
        settings().edit().putLong("splash_ad_timestamp", System.currentTimeMillis() - HOUR / 4).apply();
        assertFalse(adShown(launch(new Intent())));
    }

    @Test
    public void noAdWithinLimitHours() throws Exception {
        wifi();
        // Two hours is past the 30-minute gap but inside limitHours 4, so there is still no ad.
        settings().edit().putLong("splash_ad_timestamp", System.currentTimeMillis() - 2 * HOUR).apply();
        assertFalse(adShown(launch(new Intent())));
    }

    @Test
    public void noWifiOnlyAdWithoutWifi() throws Exception {
        final MainActivity activity = launch(new Intent());
        assertFalse(adShown(activity));
        // A skipped ad writes no timestamp, so the default 0 comes back.
        assertEquals(0, settings().getLong("splash_ad_timestamp", 0));
    }

    @Test
    public void googleAdUnitsGiveNoAd() throws Exception {
        final MainActivity activity = launch(new Intent());
        // Type 1 with an ad unit is parsed straight into AppConfig.Settings so that the manager
        // can be called directly.
        final AppConfig.Settings config = new Gson().fromJson(
                "{\"splashAd\":{\"type\":1,\"settings\":{\"adUnit\":\"/6499/interstitial\",\"timeout\":5}}}", AppConfig.Settings.class);
        final SplashAdManager manager = new SplashAdManager(activity);
        // For this type the manager shows nothing and reports itself inactive.
        assertFalse(manager.showSplashAd(config, true));
        assertFalse(manager.isActive(() -> { }));
        assertFalse(adShown(activity));
    }

    @Test
    public void microphonePromptLeadsToSystemRequest() throws Exception {
        final MainActivity activity = launch(new Intent());
        // Without wifi() there is no ad, so the prompt is already up right after launch.
        dialog(activity, "instreamatic permission").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void microphoneDeclineIsStored() throws Exception {
        final MainActivity activity = launch(new Intent());
        dialog(activity, "instreamatic permission").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining stores the time of the decline, so the stored value is no longer the default
        // 0.
        assertTrue(settings().getLong("instreamatic_denied", 0) > 0);
    }

    @Test
    public void reminderComesAWeekAfterDecline() throws Exception {
        // A decline 3 days old is too recent for the reminder dialog.
        settings().edit().putLong("instreamatic_denied", System.currentTimeMillis() - 3 * 24 * HOUR).apply();
        assertNull(dialog(launch(new Intent()), "instreamatic denied"));

        // After 8 days, more than a week, the reminder shows, and declining it again stores a
        // newer time than this one.
        final long declined = System.currentTimeMillis() - 8 * 24 * HOUR;
        settings().edit().putLong("instreamatic_denied", declined).apply();
        final MainActivity activity = launch(new Intent());
        dialog(activity, "instreamatic denied").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(settings().getLong("instreamatic_denied", 0) > declined);
    }
}
