package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * A feature that lists the features filed under it and shows their content in its own area. As
 * the home screen it holds the app's main content.
 */
@SuppressLint("ParcelCreator")
public class FeatureContainer extends Feature {

    public FeatureContainer(int id, String name, DisplayType displayType, String description, List<String> imageUrl,
                            String prefix, int sortOrder, DetailDisplayType type, int labelId, JsonObject extras) {
        super(id, name, FeatureType.CONTAINER, displayType, description, imageUrl, prefix, sortOrder, type, labelId, extras);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        featureSupport.showFeatureFragment(this, fragmentForContainer(context, featureSupport, false));
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean nestedFragment) {
        return FeatureContainerFragment.newInstance(this);
    }
}
