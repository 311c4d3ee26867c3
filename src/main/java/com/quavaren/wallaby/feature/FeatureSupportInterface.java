package com.quavaren.wallaby.feature;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.api.Api;

import java.util.ArrayList;

/**
 * What a feature needs from the activity that shows it.
 */
public interface FeatureSupportInterface {
    // FeatureActivity

    /**
     * Shows the fragment of a selected feature as its display types ask.
     */
    void showFeatureFragment(Feature feature, Fragment fragment);

    void showFeatureDialogFragment(Feature feature, DialogFragment dialogFragment);

    /**
     * Shows content of a feature, for example a detail screen, with the given display type.
     */
    void showFeatureContentFragment(Feature feature, Feature.DetailDisplayType detailDisplayType, Fragment fragment);

    int getContentAreaHeight();

    /**
     * Returns true when no splash ad is showing. Otherwise the runnable runs once the ad is done.
     */
    boolean isSplashAdComplete(Runnable runnable);

    // FeatureSupportInterface

    void registerMenuChangeListener(MenuChangeListener listener);

    void unregisterMenuChangeListener(MenuChangeListener listener);

    ArrayList<Feature> getFeaturesOfType(Feature.FeatureType featureType);

    ArrayList<Feature> getFeaturesWithParent(int parent);

    boolean isDefaultWeatherUnitCelcius();

    Api getApiOfType(Api.ApiType apiType);

    RegistrationClient getRegistrationClient();

    boolean hasPushMessaging();

    boolean isPushMessagingEnabled();

    void setPushMessagingEnabled(boolean enabled);

    String getAdvertisingId(boolean limitAdTracking);

    void quit();

    String getStoreUrl();

    /**
     * Opens the web page in the given colours.
     */
    void showWebsite(String url, int foreground, int background);
}
