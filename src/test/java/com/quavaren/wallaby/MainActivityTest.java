/*
 * Checks how MainActivity builds itself from the app config the local server serves: colours and
 * menu, missing or cached config, status values, navigation and back order, deep and push links,
 * sharing, the registration session, the advertising id and Play services resolution. setUp binds
 * a real MediaService first, and launch() waits until either an alert or a menu adapter exists.
 * Several tests hand a changed config straight to onResponse through config(), which edits the
 * server's JSON file with another status and an optional extra feature or apis. await, idle,
 * bindMediaService and config are static and are also used from the other test classes.
 */
package com.quavaren.wallaby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jacobsmedia.view.AlertDialogFragment;
import com.quavaren.media.MediaService;
import com.quavaren.push.model.Message;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureContainerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import server.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A deep link that this config maps to the settings feature, as deepLinkBeforeConfig shows.
     */
    private static final String HOME_LINK = "jav4-wallaby://settings";
    /**
     * Controller of the activity launched last; each launch overwrites it, and earlier activities
     * are not destroyed here.
     */
    private ActivityController<MainActivity> _controller;

    @Before
    public void setUp() {
        LocalServer.ensureStarted();
        bindMediaService();
    }

    /**
     * Robolectric binds no service by itself: the activity gets the real MediaService's binder, as
     * on a device.
     */
    static void bindMediaService() {
        final Application application = RuntimeEnvironment.getApplication();
        final MediaService service = Robolectric.buildService(MediaService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, MediaService.class),
                service.onBind(new Intent(application, MediaService.class)));
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that stopped the server.
        LocalServer.ensureStarted();
    }

    // Config from the server (credentials checked there), toolbar, menu and home container.
    @Test
    public void buildsScreenFromServerConfig() {
        final MainActivity activity = launch(new Intent());
        assertNull(alert(activity));
        // Exact ARGB values read back from the toolbar and menu background drawables.
        assertEquals(0xFF1B3A5C, ((ColorDrawable) activity._toolbar.getBackground()).getColor());
        assertEquals(0xFF24476E, ((ColorDrawable) activity._menuContainer.getBackground()).getColor());
        // Two menu entries, with the settings feature at index 1.
        assertEquals(2, menu(activity).getAdapter().getCount());
        assertEquals("Settings", ((Feature) menu(activity).getAdapter().getItem(1)).getName());
        // The home container's own list shows settings first.
        final ListView children = home(activity).getView().findViewById(R.id.featureContainerList);
        assertEquals("Settings", ((Feature) children.getAdapter().getItem(0)).getName());
        // The logo is loaded asynchronously, so it is awaited last.
        await(() -> activity._toolbar.getLogo() != null);
    }

    // Server down and nothing cached: a dialog that cannot be cancelled and finishes.
    @Test
    public void noConfigDialogFinishes() throws Exception {
        stopServer();
        final MainActivity activity = launch(new Intent());
        // Not cancelable, so it can only be left through its button, which finishes the activity.
        assertFalse(alert(activity).isCancelable());
        click(alert(activity), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    // Server down with an earlier config cached: the screen comes from the cache.
    @Test
    public void cachedConfigWhenServerDown() throws Exception {
        launch(new Intent());
        // The first activity is run down before the server stops, so the second launch starts
        // fresh.
        _controller.pause().stop().destroy();
        stopServer();
        final MainActivity activity = launch(new Intent());
        assertNull(alert(activity));
        assertEquals(2, menu(activity).getAdapter().getCount());
    }

    // Status 0 disables, 2 offers an update over the normal screen, 3 requires it.
    @Test
    public void statusSwitch() {
        final int[] statuses = {0, 2, 3};
        for (int status : statuses) {
            final MainActivity activity = launch(new Intent());
            final Fragment home = home(activity);
            // Hands a config with the given status straight to the activity, as if the server had
            // answered with it.
            activity.onResponse(config(status, null, null));
            idle();
            // Only status 2 rebuilds the screen, so the home fragment is a new instance; for 0 and
            // 3 it stays the same one.
            assertEquals("status " + status, status == 2, home != home(activity));
            final AlertDialogFragment alert = alert(activity);
            // Status 2 gives a cancelable alert and the activity stays; 0 and 3 give a fixed alert
            // whose button finishes the activity.
            assertEquals(status == 2, alert.isCancelable());
            click(alert, DialogInterface.BUTTON_POSITIVE);
            assertEquals(status != 2, activity.isFinishing());
        }
    }

    // Drawer navigation and the back order: menu key, menu taps, full screen features, drawer,
    // inner stack, leave.
    @Test
    public void drawerNavigationAndBackOrder() {
        final MainActivity activity = launch(new Intent());
        // The menu key opens the drawer; frames() runs its animation to the end.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        frames(activity);
        assertTrue(activity._drawerLayout.isDrawerOpen(Gravity.START));
        activity.onMenuItemClick(1);
        frames(activity);
        assertTrue(content(activity) instanceof AppSettingsFragment);
        assertFalse(activity._drawerLayout.isDrawerOpen(Gravity.START));
        // Item 0 goes home, which leaves the content container empty.
        activity.onMenuItemClick(0);
        idle();
        assertNull(content(activity));

        activity.onMenuItemClick(1);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        frames(activity);
        // With a feature open and the drawer open, back closes the drawer first, then pops the
        // feature, and only the third back finishes.
        activity.onBackPressed();
        frames(activity);
        assertFalse(activity._drawerLayout.isDrawerOpen(Gravity.START));
        assertNotNull(content(activity));
        activity.onBackPressed();
        idle();
        assertNull(content(activity));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // Adds a full screen feature, picked as the second feature with parent 1.
        final Feature fullscreen = config(1, "{id:9,name:About,type:APP_SETTINGS,displayType:HOME_SCREEN,"
                + "detailDisplayType:FULLSCREEN,labelId:1,sortOrder:5}", null).getFeaturesWithParent(1).get(1);
        // Selecting it starts FragmentContainerActivity with the config bundle rather than filling
        // the home container.
        fullscreen.onSelected(activity, activity);
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(FragmentContainerActivity.class.getName(), started.getComponent().getClassName());
        assertNotNull(started.getBundleExtra("com.quavaren.wallaby.APP_CONFIG"));
    }

    // A deep link that arrives before the config opens its feature once the config is there;
    // an unknown one is logged and ignored.
    @Test
    public void deepLinkBeforeConfig() {
        // The deep link is in the launch intent, so it arrives before the config has loaded.
        final MainActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME_LINK)));
        idle();
        assertTrue(content(activity) instanceof AppSettingsFragment);
        activity.onBackPressed();
        // An unknown host arrives by new intent; nothing opens and the log records it.
        _controller.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jav4-wallaby://nowhere"))).resume();
        idle();
        assertNull(content(activity));
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals("Invalid feature link: nowhere")));
    }

    // A push click with a deep link opens the feature, one with a web link opens the
    // page in the home colours.
    @Test
    public void pushLinkOpensFeatureOrWebPage() {
        final MainActivity activity = launch(pushIntent(HOME_LINK));
        idle();
        assertTrue(content(activity) instanceof AppSettingsFragment);
        // The web link arrives by new intent; the page activity is then built by hand from the
        // intent the activity started.
        _controller.pause().newIntent(pushIntent("http://127.0.0.1:8480/news")).resume();
        final Intent started = shadowOf(activity).getNextStartedActivity();
        final FragmentContainerActivity web = Robolectric.buildActivity(FragmentContainerActivity.class, started).setup().get();
        final WebView webView = web.findViewById(R.id.webLinkWebView);
        assertEquals("http://127.0.0.1:8480/news", shadowOf(webView).getLastLoadedUrl());
        assertEquals(0xFFF5F7FA, shadowOf(webView).getBackgroundColor());
    }

    // shareItem opens a chooser with the text and the link.
    @Test
    public void shareOpensChooser() {
        final MainActivity activity = launch(new Intent());
        activity.shareItem(new Shareable() {
            public String getShareText() { return "Morning show"; }
            public String getShareLink() { return "http://127.0.0.1:8480/show"; }
        });
        final Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Text and link are joined with a single space.
        assertEquals("Morning show http://127.0.0.1:8480/show", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // The registration session and the registration_required filter: the session starts with a registration API and
    // feature; login locks and unlocks the drawer; without a client those features are hidden.
    @Test
    public void registrationSessionAndFilter() {
        // A feature flagged registration_required in its extras; the unquoted keys parse because
        // Gson's JsonParser reads leniently.
        final String feature = "{id:7,name:Members,type:REGISTRATION,displayType:MENU_ITEM,labelId:1,sortOrder:3,extras:{registration_required:true}}";
        MainActivity activity = launch(new Intent());
        // Without a REGISTRATION api there is no client and the flagged feature stays hidden, so
        // the menu keeps 2 entries.
        activity.onResponse(config(1, feature, null));
        idle();
        assertNull(activity.getRegistrationClient());
        assertEquals(2, menu(activity).getAdapter().getCount());

        activity = launch(new Intent());
        // With the api a client exists and the feature shows as the third entry.
        activity.onResponse(config(1, feature, "[{type:REGISTRATION}]"));
        idle();
        assertNotNull(activity.getRegistrationClient());
        assertEquals(3, menu(activity).getAdapter().getCount());
        // Tapping it locks the drawer closed at once; after idling, the drawer is unlocked again.
        activity.onMenuItemClick(2);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, activity._drawerLayout.getDrawerLockMode(Gravity.START));
        idle();
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, activity._drawerLayout.getDrawerLockMode(Gravity.START));
    }

    // The loader hands Play services' answer (none on this host) to the application.
    @Test
    public void advertisingIdFromLoader() {
        final WallabyApplication application = (WallabyApplication) RuntimeEnvironment.getApplication();
        // Seeds an id that the loader then replaces with Play services' missing answer, so the id
        // the activity reports becomes null.
        application.setAdvertisingIdInfo(new AdvertisingIdClient.Info("ad-id", false));
        final MainActivity activity = launch(new Intent());
        await(() -> activity.getAdvertisingId(false) == null);
    }

    // A resolution result reaches the fragment that asked, once.
    @Test
    public void playServicesResolutionResultToFragment() throws Exception {
        final MainActivity activity = launch(new Intent());
        final int[] results = new int[1];
        final Fragment fragment = new Fragment() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                results[0]++;
            }
        };
        // Recent Android versions require a mutability flag on PendingIntents.
        final PendingIntent resolution = PendingIntent.getActivity(activity, 0, new Intent(activity, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Request code 41 ties the resolution's result to this fragment.
        activity.startResolutionForResult(fragment, new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "resolve", resolution), 41);
        // Two results with the same code arrive, and only the first reaches the fragment.
        activity.onActivityResult(41, Activity.RESULT_OK, null);
        activity.onActivityResult(41, Activity.RESULT_OK, null);
        assertEquals(1, results[0]);
    }

    private MainActivity launch(Intent intent) {
        // setClass points any intent, whether empty, a view link or a push message, at
        // MainActivity.
        _controller = Robolectric.buildActivity(MainActivity.class, intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        final MainActivity activity = _controller.get();
        // Either an alert or a menu adapter means the config attempt has finished, failed or not.
        await(() -> alert(activity) != null || menu(activity).getAdapter() != null);
        return activity;
    }

    /**
     * Polls every 20 ms of wall time, idling one second of looper time each round, and fails with
     * "timed out" once 15 seconds of wall time have passed.
     */
    static void await(BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        // Advances the looper clock by one second, so delayed posts due within that second run
        // too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Runs the frames of the drawer animation, which settles while the window is drawn.
     */
    private static void frames(MainActivity activity) {
        // A 1×1 bitmap is enough to drive drawing.
        final Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // 20 rounds of 50 ms, one second of looper time in all.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    private static Intent pushIntent(String link) {
        // A push message whose data map holds only linkUrl.
        return new Intent().putExtra("com.quavaren.push.EXTRA_PUSH_MESSAGE", new Message(Collections.singletonMap("linkUrl", link)));
    }

    private static ListView menu(MainActivity activity) {
        return activity.findViewById(R.id.leftDrawer);
    }

    private static AlertDialogFragment alert(MainActivity activity) {
        return (AlertDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("alert");
    }

    private static FeatureContainerFragment home(MainActivity activity) {
        return (FeatureContainerFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent);
    }

    private static Fragment content(MainActivity activity) {
        // The feature shown inside the home container, or null when none is open.
        return home(activity).getChildFragmentManager().findFragmentById(R.id.featureContainerContent);
    }

    private static void click(AlertDialogFragment alert, int button) {
        ((AlertDialog) alert.getDialog()).getButton(button).performClick();
        idle();
    }

    /**
     * The server's config with another status and optionally one more feature and other apis.
     */
    static AppConfig config(int status, String feature, String apis) {
        try {
            // Reads the file anew on each call, so edits never carry over between calls.
            final JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(
                    new File(LocalServer.DATA, "appconfig/com.quavaren.wallaby/1.json").toPath()), "UTF-8")).getAsJsonObject();
            json.addProperty("status", status);
            if (feature != null) {
                // feature is appended to the features array.
                json.getAsJsonArray("features").add(JsonParser.parseString(feature));
            }
            if (apis != null) {
                // apis replaces the whole apis array.
                json.add("apis", JsonParser.parseString(apis));
            }
            return AppConfig.fromJson(json.toString());
        } catch (java.io.IOException e) {
            // Turns the checked IOException into an AssertionError, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
    }

    /**
     * Takes the local server down, as if the config server could not be reached; tearDown starts
     * it again.
     */
    static void stopServer() {
        LocalServer.stop();
    }
}
