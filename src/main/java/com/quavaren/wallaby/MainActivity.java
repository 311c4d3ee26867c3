/*
 * Runs the app's main screen: a toolbar, a navigation drawer holding the feature menu and a
 * now-playing bar, and a content area filled from a remotely fetched AppConfig. On resume it
 * requests the config through Volley; onResponse, or onErrorResponse when a cached copy exists,
 * applies it by styling the toolbar, building the drawer menu and home fragment, and starting any
 * registration session, then handles a pending deep link, the splash ad and the audio-permission
 * prompt. Playback state comes from a bound MediaService plus two receivers that keep the
 * now-playing bar in step. Fragments, dialogs, back-press interceptors, sharing, push settings and
 * registration callbacks all reach this activity through the interfaces it implements. The
 * _canDoFragments flag stops config work from committing fragments after the instance state has
 * been saved.
 */
package com.quavaren.wallaby;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.net.ConnectivityManagerCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.FacebookSdk;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.quavaren.loader.AdvertisingIdLoader;
import com.quavaren.media.MediaService;
import com.quavaren.push.Jacapush;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.registration.RegistrationFeatureProvider;
import com.quavaren.view.ColorableImageButton;
import com.quavaren.volley.AuthRequest;
import com.quavaren.volley.VolleyErrorWithCachedResponse;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.Facebook;
import com.quavaren.wallaby.api.Localytics;
import com.quavaren.wallaby.api.RegistrationApi;
import com.quavaren.wallaby.api.UrbanAirship;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.data.Shareable;
import com.quavaren.wallaby.data.SplashAdSettings;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;
import com.quavaren.wallaby.feature.Registration;
import com.quavaren.wallaby.feature.SleepTimer;
import com.quavaren.wallaby.util.ActionBarConfigurator;
import com.quavaren.wallaby.util.AnalyticsUtil;
import com.quavaren.wallaby.util.Installation;
import com.quavaren.wallaby.util.NowPlayingBroadcast;
import com.quavaren.wallaby.util.ShareUtil;
import com.jacobsmedia.view.AlertDialogFragment;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;

/**
 * The many interfaces let fragments, Volley requests, the registration client and push handling
 * all call back into this one activity; most of their methods delegate to _appConfig, the
 * application object or the fragment manager.
 */
public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<AdvertisingIdClient.Info>, Response.ErrorListener, Response.Listener<AppConfig>, Jacapush.PushLinkHandler, RegistrationFeatureProvider, VolleyProvider, BackButtonInterceptorInterface, EventTrackerInterface, PlayServicesSupportProvider, ShareProvider, FeatureSupportInterface {
    private static final String TAG = "MainActivity";
    /**
     * Request code that onRequestPermissionsResult matches for the RECORD_AUDIO request started
     * from instreamaticPermissionRequest.
     */
    private static final int REQUEST_CODE_PERMISSION_AUDIO_INSTREAMATIC = 2015;
    /**
     * 1,800,000 ms is 30 minutes: checkSplashAd never shows a splash ad within this span of the
     * last one, whatever hour limit the config sets.
     */
    private static final long MIN_SPLASH_AD_INTERVAL_MS = 1800000L;
    /**
     * Set once checkIntent has handled the current intent; onNewIntent clears it so each new
     * intent is handled once, on the next resume.
     */
    private boolean _hasSeenIntent = false;
    /**
     * The view fields from here to _nowPlayingSleepTimer are filled by inject, which onCreate
     * calls right after setContentView; they are null before that.
     */
    Toolbar _toolbar;
    DrawerLayout _drawerLayout;
    ListView _menuListView;
    View _menuContainer;
    View _nowPlayingContainer;
    ImageView _nowPlayingDivider;
    ColorableImageButton _nowPlayingPlayButton;
    TextView _nowPlayingTitle;
    TextView _nowPlayingDescription;
    NetworkImageView _nowPlayingImage;
    TextView _nowPlayingSleepTimer;
    /**
     * Created by configureMenu only when weather is enabled and a location permission is declared;
     * the drawer callbacks null-check it.
     */
    private WeatherFragment _weatherFragment;
    private ActionBarDrawerToggle _drawerToggle;
    private MenuItemAdapter _menuAdapter;
    private boolean _canDoFragments;
    /**
     * Fragment built from the home feature by configureHome. When it is a
     * FeatureContainerFragment, feature content, back navigation, back-stack clearing and content
     * height go to it instead of the activity's own fragment manager.
     */
    private Fragment _homeFragment;
    private Feature _homeFeature;
    /**
     * Set by startResolutionForResult; onActivityResult forwards a result to it only when the
     * request code matches, and clears it after any result.
     */
    private Fragment _playServicesResolutionFragment;
    private int _playServicesResolutionRequestCode;

    private AppConfig _appConfig;
    private SharedPreferences _sharedPreferences;
    private String _wallabyAppConfigEndpoint;
    private AuthRequest.AuthInfo _authInfo;
    private AnalyticsUtil _analyticsUtil;
    /**
     * A set, so registering the same listener twice keeps one entry; the order in which listeners
     * are notified is unspecified.
     */
    private HashSet<MenuChangeListener> _menuChangeListeners = new HashSet<>();
    /**
     * Used as a stack: addBackButtonInterceptor pushes to the front and onBackPressed calls only
     * the front entry, so the most recently added interceptor takes every back press until it is
     * removed.
     */
    private ArrayDeque<OnBackButtonInterceptedInterface> _backButtonInterceptors = new ArrayDeque<>();
    private RegistrationClient _registrationClient;
    private ShareUtil _shareUtil;

    private MediaService _mediaService;
    /**
     * True only while a bindService call has been accepted and onStop has not yet undone it;
     * onStop unbinds only when this is set, so a bind that was refused is never unbound.
     */
    private boolean _isMediaServiceBound;
    /**
     * Latest now-playing data. It is kept even when the drawer views are missing, so
     * updateNowPlaying and showNowPlaying can use it later.
     */
    private NowPlayingBroadcast _lastNowPlayingBroadcast;
    /**
     * True between loginStarted and loginFinished; it hides the toolbar items and makes back move
     * the task to the background instead of leaving.
     */
    private boolean _isRegistrationLoginActive = false;
    /**
     * A feature link that arrived before the config loaded; onResponse replays it, and
     * showFeatureFromLink clears it once a config exists.
     */
    private String _showFeatureFromLink;
    /**
     * Built on the thread that creates the activity, the main thread; used to defer work until the
     * current callback has returned.
     */
    private final Handler _handler = new Handler();
    private ImageLoader _imageLoader;
    private RequestQueue _requestQueue;
    private SplashAdManager _splashAdManager;

    /**
     * Order matters here: setContentView must come before inject, inject fills _toolbar before
     * setSupportActionBar reads it, and _sharedPreferences must exist before analytics is
     * initialized. The config request itself waits until onResumeFragments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        _splashAdManager = new SplashAdManager(this);
        // Loader id 0 fetches the advertising ID in the background; the result reaches
        // onLoadFinished, which hands it to the application.
        getSupportLoaderManager().initLoader(0, null, this);
        inject(this, this);
        setSupportActionBar(_toolbar);
        _sharedPreferences = getSharedPreferences("settings", MODE_PRIVATE);
        initializeVolley();
        // Builds the auth info and endpoint that requestAppConfig needs, so it has to run before
        // the first onResumeFragments.
        initializeWallaby();
        _analyticsUtil = new AnalyticsUtil(this);
        // Initialized here with false; onResponse initializes it again with true after each config
        // arrives.
        _analyticsUtil.initialize(_sharedPreferences, false);
        // Registered once for the activity's life, so the now-playing bar stays current while
        // another screen is in front; onDestroy unregisters them.
        final IntentFilter intentFilter = new IntentFilter();
        // All four media actions are mapped by _playerReceiver to either a playing or a stopped
        // bar state.
        intentFilter.addAction("com.quavaren.media.BUFFERING");
        intentFilter.addAction("com.quavaren.media.PLAYING");
        intentFilter.addAction("com.quavaren.media.PAUSED");
        intentFilter.addAction("com.quavaren.media.STOPPED");
        LocalBroadcastManager.getInstance(this).registerReceiver(_playerReceiver, intentFilter);

        NowPlayingBroadcast.registerNowPlayingBroadcastReceiver(this, _nowPlayingBroadcastReceiver);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (_drawerToggle != null) {
            // Sync the toggle state after onRestoreInstanceState has occurred.
            _drawerToggle.syncState();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the intent returned by getIntent so checkIntent reads the new one, and resets
        // the flag so it is handled on the next onResumeFragments.
        setIntent(intent);
        _hasSeenIntent = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        _analyticsUtil.onResume(_sharedPreferences);

        // Binds only when no service is held. onStop clears _mediaService after unbinding, so each
        // return to the foreground binds again.
        if (_mediaService == null) {
            Intent intent = new Intent(this, MediaService.class);
            MediaService.safeStart(this);
            // BIND_AUTO_CREATE creates the service if needed; the return value records whether
            // binding was accepted, which onStop checks before unbinding.
            _isMediaServiceBound = bindService(intent, _mediaServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // Fragment transactions are allowed from here until onSaveInstanceState; onResponse and
        // checkSplashAd depend on this flag.
        _canDoFragments = true;

        // The config is requested only while none is held. A request cancelled in onStop, or a
        // response dropped because _canDoFragments was false, is sent again on the next resume.
        if (_appConfig == null) {
            requestAppConfig();
        }

        // checkIntent runs on every resume but acts once per intent. It returns true when the
        // intent started playback, and then the splash ad is skipped; with no config yet, the
        // splash check happens later in onResponse.
        if (!checkIntent() && _appConfig != null) {
            checkSplashAd();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Committing fragments after the state is saved throws, so config responses arriving from
        // now on are ignored until the next resume.
        _canDoFragments = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels every request tagged with this activity, including the config request tagged in
        // requestAppConfig.
        _requestQueue.cancelAll(this);
        // isStreaming is read here, while the service is still held; the block below unbinds and
        // clears _mediaService.
        _analyticsUtil.onStop(isStreaming());

        if (_isMediaServiceBound) {
            // A paused player is stopped when the activity leaves the screen. The service field is
            // cleared so onResume binds again, also when the connection has not arrived yet.
            if (_mediaService != null && _mediaService.isPaused()) {
                MediaService.stop(this);
            }
            unbindService(_mediaServiceConnection);
            _isMediaServiceBound = false;
            _mediaService = null;
        }
    }

    /**
     * True only for a bound service that is playing a LIVE_STREAM; false while unbound, paused or
     * playing any other stream type.
     */
    private boolean isStreaming() {
        return _mediaService != null && _mediaService.isPlaying() && _mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NowPlayingBroadcast.unregisterNowPlayingBroadcastReceiver(this, _nowPlayingBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_playerReceiver);

        if (_registrationClient != null) {
            _registrationClient.endSession();
        }
    }

    /**
     * Intents aimed explicitly at a component of this package get the current config in a
     * one-entry Bundle under the APP_CONFIG key, unless they already carry that extra. Implicit
     * intents, which have no component, and intents for other packages pass through unchanged.
     * Before the config loads, the Bundle holds null.
     */
    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
        if (!intent.hasExtra("com.quavaren.wallaby.APP_CONFIG")) {
            // Pass config to any in-app activities
            final ComponentName componentName = intent.getComponent();
            if (componentName != null) {
                final String packageName = componentName.getPackageName();
                // Only the package name is compared, so any activity class of this app qualifies.
                if (packageName.equals(getPackageName())) {
                    final Bundle bundle = new Bundle(1);
                    bundle.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
                    intent.putExtra("com.quavaren.wallaby.APP_CONFIG", bundle);
                }
            }
        }

        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (_drawerToggle != null) {
            // Pass any configuration change to the drawer toggle
            _drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every toolbar item is hidden while login is active or the drawer is open. The drawer
        // callbacks and the login methods call supportInvalidateOptionsMenu so this runs again
        // whenever either changes.
        final boolean drawerOpen = _drawerLayout.isDrawerOpen(Gravity.START);
        final boolean showToolbarMenuItems = !_isRegistrationLoginActive && !drawerOpen;
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            item.setVisible(showToolbarMenuItems);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        return (_drawerToggle != null && _drawerToggle.onOptionsItemSelected(item))
                || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only the MENU key's down event toggles the drawer and is consumed; its up event and all
        // other keys go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (_drawerLayout.isDrawerOpen(Gravity.START)) {
                _drawerLayout.closeDrawer(Gravity.START);
            } else {
                _drawerLayout.openDrawer(Gravity.START);
            }
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public void onBackPressed() {
        // Back handling runs in priority order and stops at the first step that takes the press:
        // the newest interceptor, then an open drawer, the registration client, an active login,
        // the home container's own back stack, and last the default behaviour.
        if (!_backButtonInterceptors.isEmpty()) {
            _backButtonInterceptors.peekFirst().onBackButtonIntercepted();
        } else if (_drawerLayout != null && _drawerLayout.isDrawerOpen(Gravity.START)) {
            _drawerLayout.closeDrawer(Gravity.START);
        } else if (_registrationClient != null && _registrationClient.onBackPressed()) {
            return;
        } else if (_isRegistrationLoginActive) {
            moveTaskToBack(true); // Never leave the app during login
        } else if (_homeFragment instanceof FeatureContainerFragment && ((FeatureContainerFragment)_homeFragment).goBack()) {
            return;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (_registrationClient != null) {
            _registrationClient.onActivityResult(requestCode, resultCode, data);
        }
        if (_playServicesResolutionFragment != null && requestCode == _playServicesResolutionRequestCode) {
            _playServicesResolutionFragment.onActivityResult(requestCode, resultCode, data);
        }
        // Cleared after every result, matching or not, so a fragment waiting on a resolution never
        // receives a later, unrelated result.
        _playServicesResolutionFragment = null;
        // The splash ad manager sees every result, after the registration client and the
        // resolution fragment.
        _splashAdManager.onActivityResult(requestCode, resultCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION_AUDIO_INSTREAMATIC) {
            // Only the outcome is logged; an empty grantResults array counts as denied.
            final String result = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) ? "granted" : "denied";
            Log.d(TAG, "request record audio permission: " + result);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // App config failed to load
        AppConfig cachedConfig = null;
        // A failed request may still carry a cached config. It is unwrapped here and the
        // underlying error is what gets logged; the cast relies on generics being erased, so the
        // cached response has to be an AppConfig in fact.
        if (error instanceof VolleyErrorWithCachedResponse) {
            VolleyErrorWithCachedResponse cachedError = (VolleyErrorWithCachedResponse)error;
            cachedConfig = (AppConfig)cachedError.response; // We can ignore the generics, they are erased at runtime
            error = (VolleyError)cachedError.getCause();
        }

        // -1 stands for no HTTP response at all, as with connection failures and timeouts.
        int statusCode = -1;
        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
        }

        if (error instanceof AuthFailureError) {
            Log.e(TAG, "Authentication Failure (" + statusCode + "): " + error.getMessage(), error);
        } else if (error instanceof NoConnectionError) {
            Log.e(TAG, "Connection Failure: " + error.getMessage(), error);
            if (cachedConfig == null) {
                Log.d(TAG, "Offline and no cached data.");
            }
        } else if (error instanceof TimeoutError) {
            Log.e(TAG, "Connection Timeout: " + error.getMessage(), error);
            if (cachedConfig == null) {
                Log.d(TAG, "Offline and no cached data.");
            }
        } else {
            Log.e(TAG, error.getClass().getSimpleName() + " (" + statusCode + "): " + error.getMessage(), error);
        }

        // With a cached config the app goes on as if the request had succeeded. Without one the
        // app cannot run, so a non-cancelable dialog closes the activity whichever button is
        // pressed.
        if (cachedConfig != null) {
            // Use the cached config
            onResponse(cachedConfig);
        } else {
            // Show a dialog and finish
            AlertDialogFragment fragment = AlertDialogFragment.newInstance(R.string.app_name, R.string.app_no_config, false);
            fragment.setCancelable(false);
            fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                    finish();
                }

                @Override
                public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
                    finish();
                }
            });
            fragment.show(getSupportFragmentManager(), "alert");
        }
    }

    @Override
    public void onResponse(AppConfig config) {
        // Responses after onSaveInstanceState are dropped because the menu and home set-up below
        // commit fragments; onResumeFragments requests the config again while none is held.
        if (!_canDoFragments) {
            return; // Teardown
        }

        boolean configChanged = false;
        // Only a config that differs from the current one by equals is applied. A repeat with
        // equal content skips this block, and configChanged stays false, so the toolbar, menu and
        // home are left as they are.
        if (!config.equals(_appConfig)) {
            _appConfig = config;
            configChanged = true;

            Facebook facebookApi = _appConfig.getFacebookApi();
            // The SDK application ID comes from the config's Facebook API entry when one is
            // present.
            if (facebookApi != null) {
                FacebookSdk.setApplicationId(facebookApi.getApplicationId());
            }

            final RegistrationApi registrationApi = _appConfig.getRegistrationApi();
            if (registrationApi != null) {
                final Registration registrationFeature = _appConfig.getRegistrationFeature();
                if (registrationFeature != null) {
                    // A registration client is created only when the config has both a
                    // registration API and a registration feature; otherwise any earlier client is
                    // kept.
                    _registrationClient = registrationApi.getClient(this, this, registrationFeature);
                }
            }
            // Features are filtered against the client, which is null when registration has never
            // been configured.
            config.filterFeatures(_registrationClient);

            final UrbanAirship urbanAirshipApi = (UrbanAirship) _appConfig.getApiOfType(Api.ApiType.URBAN_AIRSHIP);
            if (urbanAirshipApi != null) {
                urbanAirshipApi.applyTags(_sharedPreferences);
            }

            _analyticsUtil.setAppConfig(config, isStreaming());

            // Save the config for later use
            final String apis = Api.toJsonString(config.getApis());
            // The config's APIs are saved as JSON under the apis key of the settings preferences.
            _sharedPreferences.edit().putString("apis", apis).apply();
        }

        // (Re)initialize analytics
        _analyticsUtil.initialize(_sharedPreferences, true);

        configureActionBar(configChanged);
        // Status codes: 0 shows the disabled dialog only; 2 shows the optional update dialog and
        // then falls through to the normal set-up; 3 shows the required-update dialog only; any
        // other value, such as 1, runs the normal set-up.
        switch (config.getStatus()) {
            case 0: // Disabled
                showDisabledDialog();
                break;
            case 2: // Update available
                showUpdateDialog(false);
                // Fall through.
            default:
                configureMenu(configChanged);
                configureHome(configChanged);
                if (_registrationClient != null) {
                    _registrationClient.startSession(R.id.mainFullscreenContent);
                }

                if (_showFeatureFromLink != null) {
                    // A deep link that arrived before the config is replayed. It is posted, so it
                    // runs after this method returns, with the menu and home already set up, and
                    // reads the field at that moment.
                    _handler.post(() -> showFeatureFromLink(_showFeatureFromLink));
                }

                // The audio-permission prompt is skipped when a splash ad is shown;
                // onSplashAdComplete makes the same check once the ad ends.
                if (!checkSplashAd()) {
                    final boolean hasAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
                    if (!hasAudioPermission && config.isInstreamaticEnabled()) {
                        instreamaticPermissionRequest();
                    }
                }
                break;
            case 3: // Update required
                showUpdateDialog(true);
                break;
        }
    }

    @Override
    public Loader<AdvertisingIdClient.Info> onCreateLoader(int id, Bundle args) {
        // Only loader id 0 is ever started, so the id is not checked.
        return new AdvertisingIdLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<AdvertisingIdClient.Info> loader, AdvertisingIdClient.Info info) {
        // The advertising ID is stored on the application only when it implements
        // AdvertisingIdInterface; otherwise the result is dropped. getAdvertisingId reads it back
        // from there.
        if (getApplication() instanceof AdvertisingIdInterface) {
            ((AdvertisingIdInterface)getApplication()).setAdvertisingIdInfo(info);
        }
    }

    @Override
    public void onLoaderReset(Loader<AdvertisingIdClient.Info> loader) {
        // Do nothing
    }

    /**
     * Runs the audio-permission check that onResponse skipped while a splash ad was showing. It
     * needs the config loaded, RECORD_AUDIO not yet granted, and the feature enabled in the
     * config.
     */
    void onSplashAdComplete() {
        final boolean hasAudioPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        if (_appConfig != null && !hasAudioPermission && _appConfig.isInstreamaticEnabled()) {
            instreamaticPermissionRequest();
        }
    }

    /**
     * Needs _appConfig to be non-null; both callers check that first. Returns true only when
     * SplashAdManager reports that it showed the ad.
     */
    private boolean checkSplashAd() {
        final SplashAdSettings splashAdSettings = _appConfig.getSettings().splashAd;
        // No splash ad is shown while the media service is bound and playing.
        if (splashAdSettings != null && (_mediaService == null || !_mediaService.isPlaying())) {
            final int limitHours = splashAdSettings.getLimitHours();
            final long lastShown = _sharedPreferences.getLong("splash_ad_timestamp", 0);
            final long now = System.currentTimeMillis();
            // Example with limitHours 4: last shown 5 hours ago passes the 30-minute floor and the
            // 4 * 3,600,000 = 14,400,000 ms limit; 3 hours ago fails. limitHours 0 shows whenever
            // 30 minutes have passed, -1 only on a fresh app launch, and any other negative value
            // never. The product is a long, so large hour values do not overflow. Wi-Fi-only
            // settings also need isGoodNetwork.
            if (lastShown + MIN_SPLASH_AD_INTERVAL_MS < now // Don't show splash too close together
                    && (limitHours == 0 // always show
                    || limitHours == -1 && ((WallabyApplication)getApplication()).isFreshLaunch() // show once per app launch
                    || limitHours > 0 && lastShown + limitHours * 3600000L < now) // only switch to check every few hours
                    && (!splashAdSettings.isWifiOnly() || isGoodNetwork())) {
                // The timestamp is saved before the show attempt, so a failed attempt still starts
                // a new 30-minute window.
                _sharedPreferences.edit().putLong("splash_ad_timestamp", now).apply();
                return _splashAdManager.showSplashAd(_appConfig.getSettings(), _canDoFragments);
            } else {
                return false;
            }
        } else {
            Log.d(TAG, "checkSplashAd media service " + (_mediaService != null ? (_mediaService.isPlaying() ? "playing" : "not playing") : "null"));
            return false;
        }
    }

    /**
     * Decides whether the connection is good enough for Wi-Fi-only splash ads. From API 23 it
     * needs an active network with internet that is unmetered and runs over Wi-Fi or Ethernet.
     * Earlier it needs an unmetered, connected network of type Wi-Fi, WiMAX or Ethernet, or mobile
     * on one of the listed subtypes. Every other case returns false.
     */
    private boolean isGoodNetwork() {
        final ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        if (manager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final Network network = manager.getActiveNetwork();
                if (network != null) {
                    final NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
                    return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                            && (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                            || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI));
                }
            } else {
                if (!ConnectivityManagerCompat.isActiveNetworkMetered(manager)) {
                    final NetworkInfo info = manager.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        final int type = info.getType();
                        if (type == ConnectivityManager.TYPE_WIFI
                                || type == ConnectivityManager.TYPE_WIMAX
                                || type == ConnectivityManager.TYPE_ETHERNET) {
                            return true;
                        } else if (type == ConnectivityManager.TYPE_MOBILE) {
                            // Only these 3G and 4G mobile subtypes count; slower ones such as GPRS
                            // or EDGE fall through to false.
                            switch (info.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shows the explanation dialog while no denial has been stored. Once a denial time exists, it
     * asks again with a second dialog only after a week; both buttons of that dialog store a fresh
     * time, so it then waits another week.
     */
    private void instreamaticPermissionRequest() {
        // Request audio permissions
        final long lastDenied = _sharedPreferences.getLong("instreamatic_denied", 0);
        // 0 is the default for a missing key, meaning the user has never declined here.
        if (lastDenied == 0) {
            final AlertDialogFragment permissionRequestDialog = AlertDialogFragment.newInstance(R.string.feature_audio_player_instreamatic_permission_title,
                    R.string.feature_audio_player_instreamatic_permission_message,
                    R.string.feature_audio_player_instreamatic_permission_positive,
                    R.string.feature_audio_player_instreamatic_permission_negative);
            permissionRequestDialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                @Override
                public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                    // The system request answers through onRequestPermissionsResult. No denial
                    // time is stored on this path, so if permission is still missing the next
                    // check shows the first dialog again.
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_PERMISSION_AUDIO_INSTREAMATIC);
                }

                @Override
                public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
                    _sharedPreferences.edit().putLong("instreamatic_denied", System.currentTimeMillis()).apply();
                }
            });
            permissionRequestDialog.show(getSupportFragmentManager(), "instreamatic permission");
        } else {
            // If user has previously denied, show negative dialog after 1 week
            final Calendar weekLater = GregorianCalendar.getInstance();
            // The week is counted from local midnight of the denial day: declined at 15:00 on some
            // day, the dialog can return from 00:00 seven days later, about 6 days and 9 hours
            // afterwards.
            weekLater.setTimeInMillis(lastDenied);
            weekLater.set(Calendar.HOUR_OF_DAY, 0);
            weekLater.set(Calendar.MINUTE, 0);
            weekLater.set(Calendar.SECOND, 0);
            weekLater.set(Calendar.MILLISECOND, 0);
            weekLater.add(Calendar.DATE, 7);
            if (weekLater.getTimeInMillis() < System.currentTimeMillis()) {
                final AlertDialogFragment disabledDialog = AlertDialogFragment.newInstance(R.string.feature_audio_player_instreamatic_disabled_title,
                        R.string.feature_audio_player_instreamatic_disabled_message,
                        R.string.feature_audio_player_instreamatic_disabled_positive,
                        R.string.feature_audio_player_instreamatic_disabled_negative);
                disabledDialog.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
                    @Override
                    public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                        _sharedPreferences.edit().putLong("instreamatic_denied", System.currentTimeMillis()).apply();
                    }

                    @Override
                    public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
                        _sharedPreferences.edit().putLong("instreamatic_denied", System.currentTimeMillis()).apply();

                        // Opens the app's system settings page, where the permission can be
                        // granted by hand; it is started only if some activity resolves the
                        // intent.
                        final Intent appSettingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null))
                                .addCategory(Intent.CATEGORY_DEFAULT)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        if (appSettingsIntent.resolveActivity(getPackageManager()) != null) {
                            startActivity(appSettingsIntent);
                        }
                    }
                });
                disabledDialog.show(getSupportFragmentManager(), "instreamatic denied");
            }
        }
    }

    /**
     * Connection to the MediaService local binder; Android delivers these callbacks on the main
     * thread.
     */
    private final ServiceConnection _mediaServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            _mediaService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MediaService.LocalBinder binder = (MediaService.LocalBinder) service;
            // Syncs the play button with the service's state as soon as binding completes.
            _mediaService = binder.getService();

            if (_nowPlayingPlayButton != null) {
                _nowPlayingPlayButton.setSelected(_mediaService.isPlaying());
            }
        }
    };

    private NowPlayingBroadcast.NowPlayingBroadcastReceiver _nowPlayingBroadcastReceiver = new NowPlayingBroadcast.NowPlayingBroadcastReceiver() {

        @Override
        public void onReceive(NowPlayingBroadcast nowPlayingBroadcast) {
            // Saved before the view check so updateNowPlaying and showNowPlaying see the latest
            // data.
            _lastNowPlayingBroadcast = nowPlayingBroadcast;

            if (_nowPlayingContainer == null) {
                return;
            }

            // The bar stays hidden until the first broadcast arrives; this receiver does not hide
            // it again.
            _nowPlayingContainer.setVisibility(View.VISIBLE);

            // The text follows the bound service's state when the broadcast is received; with no
            // service bound, the stopped text is used.
            _nowPlayingDescription.setText(_mediaService != null && _mediaService.isPlaying() ? nowPlayingBroadcast.getPlayingText() : nowPlayingBroadcast.getStoppedText());

            if (TextUtils.isEmpty(nowPlayingBroadcast.getImageUrl())) {
                _nowPlayingImage.setVisibility(View.GONE);
            } else {
                _nowPlayingImage.setVisibility(View.VISIBLE);
                _nowPlayingImage.setImageUrl(nowPlayingBroadcast.getImageUrl(), _imageLoader);
            }
        }
    };

    private BroadcastReceiver _playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // BUFFERING counts as playing, so the bar switches to its playing state as soon as
            // playback is requested.
            if ("com.quavaren.media.BUFFERING".equals(action) || "com.quavaren.media.PLAYING".equals(action)) {
                updateNowPlaying(true);
            } else if ("com.quavaren.media.PAUSED".equals(action) || "com.quavaren.media.STOPPED".equals(action)) {
                updateNowPlaying(false);
            }
        }
    };

    private void updateNowPlaying(boolean playing) {
        // Does nothing before the first now-playing broadcast, since there is no text to show yet.
        if (_nowPlayingContainer == null || _lastNowPlayingBroadcast == null) {
            return;
        }

        if (playing) {
            _nowPlayingPlayButton.setSelected(true);
            _nowPlayingDescription.setText(_lastNowPlayingBroadcast.getPlayingText());
            // The image is shown again only when the stored broadcast has a URL; the now-playing
            // receiver is what set that URL on the view.
            if (!TextUtils.isEmpty(_lastNowPlayingBroadcast.getImageUrl())) {
                _nowPlayingImage.setVisibility(View.VISIBLE);
            }
        } else {
            _nowPlayingPlayButton.setSelected(false);
            _nowPlayingDescription.setText(_lastNowPlayingBroadcast.getStoppedText());
            _nowPlayingImage.setVisibility(View.GONE);
        }
    }

    // FeatureActivity

    @Override
    public void showFeatureFragment(Feature feature, Fragment fragment) {
        // Places a feature's fragment by its detail display type. FULLSCREEN menu items reset the
        // back stack and go into the home container or over mainFullscreenContent; other
        // FULLSCREEN features open in FragmentContainerActivity. NORMAL features reset the back
        // stack only for menu items and are then placed the same way. Any other detail type is
        // ignored.
        Log.d(TAG, "showFeatureFragment of class " + fragment.getClass().getName());
        final Feature.DetailDisplayType detailDisplayType = feature.getDetailDisplayType();
        if (detailDisplayType == Feature.DetailDisplayType.FULLSCREEN) {
            if (feature.getDisplayType() == Feature.DisplayType.MENU_ITEM) {
                clearBackStack();

                if (_homeFragment instanceof FeatureContainerFragment) {
                    ((FeatureContainerFragment)_homeFragment).showFeatureContentFragment(fragment, detailDisplayType);
                } else {
                    // Without a container home, the fragment is added over mainFullscreenContent
                    // and recorded on the back stack, so back removes it and clearBackStack pops
                    // it.
                    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.addToBackStack(null);
                    transaction.add(R.id.mainFullscreenContent, fragment);
                    transaction.commit();
                }
            } else {
                final Bundle arguments = fragment.getArguments();
                final Bundle bundle = new Bundle(1);
                bundle.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
                // The new activity gets the fragment's class name and arguments rather than the
                // instance, so the fragment is created again there, with the config attached as
                // for other in-app activities.
                startActivity(FragmentContainerActivity.createIntent(this, fragment.getClass().getName(), arguments)
                        .putExtra("com.quavaren.wallaby.APP_CONFIG", bundle));
            }
        } else if (detailDisplayType == Feature.DetailDisplayType.NORMAL) {
            if (feature.getDisplayType() == Feature.DisplayType.MENU_ITEM) {
                clearBackStack();
            }

            if (_homeFragment instanceof FeatureContainerFragment) {
                ((FeatureContainerFragment)_homeFragment).showFeatureContentFragment(fragment, detailDisplayType);
            } else {
                final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.addToBackStack(null);
                transaction.add(R.id.mainFullscreenContent, fragment);
                transaction.commit();
            }
        }
    }

    @Override
    public void showFeatureDialogFragment(Feature feature, DialogFragment dialogFragment) {
        // The feature is not used; the dialog is shown under the activity's fragment manager with
        // a fixed tag.
        dialogFragment.show(getSupportFragmentManager(), "dialog feature");
    }

    /**
     * Unlike showFeatureFragment, this never clears the back stack. FULLSCREEN always opens a
     * separate activity; any other type goes to the home container or is added over
     * mainFullscreenContent.
     */
    @Override
    public void showFeatureContentFragment(final Feature feature, final Feature.DetailDisplayType detailDisplayType, final Fragment fragment) {
        if (detailDisplayType == Feature.DetailDisplayType.FULLSCREEN) {
            final Bundle arguments = fragment.getArguments();
            final Bundle bundle = new Bundle(1);
            bundle.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
            startActivity(FragmentContainerActivity.createIntent(this, fragment.getClass().getName(), arguments)
                    .putExtra("com.quavaren.wallaby.APP_CONFIG", bundle));
        } else if (_homeFragment instanceof FeatureContainerFragment) {
            ((FeatureContainerFragment)_homeFragment).showFeatureContentFragment(fragment, detailDisplayType);
        } else {
            final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.addToBackStack(null);
            transaction.add(R.id.mainFullscreenContent, fragment);
            transaction.commit();
        }
    }

    /**
     * Returns 0 when the container view is missing, and its height is also 0 before it has been
     * laid out.
     */
    @Override
    public int getContentAreaHeight() {
        if (_homeFragment instanceof FeatureContainerFragment) {
            return ((FeatureContainerFragment)_homeFragment).getContentAreaHeight();
        } else {
            View fragmentContainer = findViewById(R.id.mainFullscreenContent);
            return fragmentContainer == null ? 0 : fragmentContainer.getHeight();
        }
    }

    /**
     * Splash is complete when SplashAdManager.isActive, given the runnable, reports false.
     */
    @Override
    public boolean isSplashAdComplete(Runnable runnable) {
        return !_splashAdManager.isActive(runnable);
    }

    // FeatureSupportInterface

    @Override
    public void registerMenuChangeListener(MenuChangeListener listener) {
        _menuChangeListeners.add(listener);
    }

    @Override
    public void unregisterMenuChangeListener(MenuChangeListener listener) {
        _menuChangeListeners.remove(listener);
    }

    /**
     * Both lookups return a new empty list before the config loads, so callers never get null.
     */
    @Override
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType featureType) {
        return _appConfig == null ? new ArrayList<Feature>(0) : _appConfig.getFeaturesOfType(featureType);
    }

    @Override
    public ArrayList<Feature> getFeaturesWithParent(int parent) {
        return _appConfig == null ? new ArrayList<Feature>(0) : _appConfig.getFeaturesWithParent(parent);
    }

    /**
     * False until the config loads.
     */
    @Override
    public boolean isDefaultWeatherUnitCelcius() {
        return _appConfig != null && _appConfig.getSettings().celsius;
    }

    /**
     * The push API is decided by the application, not the config: a new Jacapush API object is
     * returned only when the application's push provider is JACAPUSH, otherwise null. Other types
     * come from the config, or null before it loads.
     */
    @Override
    public Api getApiOfType(Api.ApiType apiType) {
        if (apiType == Api.ApiType.JACAPUSH) {
            if (getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).getPushMessagingProvider() == PushManagerInterface.PushProvider.JACAPUSH) {
                return new com.quavaren.wallaby.api.Jacapush();
            }
            return null;
        }

        return _appConfig == null ? null : _appConfig.getApiOfType(apiType);
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        return _registrationClient;
    }

    /**
     * && binds tighter than ||, so this is true when analytics has its own push or when the
     * application reports any push provider other than NONE.
     */
    @Override
    public boolean hasPushMessaging() {
        return _analyticsUtil != null && _analyticsUtil.hasLocalyticsPush()
                || getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).getPushMessagingProvider() != PushManagerInterface.PushProvider.NONE;
    }

    @Override
    public boolean isPushMessagingEnabled() {
        // Same grouping as hasPushMessaging: either the analytics push setting or the
        // application's setting being enabled is enough.
        return _analyticsUtil != null && _analyticsUtil.isLocalyticsPushEnabled(_sharedPreferences)
                || getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).isPushMessagingEnabled();
    }

    /**
     * Analytics-managed push takes precedence; the application's setting is changed only when
     * analytics has no push of its own.
     */
    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        if (_analyticsUtil != null && _analyticsUtil.hasLocalyticsPush()) {
            Localytics.setLocalyticsPushEnabled(_sharedPreferences, enabled);
        } else if (getApplication() instanceof PushManagerInterface) {
            ((PushManagerInterface) getApplication()).setPushMessagingEnabled(enabled);
        }
    }

    @Override
    public String getAdvertisingId(boolean limitAdTracking) {
        // Null when the application does not implement AdvertisingIdInterface.
        if (getApplication() instanceof AdvertisingIdInterface) {
            return ((AdvertisingIdInterface)getApplication()).getAdvertisingId(limitAdTracking);
        } else {
            return null;
        }
    }

    @Override
    public void quit() {
        // Stops playback along with the activity, unlike a plain back press.
        MediaService.stop(this);
        finish();
    }

    @Override
    public void shareItem(Shareable shareable) {
        // The ShareUtil is created on first use with the config's Twitter API, so the config must
        // have loaded by then; later config changes do not reach an existing ShareUtil.
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _appConfig.getTwitterApi());
        }
        _shareUtil.shareItem(shareable);
    }

    @Override
    public void shareItem(Shareable shareable, final String subject, ShareUtil.CustomShareHandler customShareHandler) {
        if (_shareUtil == null) {
            _shareUtil = new ShareUtil(this, _appConfig.getTwitterApi());
        }
        _shareUtil.shareItem(shareable, subject, customShareHandler);
    }

    @Override
    public String getStoreUrl() {
        // Reads the config without a null check, so it may be called only after the config has
        // loaded.
        return _appConfig.getSettings().storeUrl;
    }

    @Override
    public RequestQueue getRequestQueue() {
        // Both getters fetch the Volley objects lazily from the application, so they work even if
        // called before onCreate has run initializeVolley.
        initializeVolley();
        return _requestQueue;
    }

    @Override
    public ImageLoader getImageLoader() {
        initializeVolley();
        return _imageLoader;
    }

    @Override
    public void logEvent(EventType type, String... params) {
        if (_analyticsUtil != null) {
            // Each event is logged together with the current streaming state.
            _analyticsUtil.logEvent(type, isStreaming(), params);
        }
    }

    @Override
    public void addBackButtonInterceptor(OnBackButtonInterceptedInterface onBackButtonInterceptedInterface) {
        // Pushes onto the front of the deque; onBackPressed only ever calls the front entry.
        _backButtonInterceptors.addFirst(onBackButtonInterceptedInterface);
    }

    @Override
    public void removeBackButtonInterceptor(OnBackButtonInterceptedInterface onBackButtonInterceptedInterface) {
        // Removes by equals from any position, so interceptors need not be removed in the reverse
        // order of adding.
        _backButtonInterceptors.remove(onBackButtonInterceptedInterface);
    }

    // Registration callbacks

    @Override
    public void onSessionStarted(boolean isFirstLogin) {
        Log.d(TAG, "onSessionStarted " + (isFirstLogin ? "show welcome" : "no welcome"));
        if (isFirstLogin) {
            // The welcome screen appears only after a first login, in the fullscreen content area.
            _registrationClient.showWelcome(R.id.mainFullscreenContent);
        }
    }

    @Override
    public void onSessionError(String message) {
        Log.e(TAG, "Error starting registration session: " + message);
        // With the client dropped, onBackPressed, onActivityResult and onDestroy skip it, and a
        // later changed config may create a new one.
        _registrationClient = null;
    }

    @Override
    public void onUserLevelChanged() {
        // A new user level can change which features are visible, so the features are filtered
        // again and passing true rebuilds the menu and home even though the config itself is
        // unchanged. Needs the config loaded.
        _appConfig.filterFeatures(_registrationClient);
        clearBackStack();
        configureMenu(true);
        configureHome(true);
    }

    @Override
    public void loginStarted() {
        Log.d(TAG, "loginStarted");
        // While logging in, the drawer is locked shut, the up indicator is hidden, and the toolbar
        // items disappear through onPrepareOptionsMenu.
        _isRegistrationLoginActive = true;
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public void loginFinished(boolean succeeded) {
        Log.d(TAG, "loginFinished");
        // Undoes loginStarted whether or not the login succeeded.
        _isRegistrationLoginActive = false;
        _drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        supportInvalidateOptionsMenu();
    }

    @Override
    public void showWebsite(String url, int foreground, int background) {
        // The page opens in FragmentContainerActivity hosting WebLinkFragment, with the config
        // attached as for other in-app activities.
        final Bundle bundle = new Bundle(1);
        bundle.putParcelable("com.quavaren.wallaby.APP_CONFIG", _appConfig);
        startActivity(FragmentContainerActivity.createIntent(this, WebLinkFragment.class.getName(), WebLinkFragment.createArguments(url, background, foreground))
                .putExtra("com.quavaren.wallaby.APP_CONFIG", bundle));
    }

    @Override
    public void startResolutionForResult(final Fragment fragment, ConnectionResult connectionResult, int requestCode) throws IntentSender.SendIntentException {
        // The fragment and code are stored before resolution starts so onActivityResult can route
        // the result back; a second resolution before the first returns replaces them. The Status
        // overload below works the same way.
        _playServicesResolutionFragment = fragment;
        _playServicesResolutionRequestCode = requestCode;
        connectionResult.startResolutionForResult(this, requestCode);
    }

    @Override
    public void startResolutionForResult(final Fragment fragment, Status status, int requestCode) throws IntentSender.SendIntentException {
        _playServicesResolutionFragment = fragment;
        _playServicesResolutionRequestCode = requestCode;
        status.startResolutionForResult(this, requestCode);
    }

    // Callbacks

    public void onMenuItemClick(int position) {
        // Home-screen features are shown by emptying the back stack down to the home fragment;
        // other features get this activity, as context and support interface, through onSelected.
        // A position with no feature does nothing: no event, no drawer close, no listener call.
        final Feature feature = _menuAdapter.getItem(position);
        if (feature != null) {
            logEvent(EventType.MENU_CLICK, feature.getName());
            if (feature.getDisplayType() == Feature.DisplayType.HOME_SCREEN) {
                clearBackStack();
            } else {
                feature.onSelected(this, this);
            }
            _drawerLayout.closeDrawer(Gravity.START);
            for (MenuChangeListener listener : _menuChangeListeners) {
                listener.onMenuChange(feature);
            }
        }
    }

    /**
     * Play-button logic: a playing live stream is stopped and other playing media is paused; when
     * not playing, a live stream or an item that is not paused is restarted, and a paused item
     * resumes. Does nothing until the service is bound.
     */
    public void toggleNowPlaying() {
        if (_mediaService == null) {
            return;
        }

        if (_mediaService.isPlaying()) {
            if (_mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM) {
                MediaService.stop(this);
            } else {
                MediaService.pause(this);
            }
        } else if (_mediaService.getStreamType() == MediaService.StreamType.LIVE_STREAM || !_mediaService.isPaused()) {
            MediaService.restart(this);
        } else {
            MediaService.resume(this);
        }
    }

    /**
     * Features shown on the home screen, or children of the home feature, are reached by clearing
     * the back stack; anything else opens fullscreen in a separate activity with a fresh fragment
     * from the broadcast.
     */
    public void showNowPlaying() {
        if (_lastNowPlayingBroadcast == null) {
            return; // This shouldn't happen
        }
        _drawerLayout.closeDrawer(Gravity.START);
        final Feature feature = _lastNowPlayingBroadcast.getFeature();
        if (feature.getDisplayType() == Feature.DisplayType.HOME_SCREEN || _homeFeature != null && feature.getParent() == _homeFeature.getId()) {
            clearBackStack();
        } else {
            showFeatureContentFragment(_lastNowPlayingBroadcast.getFeature(), Feature.DetailDisplayType.FULLSCREEN, _lastNowPlayingBroadcast.createFragment());
        }
    }

    public void onSleepTimerClick() {
        _drawerLayout.closeDrawer(Gravity.START);
        final SleepTimerDialogFragment sleepTimerDialogFragment = new SleepTimerDialogFragment();
        // The label is refreshed when the dialog closes, so a changed setting shows at once.
        sleepTimerDialogFragment.setCloseListener(dialogFragment -> updateNowPlayingSleepTimer());
        sleepTimerDialogFragment.show(getSupportFragmentManager(), "sleep timer dialog");
    }

    private void updateNowPlayingSleepTimer() {
        // A stored setting of 0 means the timer is off; any other value shows the on text.
        _nowPlayingSleepTimer.setText(SleepTimer.getSetting(_sharedPreferences) == 0 ? R.string.feature_sleep_timer_off : R.string.feature_sleep_timer_on);
    }

    // Configuration methods

    private void configureActionBar(boolean showConfig) {
        // Runs only with a config, and only when it changed. Colors are hex strings without the
        // leading #, so FFFFFF becomes white. On any parse error both colors fall back to white
        // text on black and neither is stored; the logo is stored either way.
        if (_appConfig == null || !showConfig) {
            return;
        }

        // Configure colors from config
        AppConfig.Settings settings = _appConfig.getSettings();
        SharedPreferences.Editor editor = _sharedPreferences.edit();
        int textColor;
        int backgroundColor;
        try {
            textColor = Color.parseColor("#" + settings.mainText);
            backgroundColor = Color.parseColor("#" + settings.header);

            editor.putInt("main_text", textColor);
            editor.putInt("header", backgroundColor);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid drawer image color: " + settings.mainText); // Only log first error
            textColor = Color.WHITE;
            backgroundColor = Color.BLACK;
        }

        // Configure drawer
        _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, R.string.drawer_open, R.string.drawer_close) {

            /** Called when a drawer has settled in a completely open state. */
            @Override
            public void onDrawerOpened(View drawerView) {
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                if (_weatherFragment != null) {
                    _weatherFragment.onOpened();
                }
                // Refreshes the sleep-timer label only when it is visible, which configureMenu
                // sets only when the sleep timer is enabled.
                if (_nowPlayingSleepTimer.getVisibility() == View.VISIBLE) {
                    updateNowPlayingSleepTimer();
                }
            }

            /** Called when a drawer has settled in a completely closed state. */
            @Override
            public void onDrawerClosed(View view) {
                supportInvalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                if (_weatherFragment != null) {
                    _weatherFragment.onClosed();
                }
            }
        };

        // Set the drawer toggle as the DrawerListener
        _drawerLayout.addDrawerListener(_drawerToggle);

        // Sync the toggle state after onCreate has completed.
        _handler.post(() -> {
            if (_drawerToggle != null) {
                _drawerToggle.syncState();
            }
        });

        // Configure title bar
        editor.putString("logo", settings.logo);
        editor.apply();
        // The toolbar's click handler toggles the drawer the same way the MENU key does.
        ActionBarConfigurator.configureToolbar(this, _toolbar, _imageLoader, textColor, backgroundColor, settings.logo, view -> {
            if (_drawerLayout.isDrawerOpen(Gravity.START)) {
                _drawerLayout.closeDrawer(Gravity.START);
            } else {
                _drawerLayout.openDrawer(Gravity.START);
            }
        });
    }

    private void configureMenu(boolean showConfig) {
        if (_appConfig == null || !showConfig) {
            return;
        }

        AppConfig.Settings settings = _appConfig.getSettings();
        // TRANSPARENT marks a menu color that was not parsed. If the menu color parses but the
        // text color fails, the parsed background is kept. When colors fail, menuLight true gives
        // black text, on white if needed, and false gives white text, on black if needed.
        int menuColor = Color.TRANSPARENT;
        int menuTextColor;
        try {
            menuColor = Color.parseColor("#" + settings.menuColor);
            menuTextColor = Color.parseColor("#" + settings.menuText);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid menu colors: " + settings.menuColor + ", " + settings.menuText);
            menuTextColor = Color.BLACK;
            if (menuColor == Color.TRANSPARENT) {
                menuColor = settings.menuLight ? Color.WHITE : Color.BLACK;
            }

            if (!settings.menuLight) {
                menuTextColor = Color.WHITE;
            }
        }

        _menuContainer.setBackgroundColor(menuColor);

        // Configure listview
        Resources resources = getResources();
        _menuListView.setDivider(FeatureColors.createDividerDrawable(resources, menuTextColor, FeatureColors.ImagePosition.NONE));
        _menuListView.setDividerHeight(resources.getDimensionPixelSize(R.dimen.list_divider_height));
        _menuAdapter = new MenuItemAdapter(this, menuTextColor);
        _menuListView.setAdapter(_menuAdapter);
        // The adapter is built anew each time, so a changed config's menu items replace the old
        // ones.
        _menuAdapter.setData(_appConfig.getMenuItems());

        // Configure "now playing" divider
        final int subTextColor = Color.rgb((Color.red(menuColor) + Color.red(menuTextColor)) / 2, (Color.green(menuColor) + Color.green(menuTextColor)) / 2, (Color.blue(menuColor) + Color.blue(menuTextColor)) / 2);
        _nowPlayingDivider.setImageDrawable(FeatureColors.createDividerDrawable(resources, menuTextColor, FeatureColors.ImagePosition.NONE));
        _nowPlayingPlayButton.setColors(menuTextColor, subTextColor, subTextColor, menuTextColor);
        _nowPlayingTitle.setTextColor(FeatureColors.createColorStateList(menuTextColor, subTextColor, subTextColor, menuTextColor));
        _nowPlayingDescription.setTextColor(menuTextColor);

        // Configure weather
        if (settings.weather && hasPermission(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION })) {
            // Weather is added only when the config enables it and the manifest requests fine or
            // coarse location; replace keeps a single weather fragment in its container.
            _weatherFragment = WeatherFragment.newInstance(menuTextColor, settings.celsius);
            getSupportFragmentManager().beginTransaction().replace(R.id.menuWeatherContainer, _weatherFragment).commit();
        }

        // This method only ever makes the sleep-timer label visible; it is not hidden again here.
        if (settings.sleepTimer) {
            _nowPlayingSleepTimer.setVisibility(View.VISIBLE);
            FeatureColors.setButtonColor(_nowPlayingSleepTimer, menuTextColor, true);
        }
    }

    private void configureHome(boolean showConfig) {
        if (_appConfig == null || !showConfig) {
            return;
        }

        // The whole content area is swapped for the home feature's fragment; when the feature or
        // its fragment is missing, the previous fragment stays in the container.
        _homeFeature = _appConfig.getHomeFeature();
        if (_homeFeature == null) {
            return; // This should never happen
        }

        _homeFragment = _homeFeature.fragmentForContainer(this, this, false);
        if (_homeFragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.mainFullscreenContent, _homeFragment).commit();
        }
    }

    // Request methods

    private void requestAppConfig() {
        // The activity serves as both success and error listener; tagging the request with the
        // activity lets onStop cancel it.
        AppConfig.AppConfigRequest request = new AppConfig.AppConfigRequest(_wallabyAppConfigEndpoint, _authInfo, this, this);
        request.setTag(this);
        _requestQueue.add(request);
    }

    // Dialog methods

    private void showDisabledDialog() {
        // Non-cancelable, and both buttons finish the activity, so a disabled app cannot be used.
        final AlertDialogFragment fragment = AlertDialogFragment.newInstance(R.string.app_name, R.string.app_disabled_message, false);
        fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                finish();
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
                finish();
            }
        });
        fragment.setCancelable(false);
        fragment.show(getSupportFragmentManager(), "alert");
    }

    /**
     * A required update is non-cancelable and finishes the activity after trying the store; an
     * available update can be dismissed with the continue button, which does nothing. The store
     * URL opens only if some activity resolves it.
     */
    private void showUpdateDialog(final boolean required) {
        final AlertDialogFragment fragment;
        if (required) {
            fragment = AlertDialogFragment.newInstance(R.string.app_name, R.string.app_update_required_message,
                    R.string.app_update_get_update, 0);
            fragment.setCancelable(false);
        } else {
            fragment = AlertDialogFragment.newInstance(R.string.app_name, R.string.app_update_available_message,
                    R.string.app_update_get_update, R.string.app_update_continue);
        }
        fragment.setAlertDialogFragmentListener(new AlertDialogFragment.AlertDialogFragmentListener() {
            @Override
            public void onAlertDialogPositiveButton(AlertDialogFragment fragment) {
                // Open app store
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(_appConfig.getSettings().storeUrl));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                if (required) {
                    finish();
                }
            }

            @Override
            public void onAlertDialogNegativeButton(AlertDialogFragment fragment) {
                /* Do nothing */
            }
        });
        fragment.show(getSupportFragmentManager(), "alert");
    }

    // Private methods

    private boolean checkIntent() {
        // Handles the current intent once. A VIEW intent whose scheme starts with jav4- opens the
        // feature named by the link's host; otherwise a wrapped player intent starts playback and
        // returns true at once, skipping the push check. Every other path returns false.
        if (!_hasSeenIntent) {
            _hasSeenIntent = true;
            final Intent intent = getIntent();
            final Uri data = intent.getData();
            if (data != null && Intent.ACTION_VIEW.equals(intent.getAction()) && data.getScheme() != null && data.getScheme().startsWith("jav4-")) {
                final String link = data.getHost();
                showFeatureFromLink(link);
            } else {
                Intent playerIntent = intent.getParcelableExtra("com.quavaren.wallaby.PLAYER_INTENT");
                if (playerIntent != null) {
                    MediaService.safeStart(this, playerIntent);
                    // The wake lock held by AlarmReceiver is released 15,000 ms, that is 15
                    // seconds, after playback is started.
                    _handler.postDelayed(AlarmReceiver.AlarmWakeLock::release, 15000);
                    return true;
                }
            }

            // Push intents are handed to Jacapush only when the application uses it as its push
            // provider.
            if (getApplication() instanceof PushManagerInterface && ((PushManagerInterface) getApplication()).getPushMessagingProvider() == PushManagerInterface.PushProvider.JACAPUSH) {
                Jacapush.getInstance().handleIntent(intent, this);
            }
        }
        return false;
    }

    /**
     * Links whose scheme starts with jav4- select a feature by host; anything else opens as a
     * website, in the home feature's colors once the config has loaded, or black on white before
     * that.
     */
    @Override
    public void openPushLink(String link) {
        final Uri deeplinkUri = Uri.parse(link);
        if (deeplinkUri.getScheme() != null && deeplinkUri.getScheme().startsWith("jav4-")) {
            showFeatureFromLink(deeplinkUri.getHost());
        } else if (_appConfig != null) {
            final FeatureColors featureColors = _appConfig.getHomeFeature().getColors();
            showWebsite(link, featureColors.getForeground(), featureColors.getBackground());
        } else {
            showWebsite(link, Color.BLACK, Color.WHITE);
        }
    }

    /**
     * Without a config, the link is parked in _showFeatureFromLink for onResponse to replay; only
     * the latest parked link is kept.
     */
    private void showFeatureFromLink(String link) {
        if (_appConfig == null) {
            // Keep link for later
            _showFeatureFromLink = link;
            return;
        }
        _showFeatureFromLink = null;

        // A link that matches no feature is only logged.
        final Feature feature = _appConfig.getFeatureForLink(link);
        if (feature != null) {
            if (feature.getDisplayType() == Feature.DisplayType.HOME_SCREEN) {
                clearBackStack();
            } else {
                feature.onSelected(this, this);
            }
        } else {
            Log.w(TAG, "Invalid feature link: " + link);
        }
    }

    private void clearBackStack() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Popping the first entry with POP_BACK_STACK_INCLUSIVE removes every entry, returning to
        // the home fragment; the home container then clears its own inner stack.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        if (_homeFragment instanceof FeatureContainerFragment) {
            ((FeatureContainerFragment)_homeFragment).clearBackStack();
        }
    }

    /**
     * Fetches the shared queue and image loader from the application once each. The application
     * must implement VolleyProvider, or the cast throws.
     */
    private void initializeVolley() {
        if (_requestQueue == null) {
            _requestQueue = ((VolleyProvider)getApplication()).getRequestQueue();
        }

        if (_imageLoader == null) {
            _imageLoader = ((VolleyProvider)getApplication()).getImageLoader();
        }
    }

    /**
     * Runs once from onCreate. Failing to find the app's own package info is treated as fatal and
     * rethrown.
     */
    private void initializeWallaby() {
        // Get application info
        final String appPackageName = getPackageName();
        String appVersion;
        int packageVersion;
        try {
            final PackageInfo packageInfo = getPackageManager().getPackageInfo(appPackageName, 0);
            appVersion = packageInfo.versionName;
            packageVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }

        // Check if there is an alternate package name for this app ID
        String appId;
        // getIdentifier returns 0 when no string resource named settings_alternate_package_name
        // exists, and then the package name serves as the app ID.
        int appIdIdentifier = getResources().getIdentifier("settings_alternate_package_name", "string", appPackageName);
        if (appIdIdentifier != 0) {
            appId = getString(appIdIdentifier);
        } else {
            appId = appPackageName;
        }

        // Initialize wallaby fields
        _authInfo = new AuthRequest.AuthInfo(getString(R.string.wallaby_key),
                getString(R.string.wallaby_secret),
                Installation.getIdentifier(this),
                getString(R.string.app_name),
                appVersion,
                getString(R.string.wallaby_library_name),
                getString(R.string.wallaby_library_version));

        // The endpoint comes from a format string resource filled with four values: server, API
        // version, app ID and the integer versionCode.
        _wallabyAppConfigEndpoint = getString(R.string.wallaby_appconfig_endpoint_format,
                getString(R.string.wallaby_server),
                getString(R.string.wallaby_api_version),
                appId,
                packageVersion);
    }

    /**
     * True when the app's manifest requests any of the given permissions; it reads
     * requestedPermissions and does not check what has been granted. Any exception is logged and
     * gives false.
     */
    private boolean hasPermission(String[] permissions) {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String requestedPermission : info.requestedPermissions) {
                    for (String permission : permissions) {
                        if (requestedPermission.equals(permission)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception while checking for permissions: " + e.getMessage(), e);
        }
        return false;
    }

    // View binding

    public static void inject(MainActivity activity, Object source) {
        // View binding written out by hand with ButterKnife's Finder. It must run after
        // setContentView; findRequiredView throws when a view is missing, with the quoted text
        // naming the field it was meant for.
        final ButterKnife.Finder finder = ButterKnife.Finder.ACTIVITY;
        activity._toolbar = finder.findRequiredView(source, R.id.toolbar, "field '_toolbar'");
        activity._drawerLayout = finder.findRequiredView(source, R.id.drawerLayout, "field '_drawerLayout'");

        View view = finder.findRequiredView(source, R.id.leftDrawer, "field '_menuListView' and method 'onMenuItemClick'");
        activity._menuListView = (ListView) view;
        // A tap on a drawer row passes its position to onMenuItemClick.
        activity._menuListView.setOnItemClickListener((parent, itemView, position, id) -> activity.onMenuItemClick(position));

        activity._menuContainer = finder.findRequiredView(source, R.id.leftDrawerContainer, "field '_menuContainer'");
        activity._nowPlayingContainer = finder.findRequiredView(source, R.id.menuPlayerContainer, "field '_nowPlayingContainer'");
        activity._nowPlayingDivider = finder.findRequiredView(source, R.id.nowPlayingDivider, "field '_nowPlayingDivider'");

        view = finder.findRequiredView(source, R.id.nowPlayingPlayButton, "field '_nowPlayingPlayButton'");
        activity._nowPlayingPlayButton = (ColorableImageButton) view;
        // The play button and the title both toggle playback; the description and the image open
        // the now-playing feature, and the sleep-timer label opens its dialog.
        view.setOnClickListener(clicked -> activity.toggleNowPlaying());

        view = finder.findRequiredView(source, R.id.nowPlayingTitle, "field '_nowPlayingTitle'");
        activity._nowPlayingTitle = (TextView) view;
        view.setOnClickListener(clicked -> activity.toggleNowPlaying());

        view = finder.findRequiredView(source, R.id.nowPlayingDescription, "field '_nowPlayingDescription'");
        activity._nowPlayingDescription = (TextView) view;
        view.setOnClickListener(clicked -> activity.showNowPlaying());

        view = finder.findRequiredView(source, R.id.nowPlayingImage, "field '_nowPlayingImage'");
        activity._nowPlayingImage = (NetworkImageView) view;
        view.setOnClickListener(clicked -> activity.showNowPlaying());

        view = finder.findRequiredView(source, R.id.nowPlayingSleepTimer, "field '_nowPlayingSleepTimer'");
        activity._nowPlayingSleepTimer = (TextView) view;
        view.setOnClickListener(clicked -> activity.onSleepTimerClick());
    }
}
