/*
 * Hosts a single fragment and answers its FeatureSupportInterface calls. createIntent packs the
 * fragment class name and its arguments. onCreate restores the app config and adds the fragment on
 * first creation only. Later feature fragments replace it on the back stack. Config queries fall
 * back to empty or null answers when no config came with the intent. Push and advertising queries
 * go to the Application when it implements the matching interface.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quavaren.media.MediaService;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.api.Api;
import com.quavaren.wallaby.data.AppConfig;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.MenuChangeListener;

import java.util.ArrayList;

/**
 * Hosts one fragment, named by class, full screen. Features shown here get their support from the
 * app config passed in the APP_CONFIG bundle. A fragment passes a result back by setting this
 * activity's result.
 */
public class FragmentContainerActivity extends AppCompatActivity implements FeatureSupportInterface {
    private static final String EXTRA_FRAGMENT_CLASS = "com.quavaren.wallaby.FRAGMENT_CLASS";
    private static final String EXTRA_FRAGMENT_ARGUMENTS = "com.quavaren.wallaby.FRAGMENT_ARGUMENTS";

    private AppConfig _appConfig;

    public static Intent createIntent(Context context, String fragmentClassName, Bundle arguments) {
        return new Intent(context, FragmentContainerActivity.class)
                .putExtra(EXTRA_FRAGMENT_CLASS, fragmentClassName)
                .putExtra(EXTRA_FRAGMENT_ARGUMENTS, arguments);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_container);
        // The config travels inside a Bundle, under the same key as both the outer extra and the
        // inner entry. The bundle's class loader is set before reading so that AppConfig can be
        // unparcelled. Without this extra, _appConfig stays null.
        final Bundle configBundle = getIntent().getBundleExtra("com.quavaren.wallaby.APP_CONFIG");
        if (configBundle != null) {
            configBundle.setClassLoader(AppConfig.class.getClassLoader());
            _appConfig = configBundle.getParcelable("com.quavaren.wallaby.APP_CONFIG");
        }

        // The fragment is added only on first creation. After recreation, the fragment manager
        // restores the fragment itself, so adding it again would put a second copy in the
        // container.
        if (savedInstanceState == null) {
            final Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS));
            fragment.setArguments(getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGUMENTS));
            getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
        }
    }

    /**
     * Each shown fragment replaces the current one and is recorded on the back stack. Back
     * therefore returns to the previous fragment before it finishes the activity.
     */
    private void show(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragmentContainer, fragment)
                .commit();
    }

    // FeatureActivity

    @Override
    public void showFeatureFragment(Feature feature, Fragment fragment) {
        show(fragment);
    }

    @Override
    public void showFeatureDialogFragment(Feature feature, DialogFragment dialogFragment) {
        // A dialog feature opens over the current fragment, under a fixed tag, rather than
        // replacing it.
        dialogFragment.show(getSupportFragmentManager(), "dialog feature");
    }

    /**
     * The detail display type is not used here, so content always replaces the container.
     */
    @Override
    public void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment fragment) {
        show(fragment);
    }

    @Override
    public int getContentAreaHeight() {
        return findViewById(R.id.fragmentContainer).getHeight();
    }

    @Override
    public boolean isSplashAdComplete(Runnable runnable) {
        // This activity shows no splash ad, so it reports completion at once and never runs the
        // runnable.
        return true;
    }

    // FeatureSupportInterface

    @Override
    public void registerMenuChangeListener(MenuChangeListener listener) {
        // There is no menu here.
    }

    @Override
    public void unregisterMenuChangeListener(MenuChangeListener listener) {
        // There is no menu here.
    }

    @Override
    public ArrayList<Feature> getFeaturesOfType(Feature.FeatureType featureType) {
        // Without a config, a new empty list is returned, so callers can iterate without a null
        // check.
        return _appConfig == null ? new ArrayList<Feature>(0) : _appConfig.getFeaturesOfType(featureType);
    }

    @Override
    public ArrayList<Feature> getFeaturesWithParent(int parent) {
        return _appConfig == null ? new ArrayList<Feature>(0) : _appConfig.getFeaturesWithParent(parent);
    }

    @Override
    public boolean isDefaultWeatherUnitCelcius() {
        return _appConfig != null && _appConfig.getSettings().celsius;
    }

    @Override
    public Api getApiOfType(Api.ApiType apiType) {
        // Jacapush support comes from the application's push provider, not from the app config. A
        // new Jacapush Api is returned only when that provider is JACAPUSH, and null otherwise.
        if (apiType == Api.ApiType.JACAPUSH) {
            return getPushManager() != null && getPushManager().getPushMessagingProvider() == PushManagerInterface.PushProvider.JACAPUSH
                    ? new com.quavaren.wallaby.api.Jacapush() : null;
        }
        return _appConfig == null ? null : _appConfig.getApiOfType(apiType);
    }

    @Override
    public RegistrationClient getRegistrationClient() {
        return null;
    }

    /**
     * This is null when the Application does not implement PushManagerInterface. The push methods
     * below then report no push messaging and ignore changes.
     */
    private PushManagerInterface getPushManager() {
        return getApplication() instanceof PushManagerInterface ? (PushManagerInterface) getApplication() : null;
    }

    @Override
    public boolean hasPushMessaging() {
        return getPushManager() != null && getPushManager().getPushMessagingProvider() != PushManagerInterface.PushProvider.NONE;
    }

    @Override
    public boolean isPushMessagingEnabled() {
        return getPushManager() != null && getPushManager().isPushMessagingEnabled();
    }

    @Override
    public void setPushMessagingEnabled(boolean enabled) {
        if (getPushManager() != null) {
            getPushManager().setPushMessagingEnabled(enabled);
        }
    }

    @Override
    public String getAdvertisingId(boolean limitAdTracking) {
        return getApplication() instanceof AdvertisingIdInterface ? ((AdvertisingIdInterface) getApplication()).getAdvertisingId(limitAdTracking) : null;
    }

    @Override
    public void quit() {
        // The media service is stopped first so playback does not outlive the quit. finishAffinity
        // then closes this activity and those below it in the task with the same affinity.
        MediaService.stop(this);
        finishAffinity();
    }

    @Override
    public String getStoreUrl() {
        return _appConfig == null ? null : _appConfig.getSettings().storeUrl;
    }

    @Override
    public void showWebsite(String url, int foreground, int background) {
        final Fragment fragment = new WebLinkFragment();
        // createArguments takes the background before the foreground, the reverse of this method's
        // parameter order.
        fragment.setArguments(WebLinkFragment.createArguments(url, background, foreground));
        show(fragment);
    }
}
