/*
 * Drives the settings screen under Robolectric against the local server's app config. setUp reads
 * the config JSON as text and registers a receiver that collects setting-change broadcasts. Most
 * tests rewrite that text with string replacements before open() builds the settings feature
 * inside FragmentContainerActivity. Helpers read the list adapter's items as SettingType rows,
 * build row views on demand through getView, and click rows or dialog entries, idling the main
 * looper after each step so posted work runs. Every activity started goes into _opened so tearDown
 * can destroy it, and the collected broadcasts let tests check the last value sent for each
 * setting.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nielsen.app.sdk.AppSdk;
import com.quavaren.push.Jacapush;
import com.quavaren.view.ColorableSwitch;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AppSettings.SettingType;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.quavaren.wallaby.util.Installation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import server.LocalServer;
import server.PushHandler;

import static com.quavaren.wallaby.feature.AppSettings.SettingType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings feature of the local server's config: one test opens it from MainActivity's menu, the
 * other tests as the app opens a full-screen feature (its fragment in FragmentContainerActivity
 * with the config), so each can change the feature's flags and apis.
 */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsFragmentTest {

    private final Application _app = RuntimeEnvironment.getApplication();
    /**
     * Every setting-change intent the receiver hears, in arrival order; lastBroadcast scans it for
     * the newest of one type.
     */
    private final List<Intent> _broadcasts = new ArrayList<>();
    /**
     * Raw JSON text of the server's config. Tests pass edited copies to open, and String.replace
     * leaves the text unchanged when its target does not match exactly.
     */
    private String _config;
    /**
     * The "settings" preferences file that the feature classes' static getters read, so assertions
     * see what the switches stored.
     */
    private SharedPreferences _prefs;
    private FragmentContainerActivity _activity;
    private AppSettingsFragment _fragment;
    private ListView _list;
    /**
     * The web page activity built by openStartedWebPage; nielsenOptOutEvents reads its result code
     * and data back from it.
     */
    private Activity _web;
    /**
     * The intent that started the web page, kept so its result can be delivered to the settings
     * activity as the answer to that request.
     */
    private Intent _webRequest;
    /**
     * Controllers of every activity started through start(), run down in tearDown.
     */
    private final List<ActivityController<?>> _opened = new ArrayList<>();
    /**
     * Receives all setting changes this test class listens to; it only records them.
     */
    private final BroadcastReceiver _receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            _broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        LocalServer.ensureStarted();
        // Reads the whole file as UTF-8 text rather than parsing it, so each test can edit the
        // JSON as a string before open() parses it.
        _config = new String(Files.readAllBytes(new File(LocalServer.DATA, "appconfig/com.quavaren.wallaby/1.json").toPath()), StandardCharsets.UTF_8);
        _prefs = _app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        // The setting argument is null here, yet lastBroadcast later looks up AUTOSTART,
        // GOOGLE_PRIVACY, PLAYBACK_QUALITY and WEATHER_UNIT from this receiver, so the tests rely
        // on it hearing every type.
        AppSettings.registerSettingChangeReceiverForSetting(_app, null, _receiver);
    }

    /**
     * Stops what a test opened, so its receivers hear no broadcasts of later tests.
     */
    @After
    public void tearDown() {
        // Removed directly from the local broadcast manager, where the AppSettings helper
        // registered it.
        LocalBroadcastManager.getInstance(_app).unregisterReceiver(_receiver);
        for (ActivityController<?> controller : _opened) {
            // Pause, stop and destroy, in lifecycle order, for each activity a test started.
            controller.pause().stop().destroy();
        }
    }

    private <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup() creates, starts and resumes the activity and makes it visible.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        _opened.add(controller);
        // Lets work the activity posted during setup, such as binding its list, finish before the
        // caller reads views.
        idle();
        return controller.get();
    }

    private void open(String config) {
        AppConfig appConfig = AppConfig.fromJson(config);
        // Takes the first APP_SETTINGS feature; get(0) throws if the edited config no longer has
        // one.
        Feature feature = appConfig.getFeaturesOfType(Feature.FeatureType.APP_SETTINGS).get(0);
        // Only this fragment's class name and arguments go into the intent below, so this instance
        // is never attached.
        Fragment fragment = feature.fragmentForContainer(_app, null, false);
        Bundle bundle = new Bundle(1);
        // The parsed config travels inside a Bundle stored under the same key as the extra.
        bundle.putParcelable("com.quavaren.wallaby.APP_CONFIG", appConfig);
        Intent intent = FragmentContainerActivity.createIntent(_app, fragment.getClass().getName(), fragment.getArguments())
                .putExtra("com.quavaren.wallaby.APP_CONFIG", bundle);
        _activity = start(FragmentContainerActivity.class, intent);
        // Looked up by container id, which only works after start() has run setup and idled.
        _fragment = (AppSettingsFragment) _activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
        _list = _fragment.getView().findViewById(R.id.appSettingsList);
    }

    private static void idle() {
        // Runs only tasks already due on the main looper without moving its clock, unlike
        // MainActivityTest.idle, which advances one second.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every adapter item is cast to SettingType; the list order is the order on screen.
     */
    private List<SettingType> rows() {
        List<SettingType> rows = new ArrayList<>();
        for (int i = 0; i < _list.getAdapter().getCount(); i++) {
            rows.add((SettingType) _list.getAdapter().getItem(i));
        }
        return rows;
    }

    private View row(SettingType type) {
        // Builds a fresh view for the row instead of reading a child of the ListView, so it works
        // for rows that were never laid out. type must be among rows().
        return _list.getAdapter().getView(rows().indexOf(type), null, _list);
    }

    private ColorableSwitch toggle(SettingType type) {
        return row(type).findViewById(R.id.settingsItemToggleLayout);
    }

    private String value(SettingType type) {
        return ((TextView) row(type).findViewById(R.id.settingsItemValue)).getText().toString();
    }

    private void click(SettingType type) {
        int position = rows().indexOf(type);
        // The position is passed as both position and id, together with a freshly built row view;
        // the fragment's click listener decides what opens.
        _list.performItemClick(row(type), position, position);
        idle();
    }

    private AlertDialog dialog() {
        // The list dialog is a child fragment of the settings fragment tagged "list"; when none is
        // shown this throws NullPointerException at getDialog.
        DialogFragment dialog = (DialogFragment) _fragment.getChildFragmentManager().findFragmentByTag("list");
        return (AlertDialog) dialog.getDialog();
    }

    private void pick(int index) {
        // Clicks a dialog entry with no view. index is zero-based, so pick(1) chooses the second
        // entry.
        dialog().getListView().performItemClick(null, index, index);
        idle();
    }

    private Intent lastBroadcast(SettingType type) {
        Intent last = null;
        // Scans to the end without breaking, so the newest match wins. Returns null when no
        // broadcast of that type was heard.
        for (Intent intent : _broadcasts) {
            if (AppSettings.getSettingTypeFromBroadcast(intent) == type) {
                last = intent;
            }
        }
        return last;
    }

    @Test
    public void openedFromMenuRowsInOrder() {
        // MainActivity needs a binder to bind MediaService to before it starts.
        MainActivityTest.bindMediaService();
        final MainActivity main = start(MainActivity.class, new Intent(_app, MainActivity.class));
        // The drawer gets an adapter only once the config has arrived and the menu is built. await
        // polls until then and fails after 15 seconds.
        MainActivityTest.await(() -> main.findViewById(R.id.leftDrawer) instanceof ListView && ((ListView) main.findViewById(R.id.leftDrawer)).getAdapter() != null);
        // Menu position 1 is the settings feature in this config.
        main.onMenuItemClick(1);
        idle();
        Fragment home = main.getSupportFragmentManager().findFragmentById(R.id.mainFullscreenContent);
        // Opened from the menu, the settings fragment sits in the home FeatureContainerFragment's
        // child container rather than in FragmentContainerActivity.
        _fragment = (AppSettingsFragment) home.getChildFragmentManager().findFragmentById(R.id.featureContainerContent);
        _list = _fragment.getView().findViewById(R.id.appSettingsList);
        // Subscriptions show once push is on and the push server's topics are known.
        MainActivityTest.await(() -> rows().contains(PUSH_SUBSCRIPTIONS));
        // Full row order for the unedited config, including subscriptions right after the push
        // switch.
        assertEquals(Arrays.asList(PUSH_NOTIFICATIONS, PUSH_SUBSCRIPTIONS, WEATHER, WEATHER_UNIT, AUTOSTART, REMEMBER_LAST_STREAM,
                AUTOPLAY_AUDIO, AUTOPLAY_VIDEO, PLAYBACK_QUALITY, QUANTCAST_PRIVACY, NIELSEN_OPT_OUT), rows());
    }

    @Test
    public void weatherUnitOnlyWithWeather() {
        // With weather off in the config, both the weather switch and the unit row that depends on
        // it disappear.
        open(_config.replace("\"weather\": true", "\"weather\": false"));
        assertFalse(rows().contains(WEATHER));
        assertFalse(rows().contains(WEATHER_UNIT));
    }

    @Test
    public void switchesStoreTheirOwnersPreferenceAndBroadcast() {
        // Prepends a GOOGLE_ANALYTICS entry to the apis array, which makes the GOOGLE_PRIVACY row
        // appear.
        open(_config.replace("\"apis\": [", "\"apis\": [ { \"type\": \"GOOGLE_ANALYTICS\" },"));
        // Privacy rows come last, in the order Quantcast, Google, Nielsen.
        assertEquals(Arrays.asList(QUANTCAST_PRIVACY, GOOGLE_PRIVACY, NIELSEN_OPT_OUT), rows().subList(rows().size() - 3, rows().size()));
        // Each toggle comes from a freshly built row, so this also checks that getView attaches a
        // working listener that writes the preference.
        for (SettingType type : new SettingType[]{AUTOSTART, REMEMBER_LAST_STREAM, AUTOPLAY_AUDIO, AUTOPLAY_VIDEO, WEATHER}) {
            toggle(type).setChecked(true);
        }
        // Turned off rather than on, so a false value must be both stored and broadcast.
        toggle(GOOGLE_PRIVACY).setChecked(false);
        // Local broadcasts are delivered through the main looper, so idling lets _receiver hear
        // them before lastBroadcast reads _broadcasts.
        idle();
        assertTrue(AudioPlayer.isAutostartAllowed(_prefs));
        assertTrue(AudioPlayer.isRememberLastStreamEnabled(_prefs));
        assertTrue(AudioRssFeed.isAudioAutoPlayEnabled(_prefs));
        assertTrue(VideoRssFeed.isVideoAutoPlayEnabled(_prefs));
        assertTrue(WeatherFragment.isWeatherEnabled(_prefs));
        assertFalse(GoogleAnalytics.isGoogleAnalyticsEnabled(_prefs));
        // Only the newest broadcast of each of these two types is checked.
        assertEquals(Boolean.TRUE, AppSettings.getBooleanValueFromBroadcast(lastBroadcast(AUTOSTART)));
        assertEquals(Boolean.FALSE, AppSettings.getBooleanValueFromBroadcast(lastBroadcast(GOOGLE_PRIVACY)));
    }

    @Test
    public void pushSwitchTurnsPushOffAndOnWithSubscriptionsRow() {
        open(_config);
        // Waits until the row exists, so its removal below is a real change.
        MainActivityTest.await(() -> rows().contains(PUSH_SUBSCRIPTIONS));
        // No idle follows: the push state and the row list are expected to change inside the
        // switch's listener itself.
        toggle(PUSH_NOTIFICATIONS).setChecked(false);
        assertFalse(Jacapush.getInstance().isEnabled());
        assertFalse(rows().contains(PUSH_SUBSCRIPTIONS));
        toggle(PUSH_NOTIFICATIONS).setChecked(true);
        assertTrue(Jacapush.getInstance().isEnabled());
        // The row comes back at index 1, right after PUSH_NOTIFICATIONS at index 0.
        assertEquals(1, rows().indexOf(PUSH_SUBSCRIPTIONS));
    }

    @Test
    public void subscriptionsDialogSendsChangedTopics() {
        open(_config);
        MainActivityTest.await(() -> rows().contains(PUSH_SUBSCRIPTIONS));
        // The installation identifier keys this device's subscriptions on the local push server.
        final String device = Installation.getIdentifier(_app);
        // A copy of the server's current map, so the expected state can be edited without touching
        // the server's.
        Map<String, Boolean> expected = new HashMap<>(PushHandler.subscriptions(device));
        click(PUSH_SUBSCRIPTIONS);
        // Entry 1 of the dialog list is the "Contests" topic, whose key on the server is
        // "contests".
        assertEquals("Contests", dialog().getListView().getAdapter().getItem(1));
        pick(1);
        // Only the positive button sends the changed topics.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Expects the contests flag inverted; an absent entry counts as false, so for example null
        // becomes true.
        expected.put("contests", !Boolean.TRUE.equals(expected.get("contests")));
        // The update reaches the server asynchronously, so await polls until the maps match.
        MainActivityTest.await(() -> expected.equals(PushHandler.subscriptions(device)));
    }

    @Test
    public void reusedRowDoesNotFlipItsPreviousSetting() {
        // Autostart is stored as on before the screen opens.
        AudioPlayer.setAutostartAllowed(_prefs, true);
        open(_config);
        View autostartRow = row(AUTOSTART);
        // Binds the autostart row's view again as the REMEMBER_LAST_STREAM row, as a ListView does
        // when it recycles a view. Setting the switch to the new row's state must not fire the old
        // row's listener and flip autostart.
        _list.getAdapter().getView(rows().indexOf(REMEMBER_LAST_STREAM), autostartRow, _list);
        assertTrue(AudioPlayer.isAutostartAllowed(_prefs));
        assertFalse(AudioPlayer.isRememberLastStreamEnabled(_prefs));
        // The recycled switch now shows remember-last-stream's false state.
        assertFalse(((ColorableSwitch) autostartRow.findViewById(R.id.settingsItemToggleLayout)).isChecked());
    }

    @Test
    public void playbackQualityDialog() {
        open(_config);
        click(PLAYBACK_QUALITY);
        // Entry 1 is HIGH. The preference holds the enum, while the broadcast carries its name as
        // a string.
        pick(1);
        assertEquals(AudioPlayer.StreamQuality.HIGH, AudioPlayer.getStreamQuality(_prefs));
        // value() builds the row again, so this reads the adapter's current state rather than an
        // old view.
        assertEquals(_app.getString(R.string.playback_quality_high_short), value(PLAYBACK_QUALITY));
        assertEquals("HIGH", AppSettings.getStringValueFromBroadcast(lastBroadcast(PLAYBACK_QUALITY)));
    }

    @Test
    public void weatherUnitDialog() {
        open(_config);
        // Before any choice this config shows Fahrenheit.
        assertEquals(_app.getString(R.string.feature_app_settings_weather_unit_f), value(WEATHER_UNIT));
        click(WEATHER_UNIT);
        // Entry 0 is Celsius.
        pick(0);
        assertTrue(WeatherFragment.isWeatherUnitCelcius(_prefs, false));
        assertEquals(_app.getString(R.string.feature_app_settings_weather_unit_c), value(WEATHER_UNIT));
        // Read back as a boolean, the unit broadcast gives true once Celsius is chosen.
        assertEquals(Boolean.TRUE, AppSettings.getBooleanBroadcastValueForSetting(WEATHER_UNIT, lastBroadcast(WEATHER_UNIT)));
    }

    @Test
    public void quantcastPrivacyOpensWebPage() {
        open(_config);
        // The click starts a web page for result with request code 7374; Robolectric only records
        // the start, so openStartedWebPage builds that page by hand.
        click(QUANTCAST_PRIVACY);
        WebView webView = openStartedWebPage(7374);
        // The page loads the site address kept in string resources.
        assertEquals(_app.getString(R.string.feature_app_settings_quantcast_website), shadowOf(webView).getLastLoadedUrl());
    }

    private WebView openStartedWebPage(int requestCode) {
        // The next activity the settings activity started for result; started is null, and the
        // next line throws, when nothing was started.
        ShadowActivity.IntentForResult started = shadowOf(_activity).getNextStartedActivityForResult();
        // The fragment's request code travels in the low 16 bits.
        assertEquals(requestCode, started.requestCode & 0xffff);
        // Builds the web page activity from the very intent the fragment started.
        _web = start(FragmentContainerActivity.class, started.intent);
        _webRequest = started.intent;
        return _web.findViewById(R.id.webLinkWebView);
    }

    @Test
    public void nielsenWithoutPageShowsAlert() {
        // With an empty appId the click shows an alert instead of starting the opt-out page.
        open(_config.replace("\"appId\": \"P00000000-0000-0000-0000-000000000000\"", "\"appId\": \"\""));
        click(NIELSEN_OPT_OUT);
        assertNotNull(_fragment.getChildFragmentManager().findFragmentByTag("alert"));
        // Nothing was started for result.
        assertNull(shadowOf(_activity).getNextStartedActivityForResult());
    }

    /**
     * Opens the Nielsen page, lets it navigate to url and hands its result back; returns the
     * descriptions of the SDK's opt-out events.
     */
    private List<String> nielsenOptOutEvents(String url) {
        open(_config);
        click(NIELSEN_OPT_OUT);
        // The Nielsen page uses request code 7373, while the Quantcast page uses 7374.
        WebView webView = openStartedWebPage(7373);
        // Feeds url to the page's WebViewClient as if the page navigated there; the page sets its
        // activity result from that.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        // Delivers the page's result code and data to the settings activity under the original
        // request, from where it reaches the fragment.
        shadowOf(_activity).receiveResult(_webRequest, shadowOf(_web).getResultCode(), shadowOf(_web).getResultIntent());
        List<String> events = new ArrayList<>();
        // SDK events are read back from Robolectric's captured log under this tag; only lines
        // ending in the opt-out event code in parentheses count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("nielsen sdk event")) {
            if (item.msg.endsWith("(" + AppSdk.EVENT_OPT_OUT + ")")) {
                events.add(item.msg);
            }
        }
        return events;
    }

    @Test
    public void nielsenPageResultGoesToSdk() {
        assertEquals(Arrays.asList("opted out (2002)"), nielsenOptOutEvents("nielsenappsdk://1"));
    }

    @Test
    public void nielsenResultWithoutSdkPrefixIsDropped() {
        // An address with another scheme leads to no opt-out event at all.
        assertEquals(0, nielsenOptOutEvents("nielsen://elsewhere").size());
    }

    @Test
    public void creditsSendMail() {
        open(_config);
        _fragment.getView().findViewById(R.id.appSettingsEmail).performClick();
        // The mail intent is wrapped in a chooser started for result; the ACTION_SENDTO intent is
        // the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(_activity).getNextStartedActivityForResult().intent;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + _app.getString(R.string.feature_app_settings_email), mail.getDataString());
        assertEquals(_app.getString(R.string.feature_app_settings_email_subject_format, "Wallaby"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The mail body must contain the version text shown on the screen.
        String version = ((TextView) _fragment.getView().findViewById(R.id.appSettingsVersion)).getText().toString();
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(version));
    }

    @Test
    public void titleVersionAndCreditsFollowFlags() {
        open(_config);
        View view = _fragment.getView();
        assertEquals("Settings", ((TextView) view.findViewById(R.id.appSettingsTitle)).getText().toString());
        assertEquals(View.VISIBLE, view.findViewById(R.id.appSettingsVersion).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.appSettingsEmail).getVisibility());

        // This second open replaces the fragment and view fields; the first activity stays in
        // _opened and is destroyed in tearDown. With versioning, show_title and the credits off,
        // all five views are GONE.
        open(_config.replace("\"versioning\": true", "\"versioning\": false, \"show_title\": false").replace("\"quavaren_credits\": true", "\"quavaren_credits\": false"));
        view = _fragment.getView();
        for (int id : new int[]{R.id.appSettingsTitle, R.id.appSettingsVersion, R.id.appSettingsLogo, R.id.appSettingsCreatedBy, R.id.appSettingsEmail}) {
            assertEquals(View.GONE, view.findViewById(id).getVisibility());
        }
    }

    @Test
    public void broadcastFromElsewhereUpdatesRow() {
        open(_config);
        // Sent the way another part of the app would send it; the fragment's own receiver must
        // update the matching rows.
        AppSettings.broadcastSettingChange(_app, AUTOPLAY_VIDEO, true);
        AppSettings.broadcastSettingChange(_app, PLAYBACK_QUALITY, "LOW");
        // Lets the local broadcasts reach the fragment's receiver before the rows are rebuilt for
        // checking.
        idle();
        assertTrue(toggle(AUTOPLAY_VIDEO).isChecked());
        assertEquals(_app.getString(R.string.playback_quality_low_short), value(PLAYBACK_QUALITY));
    }

    @Test
    public void ownEchoIsSkippedOnce() {
        open(_config);
        MainActivityTest.await(() -> rows().contains(PUSH_SUBSCRIPTIONS));
        // Lets the list lay out its rows; binding an "on" row sends its change too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
        // A one-element array so the anonymous observer can change the count.
        final int[] changes = {0};
        _list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // The switch's own change comes back to the fragment as a broadcast. It must be skipped
        // once, so the adapter reports no change.
        toggle(AUTOSTART).setChecked(true);
        idle();
        assertEquals(0, changes[0]);
        // A change from elsewhere is no echo: the list refreshes exactly once and the switch shows
        // false.
        AppSettings.broadcastSettingChange(_app, AUTOSTART, false);
        idle();
        assertEquals(1, changes[0]);
        assertFalse(toggle(AUTOSTART).isChecked());
    }

    @Test
    public void settingBroadcastApi() {
        final List<Intent> heard = new ArrayList<>();
        // Registers for WEATHER_UNIT only, so the WEATHER broadcast below is filtered out.
        AppSettings.registerSettingChangeReceiverForSettings(_app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, WEATHER_UNIT);
        AppSettings.broadcastSettingChange(_app, WEATHER, true);
        // The unit is sent here as the string "c", whereas weatherUnitDialog reads the row's own
        // broadcast as a boolean.
        AppSettings.broadcastSettingChange(_app, WEATHER_UNIT, "c");
        idle();
        // Exactly one intent arrived, the WEATHER_UNIT one.
        assertEquals(1, heard.size());
        assertEquals(WEATHER_UNIT, AppSettings.getSettingTypeFromBroadcast(heard.get(0)));
        assertEquals("c", AppSettings.getBroadcastValueForSetting(WEATHER_UNIT, heard.get(0)));
        // Asking for a setting other than the one the intent carries gives null.
        assertNull(AppSettings.getBroadcastValueForSetting(WEATHER, heard.get(0)));
    }
}
