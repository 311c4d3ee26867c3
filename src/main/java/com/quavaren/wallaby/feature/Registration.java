/*
 * Turns a registration entry in the config into a feature that hands its selection to the host's
 * registration client instead of opening a fragment, so it has nothing to embed in a container.
 */
package com.quavaren.wallaby.feature;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.wallaby.R;

import java.util.List;

/**
 * The config entry that turns registration on. It has no screen of its own: selecting it asks the
 * host's registration client to show its welcome view.
 */
@SuppressLint("ParcelCreator")
public class Registration extends Feature {

    public Registration(int id, String name, DisplayType displayType, String description, List<String> imageUrl,
                        String prefix, int sortOrder, DetailDisplayType type, int labelId, JsonObject extras) {
        super(id, name, FeatureType.REGISTRATION, displayType, description, imageUrl, prefix, sortOrder, type, labelId, extras);
    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        final RegistrationClient client = featureSupport.getRegistrationClient();
        // The host may have no registration client; in that case the selection only logs a warning
        // and nothing is shown.
        if (client != null) {
            client.showWelcome(R.id.mainFullscreenContent);
        } else {
            Log.w("Registration", "No registration client");
        }
    }

    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean nestedFragment) {
        // This feature has no fragment, so containers receive null here.
        return null;
    }
}
