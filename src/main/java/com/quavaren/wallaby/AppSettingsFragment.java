/*
 * Shows a settings screen built from the feature's list of setting rows and keeps it in step with
 * stored preferences. onAttach reads the feature argument, the preferences and the label arrays.
 * onCreateView binds and colors the header views. onActivityCreated optionally sets up the Nielsen
 * SDK, builds the adapter, fills _settingValues and starts watching push topics. Toggle rows
 * report to onCheckedChanged, and tappable rows go through onItemClick to list dialogs or web
 * pages whose results return through the listener callbacks or onActivityResult. Each local change
 * is saved, mirrored in _settingValues and broadcast, and _lastBroadcastType lets the receiver
 * skip that echo once.
 */
package com.quavaren.wallaby;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.quavaren.push.Jacapush;
import com.quavaren.push.model.Topic;
import com.quavaren.view.ColorableSwitch;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.api.GoogleAnalytics;
import com.quavaren.wallaby.api.Nielsen;
import com.quavaren.wallaby.feature.AppSettings;
import com.quavaren.wallaby.feature.AudioPlayer;
import com.quavaren.wallaby.feature.AudioRssFeed;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.VideoRssFeed;
import com.jacobsmedia.view.AlertDialogFragment;
import com.jacobsmedia.view.ListDialogFragment;
import com.nielsen.app.sdk.AppSdk;
import com.nielsen.app.sdk.IAppNotifier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings for the current app or device.
 */
public class AppSettingsFragment extends Fragment implements AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, ListDialogFragment.ListDialogFragmentListener, ListDialogFragment.ListDialogFragmentMultiChoiceListener {

    /**
     * Applies setting changes broadcast elsewhere to _settingValues and refreshes the list. Any
     * broadcast that gets past the type check clears _lastBroadcastType, so a stale marker cannot
     * swallow a later change from another screen.
     */
    private final BroadcastReceiver _settingChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppSettings.SettingType type = AppSettings.getSettingTypeFromBroadcast(intent);
            if (type == null) {
                return;
            }

            // A matching type is taken as this fragment's own change and consumed once. For
            // example, after toggling WEATHER here, the next WEATHER broadcast is ignored and a
            // second one is applied.
            if (type == _lastBroadcastType) {
                _lastBroadcastType = null;
                return;
            }

            _lastBroadcastType = null;
            switch (type) {
                case AUTOSTART:
                case AUTOPLAY_VIDEO:
                case AUTOPLAY_AUDIO:
                case WEATHER:
                case GOOGLE_PRIVACY:
                case REMEMBER_LAST_STREAM:
                    // Boolean switches store the literal "on" when enabled and are removed when
                    // disabled, which is how getView decides the checked state. A missing boolean
                    // extra leaves the map untouched.
                    Boolean enabled = AppSettings.getBooleanValueFromBroadcast(intent);
                    if (_settingValues != null && enabled != null) {
                        if (enabled) {
                            _settingValues.put(type, "on");
                        } else {
                            _settingValues.remove(type);
                        }

                        if (_adapter != null) {
                            _adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case PUSH_NOTIFICATIONS:
                    Boolean isOn = AppSettings.getBooleanValueFromBroadcast(intent);
                    if (_settingValues != null && isOn != null) {
                        if (isOn) {
                            _settingValues.put(type, "on");
                            // The subscriptions row moves only when topics are known and
                            // non-empty, the same condition onCheckedChanged uses for a local
                            // toggle.
                            if (_adapter != null && _pushTopics != null && !_pushTopics.isEmpty()) {
                                _adapter.showPushSubscriptions();
                            }
                        } else {
                            _settingValues.remove(type);
                            if (_adapter != null && _pushTopics != null && !_pushTopics.isEmpty()) {
                                _adapter.hidePushSubscriptions();
                            }
                        }

                        if (_adapter != null) {
                            _adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case PLAYBACK_QUALITY:
                    // The value is a StreamQuality enum name, as sent by onListItemSelected, and
                    // is mapped back to the short label shown in the row. An unknown name is
                    // logged and changes nothing.
                    String value = AppSettings.getStringValueFromBroadcast(intent);
                    if (_settingValues != null && _playbackQualityValues != null && value != null) {
                        try {
                            AudioPlayer.StreamQuality quality = AudioPlayer.StreamQuality.valueOf(value);
                            _settingValues.put(type, _playbackQualityValues.get(quality));
                            if (_adapter != null) {
                                _adapter.notifyDataSetChanged();
                            }
                        } catch (IllegalArgumentException e) {
                            Log.e(AppSettingsFragment.class.getSimpleName(), "Bad Playback Quality Type: " + value, e);
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Feature configuration read from the arguments. It supplies colors, the header flags and the
     * setting rows.
     */
    private AppSettings _feature;
    private SharedPreferences _sharedPreferences;
    private FeatureSupportInterface _featureSupport;
    private SettingsAdapter _adapter;
    /**
     * Display values keyed by setting: "on" for enabled toggles (absent means off) and label text
     * for rows that show a value. It is created in initializeValues, so it is null before
     * onActivityCreated, and the receiver checks for that.
     */
    private HashMap<AppSettings.SettingType, String> _settingValues;
    /**
     * Short label for each stream quality, shown as the playback-quality row value.
     */
    private HashMap<AudioPlayer.StreamQuality, String> _playbackQualityValues;
    /**
     * Long labels for the quality dialog. Index 0, 1 and 2 must stay DEFAULT, HIGH and LOW, as
     * decoded in onListItemSelected.
     */
    private String[] _playbackQualityOptions;
    /**
     * Celsius label at index 0 and Fahrenheit at index 1. initializeValues and the unit dialog
     * both depend on this order.
     */
    private String[] _weatherUnits;
    /**
     * Latest topic list from the push observer, or null before the first update.
     */
    private List<Topic> _pushTopics;
    /**
     * Type of the last change this fragment broadcast, so the receiver can ignore that echo once.
     */
    private AppSettings.SettingType _lastBroadcastType;
    /**
     * Set only when a Nielsen API is available and setup succeeds. While it is null, the opt-out
     * row does nothing.
     */
    private AppSdk _nielsen;
    /**
     * Views bound by inject and cleared by reset in onDestroyView.
     */
    TextView _email;
    TextView _title;
    View _logo;
    TextView _version;
    TextView _createdBy;
    ListView _listView;

    public AppSettingsFragment() {
    }

    /**
     * Stores the settings feature under the key that onAttach reads back. The fragment needs these
     * arguments in place before it is attached.
     */
    public static AppSettingsFragment newInstance(AppSettings settings) {
        AppSettingsFragment fragment = new AppSettingsFragment();
        Bundle args = new Bundle(1);
        args.putParcelable("com.quavaren.wallaby.FEATURE", settings);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host context must implement FeatureSupportInterface. A failed cast is rethrown
            // with a message naming that interface.
            _featureSupport = (FeatureSupportInterface) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement " + FeatureSupportInterface.class.getSimpleName());
        }

        // Every field set here is used by later lifecycle methods, which run after onAttach.
        _feature = getArguments().getParcelable("com.quavaren.wallaby.FEATURE");
        _sharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);

        _playbackQualityValues = new HashMap<>(3);
        _playbackQualityValues.put(AudioPlayer.StreamQuality.DEFAULT, getString(R.string.playback_quality_default_short));
        _playbackQualityValues.put(AudioPlayer.StreamQuality.HIGH, getString(R.string.playback_quality_high_short));
        _playbackQualityValues.put(AudioPlayer.StreamQuality.LOW, getString(R.string.playback_quality_low_short));

        // Order must match the index switch in onListItemSelected: 0 DEFAULT, 1 HIGH, 2 LOW.
        _playbackQualityOptions = new String[3];
        _playbackQualityOptions[0] = getString(R.string.playback_quality_default_long);
        _playbackQualityOptions[1] = getString(R.string.playback_quality_high_long);
        _playbackQualityOptions[2] = getString(R.string.playback_quality_low_long);

        _weatherUnits = new String[2];
        _weatherUnits[0] = getString(R.string.feature_app_settings_weather_unit_c);
        _weatherUnits[1] = getString(R.string.feature_app_settings_weather_unit_f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_app_settings, container, false);

        // Returning true claims every touch that reaches the root view itself, and each finger
        // lift is reported through performClick.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    v.performClick();
                }
                return true;
            }
        });

        // Binding must happen before the header views are styled below.
        inject(this, view);

        FeatureColors colors = _feature.getColors();
        view.setBackgroundColor(colors.getBackground());
        int foreground = colors.getForeground();

        if (_feature.showTitle()) {
            _title.setTextColor(foreground);
            _title.setText(_feature.getName());
        } else {
            _title.setVisibility(View.GONE);
        }

        String versionString = getVersionString();
        // The version line is hidden when the feature turns it off or when getVersionString
        // returns null or empty because the package could not be read.
        if (!_feature.hasVersion() || TextUtils.isEmpty(versionString)) {
            _version.setVisibility(View.GONE);
        } else {
            _version.setTextColor(foreground);
            _version.setText(versionString);
        }

        // Without credits, the email, created-by and logo views are all hidden, so their click
        // handlers cannot fire.
        if (_feature.hasCredits()) {
            _createdBy.setTextColor(foreground);
            _email.setTextColor(foreground);
        } else {
            _createdBy.setVisibility(View.GONE);
            _email.setVisibility(View.GONE);
            _logo.setVisibility(View.GONE);
        }

        _listView.setOnItemClickListener(this);
        Resources r = getResources();
        // List dividers are tinted with the feature's foreground color.
        Drawable dividerDrawable = FeatureColors.createDividerDrawable(r, foreground, FeatureColors.ImagePosition.RIGHT);
        _listView.setDivider(dividerDrawable);
        _listView.setDividerHeight(r.getDimensionPixelSize(R.dimen.list_divider_height));

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The SDK is set up only when the host provides this API. Package or JSON errors are
        // logged and leave _nielsen null.
        Nielsen nielsen = (Nielsen) _featureSupport.getApiOfType(Api.ApiType.NIELSEN);
        if (nielsen != null) {
            try {
                Context context = getContext();
                boolean isProduction = getResources().getBoolean(R.bool.settings_is_production);
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                String appInfo = nielsen.getAppInfo(getString(R.string.app_name), packageInfo.versionName, isProduction);
                Log.d("nielsen sdk appinfo", appInfo);
                // Non-production builds get a notifier that logs each SDK event with its code.
                // Production passes null.
                IAppNotifier appNotifier = isProduction ? null : new IAppNotifier() {
                    @Override
                    public void onAppSdkEvent(long timestamp, int code, String description) {
                        Log.d("nielsen sdk event", description + " (" + code + ")");
                    }
                };
                _nielsen = new AppSdk(context, new JSONObject(appInfo), appNotifier);
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(AppSettingsFragment.class.getSimpleName(), "An odd thing indeed, when our own package name cannot be found.", e);
            } catch (JSONException e) {
                Log.e(AppSettingsFragment.class.getSimpleName(), "JSONException creating Nielsen app info object: " + e.getMessage(), e);
            }
        }

        // Order matters: the adapter needs its rows before initializeValues walks them, and
        // initializeValues removes the subscriptions row before the list is attached.
        _adapter = new SettingsAdapter();
        _adapter.setData(_feature.getSettingsList(_featureSupport));
        initializeValues();
        _listView.setAdapter(_adapter);

        // Without the push API there is no observer, so the subscriptions row stays removed as
        // initializeValues left it.
        if (_featureSupport.getApiOfType(Api.ApiType.JACAPUSH) != null) {
            // The view is the lifecycle owner, so updates stop once it is destroyed. The
            // subscriptions row is shown only when there are topics and push messaging is on.
            Jacapush.getInstance().getTopics().observe(getViewLifecycleOwner(), new Observer<List<Topic>>() {
                @Override
                public void onChanged(List<Topic> topics) {
                    // Topics are kept even when the row stays hidden, so turning the push toggle
                    // on later can reveal the row.
                    _pushTopics = topics;
                    if (topics == null || topics.isEmpty() || !_featureSupport.isPushMessagingEnabled()) {
                        _adapter.hidePushSubscriptions();
                    } else {
                        _adapter.showPushSubscriptions();
                    }
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and unregistered in onStop, so the list follows outside changes only
        // while the fragment is started.
        AppSettings.registerSettingChangeReceiverForSetting(getContext(), null, _settingChangedReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(_settingChangedReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the bound view references once the view hierarchy is destroyed.
        reset(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 7373 is the request code that showNielsenOptOut uses to open the opt-out page, and the
        // extra key is the one it hands to WebLinkFragment.
        if (requestCode == 7373 && resultCode == Activity.RESULT_OK
                && data != null && data.hasExtra("com.quavaren.wallaby.NIELSEN_OPT_OUT_RESULT")) {
            if (_nielsen != null) {
                Log.d("nielsen sdk opt out", data.getStringExtra("com.quavaren.wallaby.NIELSEN_OPT_OUT_RESULT"));
                String optOutResult = data.getStringExtra("com.quavaren.wallaby.NIELSEN_OPT_OUT_RESULT");
                // Only a result string starting with "nielsenappsdk" is passed to userOptOut. Any
                // other result is ignored.
                if (optOutResult != null && optOutResult.startsWith("nielsenappsdk")) {
                    _nielsen.userOptOut(optOutResult);
                }
            } else {
                Log.w("nielsen sdk opt out", "Opt out result with no valid sdk.");
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag that getView puts on each switch names its setting. Views without a SettingType
        // tag are ignored.
        if (!(buttonView.getTag() instanceof AppSettings.SettingType)) {
            return;
        }

        AppSettings.SettingType type = (AppSettings.SettingType) buttonView.getTag();

        // Updating _settingValues first keeps getView's checked state in line when rows are
        // rebound.
        if (isChecked) {
            _settingValues.put(type, "on");
        } else {
            _settingValues.remove(type);
        }

        // Each boolean setting is saved through its owning component's preference helper.
        // PUSH_NOTIFICATIONS instead goes through the host and also shows or hides the
        // subscriptions row.
        switch (type) {
            case AUTOSTART:
                AudioPlayer.setAutostartAllowed(_sharedPreferences, isChecked);
                break;
            case AUTOPLAY_VIDEO:
                VideoRssFeed.setVideoAutoPlayEnabled(_sharedPreferences, isChecked);
                break;
            case AUTOPLAY_AUDIO:
                AudioRssFeed.setAudioAutoPlayEnabled(_sharedPreferences, isChecked);
                break;
            case WEATHER:
                WeatherFragment.setWeatherEnabled(_sharedPreferences, isChecked);
                break;
            case GOOGLE_PRIVACY:
                GoogleAnalytics.setGoogleAnalyticsEnabled(getContext(), _sharedPreferences, isChecked);
                break;
            case REMEMBER_LAST_STREAM:
                AudioPlayer.setRememberLastStreamEnabled(_sharedPreferences, isChecked);
                break;
            case PUSH_NOTIFICATIONS:
                _featureSupport.setPushMessagingEnabled(isChecked);
                if (isChecked && _pushTopics != null && !_pushTopics.isEmpty()) {
                    _adapter.showPushSubscriptions();
                } else {
                    _adapter.hidePushSubscriptions();
                }
                break;
        }

        // The marker is set before broadcasting so the receiver skips this fragment's own change
        // once.
        _lastBroadcastType = type;
        AppSettings.broadcastSettingChange(getContext(), type, isChecked);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppSettings.SettingType type = _adapter.getItem(position);
        // Only rows that open a dialog or a page have a case here. Clicks on toggle rows fall
        // through and do nothing.
        switch (type) {
            case QUANTCAST_PRIVACY:
                showQuantcastPrivacy();
                break;
            case PLAYBACK_QUALITY:
                showPlaybackQualityOptions();
                break;
            case WEATHER_UNIT:
                showWeatherUnits();
                break;
            case NIELSEN_OPT_OUT:
                showNielsenOptOut();
                break;
            case PUSH_SUBSCRIPTIONS:
                showPushSubscriptions();
                break;
        }
    }

    @Override
    public void onListItemSelected(ListDialogFragment fragment, int index) {
        AudioPlayer.StreamQuality quality;
        // The index refers to _playbackQualityOptions: 1 is HIGH, 2 is LOW, and 0 or any other
        // index falls back to DEFAULT. For example, picking the second option (index 1) saves HIGH
        // and shows HIGH's short label.
        switch (index) {
            case 1:
                quality = AudioPlayer.StreamQuality.HIGH;
                break;
            case 2:
                quality = AudioPlayer.StreamQuality.LOW;
                break;
            default:
                quality = AudioPlayer.StreamQuality.DEFAULT;
                break;

        }
        AudioPlayer.setStreamQuality(_sharedPreferences, quality);
        _settingValues.put(AppSettings.SettingType.PLAYBACK_QUALITY, _playbackQualityValues.get(quality));
        _adapter.notifyDataSetChanged();

        _lastBroadcastType = AppSettings.SettingType.PLAYBACK_QUALITY;
        // Broadcasts the enum name, which the receiver parses back with valueOf.
        AppSettings.broadcastSettingChange(getContext(), AppSettings.SettingType.PLAYBACK_QUALITY, quality.name());
    }

    @Override
    public void onListItemsSelected(ListDialogFragment fragment, List<Integer> selectedIndices) {
        // Dialog indices follow _pushTopics order, as showPushSubscriptions built the dialog. Only
        // topics whose state differs from the selection are sent. For example, topics [A
        // subscribed, B not] with selection [1] yield A unsubscribed and B subscribed.
        List<Topic> updated = new ArrayList<>(_pushTopics.size());

        int i = 0;
        for (Topic topic : _pushTopics) {
            // The post-increment keeps i in step with the loop. The int is boxed, so contains
            // compares it against the selected Integer indices rather than treating it as a
            // position.
            boolean subscribed = selectedIndices.contains(i++);
            if (topic.isSubscribed() != subscribed) {
                updated.add(topic.withSubscribed(subscribed));
            }
        }

        // When the selection matches the current states, no update request is made.
        if (updated.size() > 0) {
            Jacapush.getInstance().updateSubscriptions(updated);
        }
    }

    public void onCreditsClick() {
        // Addresses the mail to the email view's current text. The body falls back to "x.x" when
        // no version string is available and adds the OS release, device model and build id.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + _email.getText().toString()));
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feature_app_settings_email_subject_format, getString(R.string.app_name)));
        String version = getVersionString();
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.feature_app_settings_email_message_format, version == null ? "x.x": version, Build.VERSION.RELEASE, Build.MODEL, Build.ID));
        startActivityForResult(Intent.createChooser(intent, getString(R.string.feature_send_email_choose)), 7374);
    }

    private void initializeValues() {
        // Fills _settingValues from stored preferences for each adapter row. Toggles get "on" only
        // when enabled, and value rows get their display label.
        _settingValues = new HashMap<>(_adapter.getCount());

        for (int i = 0; i < _adapter.getCount(); i++) {
            AppSettings.SettingType setting = _adapter.getItem(i);
            switch (setting) {
                case AUTOSTART:
                    if (AudioPlayer.isAutostartAllowed(_sharedPreferences)) {
                        _settingValues.put(AppSettings.SettingType.AUTOSTART, "on");
                    }
                    break;
                case AUTOPLAY_VIDEO:
                    if (VideoRssFeed.isVideoAutoPlayEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettings.SettingType.AUTOPLAY_VIDEO, "on");
                    }
                    break;
                case AUTOPLAY_AUDIO:
                    if (AudioRssFeed.isAudioAutoPlayEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettings.SettingType.AUTOPLAY_AUDIO, "on");
                    }
                    break;
                case WEATHER:
                    if (WeatherFragment.isWeatherEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettings.SettingType.WEATHER, "on");
                    }
                    break;
                case GOOGLE_PRIVACY:
                    if (GoogleAnalytics.isGoogleAnalyticsEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettings.SettingType.GOOGLE_PRIVACY, "on");
                    }
                    break;
                case QUANTCAST_PRIVACY:
                    _settingValues.put(AppSettings.SettingType.QUANTCAST_PRIVACY, getString(R.string.feature_app_settings_quantcast_value));
                    break;
                case PLAYBACK_QUALITY:
                    AudioPlayer.StreamQuality quality = AudioPlayer.getStreamQuality(_sharedPreferences);
                    _settingValues.put(AppSettings.SettingType.PLAYBACK_QUALITY, _playbackQualityValues.get(quality));
                    break;
                case WEATHER_UNIT:
                    // The host's default unit is passed to the preference lookup. A true result
                    // selects the Celsius label at index 0.
                    boolean isCelcius = WeatherFragment.isWeatherUnitCelcius(_sharedPreferences, _featureSupport.isDefaultWeatherUnitCelcius());
                    _settingValues.put(AppSettings.SettingType.WEATHER_UNIT, isCelcius ? _weatherUnits[0] : _weatherUnits[1]);
                    break;
                case NIELSEN_OPT_OUT:
                    _settingValues.put(AppSettings.SettingType.NIELSEN_OPT_OUT, getString(R.string.feature_app_settings_nielsen_value));
                    break;
                case REMEMBER_LAST_STREAM:
                    if (AudioPlayer.isRememberLastStreamEnabled(_sharedPreferences)) {
                        _settingValues.put(AppSettings.SettingType.REMEMBER_LAST_STREAM, "on");
                    }
                    break;
                case PUSH_NOTIFICATIONS:
                    if (_featureSupport.isPushMessagingEnabled()) {
                        _settingValues.put(AppSettings.SettingType.PUSH_NOTIFICATIONS, "on");
                    }
                    break;
                case PUSH_SUBSCRIPTIONS:
                    _settingValues.put(AppSettings.SettingType.PUSH_SUBSCRIPTIONS, getString(R.string.feature_app_settings_push_subscriptions_value));
                    break;
            }
        }

        // The subscriptions row starts removed. Only the push observer or the push toggle
        // reinserts it, and only once topics exist.
        _adapter.hidePushSubscriptions();
    }

    private String getVersionString() {
        try {
            // Formats app name, version name, version code and library version into one line. It
            // returns null when the package cannot be found, and callers treat that as no version.
            PackageInfo pinfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            return getString(R.string.feature_app_settings_version_format, getString(R.string.app_name), pinfo.versionName, pinfo.versionCode, getString(R.string.wallaby_library_version));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private void showNielsenOptOut() {
        // Does nothing when the SDK was not set up.
        if (_nielsen == null) {
            return;
        }

        String optoutUrl = _nielsen.userOptOutURLString();
        // An empty opt-out URL logs the SDK's validity and last error and shows an alert instead
        // of opening a page.
        if (TextUtils.isEmpty(optoutUrl)) {
            Log.d("nielsen sdk no url", (_nielsen.isValid() ? "valid " : "not valid") + _nielsen.getLastError());
            AlertDialogFragment.newInstance(R.string.feature_app_settings_nielsen_not_available, false).show(getChildFragmentManager(), "alert");
        } else {
            FeatureColors colors = _feature.getColors();
            // The extra key passed here is the one onActivityResult looks for in the returned
            // data.
            Bundle args = WebLinkFragment.createArguments(_nielsen.userOptOutURLString(), colors.getBackground(), colors.getForeground(), "nielsen", "com.quavaren.wallaby.NIELSEN_OPT_OUT_RESULT");
            new WebLinkFragment.WebSettingsBundleBuilder()
                    .builtInZoomControls(true)
                    .displayZoomControls(false)
                    .loadWithOverviewMode(true)
                    .useWideViewPort(true)
                    .layoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
                    .attachToArguments(args);

            // When this fragment is nested, the parent fragment starts the activity, so the result
            // goes to the parent fragment.
            Fragment parent = getParentFragment();
            if (parent != null) {
                parent.startActivityForResult(FragmentContainerActivity.createIntent(getContext(), WebLinkFragment.class.getName(), args), 7373);
            } else {
                startActivityForResult(FragmentContainerActivity.createIntent(getContext(), WebLinkFragment.class.getName(), args), 7373);
            }
        }
    }

    private void showQuantcastPrivacy() {
        // Opens the configured privacy page with the feature colors. onActivityResult processes no
        // result for this request.
        FeatureColors colors = _feature.getColors();
        startActivityForResult(FragmentContainerActivity.createIntent(getContext(), WebLinkFragment.class.getName(), WebLinkFragment.createArguments(
                getString(R.string.feature_app_settings_quantcast_website),
                colors.getBackground(), colors.getForeground())), 7374);
    }

    private void showPlaybackQualityOptions() {
        // The fragment itself is the single-choice listener, so the choice arrives in
        // onListItemSelected.
        ListDialogFragment fragment = ListDialogFragment.newInstance(R.string.playback_quality_prompt, _playbackQualityOptions, true);
        fragment.setListDialogFragmentListener(this);
        fragment.show(getChildFragmentManager(), "list");
    }

    private void showWeatherUnits() {
        ListDialogFragment fragment = ListDialogFragment.newInstance(R.string.feature_app_settings_weather_unit_prompt, _weatherUnits, true);
        // Uses its own listener because the fragment's onListItemSelected already handles playback
        // quality.
        fragment.setListDialogFragmentListener(new ListDialogFragment.ListDialogFragmentListener() {
            @Override
            public void onListItemSelected(ListDialogFragment fragment, int index) {
                // Index 0 is Celsius, matching _weatherUnits, and the same index picks the label
                // shown in the row.
                boolean isCelcius = index == 0;
                WeatherFragment.setWeatherUnitCelcius(_sharedPreferences, isCelcius);
                _settingValues.put(AppSettings.SettingType.WEATHER_UNIT, _weatherUnits[index]);
                _adapter.notifyDataSetChanged();

                _lastBroadcastType = AppSettings.SettingType.WEATHER_UNIT;
                AppSettings.broadcastSettingChange(getContext(), AppSettings.SettingType.WEATHER_UNIT, isCelcius);
            }
        });
        fragment.show(getChildFragmentManager(), "list");
    }

    private void showPushSubscriptions() {
        // No dialog opens when topics are null or empty.
        int size = _pushTopics != null ? _pushTopics.size() : 0;
        if (size <= 0) {
            return;
        }

        // Labels and checked states follow _pushTopics order, which onListItemsSelected relies on
        // to map indices back to topics.
        String[] topics = new String[size];
        boolean[] subscribed = new boolean[size];

        int i = 0;
        for (Topic t : _pushTopics) {
            topics[i] = t.getDisplayName();
            subscribed[i] = t.isSubscribed();
            i++;
        }

        ListDialogFragment fragment = ListDialogFragment.newMultiChoiceInstance(R.string.feature_app_settings_name_push_subscriptions, topics, subscribed, true);
        fragment.setListDialogFragmentMultiChoiceListener(this);
        fragment.show(getChildFragmentManager(), "list");
    }

    // Binds the layout views and the credits click handlers
    public static void inject(final AppSettingsFragment target, Object source) {
        // findRequiredView throws when an id is missing from the layout. Both the email view and
        // the created-by view send clicks to onCreditsClick.
        ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
        View view = finder.findRequiredView(source, R.id.appSettingsEmail, "field '_email' and method 'onCreditsClick'");
        target._email = (TextView) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onCreditsClick();
            }
        });
        target._title = finder.findRequiredView(source, R.id.appSettingsTitle, "field '_title'");
        target._logo = finder.findRequiredView(source, R.id.appSettingsLogo, "field '_logo'");
        target._version = finder.findRequiredView(source, R.id.appSettingsVersion, "field '_version'");
        view = finder.findRequiredView(source, R.id.appSettingsCreatedBy, "field '_createdBy' and method 'onCreditsClick'");
        target._createdBy = (TextView) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                target.onCreditsClick();
            }
        });
        target._listView = finder.findRequiredView(source, R.id.appSettingsList, "field '_listView'");
    }

    /**
     * Clears the bound views after onDestroyView so a later view can be bound again by inject.
     */
    public static void reset(AppSettingsFragment target) {
        target._email = null;
        target._title = null;
        target._logo = null;
        target._version = null;
        target._createdBy = null;
        target._listView = null;
    }

    /**
     * Rows are setting types. getView renders each one from _settingValues, and the adapter can
     * remove and reinsert the push-subscriptions row at its old place.
     */
    private class SettingsAdapter extends ArrayAdapter<AppSettings.SettingType> {
        private final LayoutInflater _inflater;
        /**
         * Position the subscriptions row had before removal, or -1. For example, with rows [A, B,
         * PUSH_SUBSCRIPTIONS, C], hide stores 2 and removes the row, then show inserts it back at
         * 2 and resets to -1. Calling hide or show twice in a row does nothing the second time.
         */
        private int _pushSubscriptionIndex = -1;

        SettingsAdapter() {
            super(AppSettingsFragment.this.getContext(), 0);
            _inflater = LayoutInflater.from(getContext());
        }

        public void setData(List<AppSettings.SettingType> data) {
            this.clear();
            if (data != null) {
                this.addAll(data);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = _inflater.inflate(R.layout.settings_list_item, parent, false);
            }

            // The holder is cached in the row view's tag, so colors and the toggle listener are
            // applied only when a row view is first inflated.
            Holder holder = Holder.get(convertView, _feature, AppSettingsFragment.this);

            AppSettings.SettingType item = getItem(position);
            holder.name.setText(item.getNameId());
            holder.description.setText(item.getDescriptionId());

            if (item.isOnOff()) {
                holder.arrow.setVisibility(View.GONE);
                holder.value.setVisibility(View.GONE);
                holder.toggle.setVisibility(View.VISIBLE);
                // The tag tells onCheckedChanged which setting this switch belongs to.
                holder.toggle.setTag(item);
                // The switch is checked exactly when the setting has an entry in _settingValues.
                holder.toggle.setChecked(_settingValues.get(item) != null);
            } else {
                holder.arrow.setVisibility(View.VISIBLE);
                holder.value.setVisibility(View.VISIBLE);
                holder.toggle.setVisibility(View.GONE);
                holder.value.setText(_settingValues.get(item));
            }

            return convertView;
        }

        void hidePushSubscriptions() {
            if (_pushSubscriptionIndex == -1) {
                // getPosition returns -1 when the row is absent, leaving the index unset so that
                // show does nothing.
                _pushSubscriptionIndex = getPosition(AppSettings.SettingType.PUSH_SUBSCRIPTIONS);
                if (_pushSubscriptionIndex >= 0) {
                    remove(AppSettings.SettingType.PUSH_SUBSCRIPTIONS);
                }
            }
        }

        void showPushSubscriptions() {
            if (_pushSubscriptionIndex >= 0) {
                insert(AppSettings.SettingType.PUSH_SUBSCRIPTIONS, _pushSubscriptionIndex);
                _pushSubscriptionIndex = -1;
            }
        }
    }

    /**
     * Holds a row's child views and applies the feature colors once for each inflated row view.
     */
    static
    @SuppressWarnings("unused")
    class Holder {
        TextView value;
        ImageView arrow;
        TextView description;
        TextView name;
        ColorableSwitch toggle;

        public static Holder get(View convertView, AppSettings feature, CompoundButton.OnCheckedChangeListener toggleListener) {
            // Reuses the holder stored on a recycled view. Otherwise it builds a new holder, which
            // stores itself in the tag.
            if (convertView.getTag() instanceof Holder) {
                return (Holder) convertView.getTag();
            } else {
                return new Holder(convertView, feature, toggleListener);
            }
        }

        private Holder(View parent, AppSettings feature, CompoundButton.OnCheckedChangeListener toggleListener) {
            inject(this, parent);
            FeatureColors colors = feature.getColors();
            int foreground = colors.getForeground();

            name.setTextColor(foreground);
            description.setTextColor(foreground);
            value.setTextColor(colors.getHighlight());
            arrow.setColorFilter(foreground, PorterDuff.Mode.MULTIPLY);
            toggle.setColors(colors);
            toggle.setOnCheckedChangeListener(toggleListener);
            // A non-focusable switch lets the row itself keep receiving list item clicks.
            toggle.setFocusable(false);
            toggle.setFocusableInTouchMode(false);
            parent.setTag(this);
        }

        public static void inject(Holder holder, Object source) {
            ButterKnife.Finder finder = ButterKnife.Finder.VIEW;
            holder.value = finder.findRequiredView(source, R.id.settingsItemValue, "field 'value'");
            holder.arrow = finder.findRequiredView(source, R.id.settingsItemNextArrow, "field 'arrow'");
            holder.description = finder.findRequiredView(source, R.id.settingsItemDescription, "field 'description'");
            holder.name = finder.findRequiredView(source, R.id.settingsItemName, "field 'name'");
            holder.toggle = finder.findRequiredView(source, R.id.settingsItemToggleLayout, "field 'toggle'");
        }
    }
}
