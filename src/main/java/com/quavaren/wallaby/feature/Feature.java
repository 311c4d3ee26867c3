package com.quavaren.wallaby.feature;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the app config: a screen or function the app offers. Subclasses decide what
 * selecting it shows. The extras of the config entry are kept as _settings.
 */
public abstract class Feature implements Parcelable {
    private static final String TAG = "Feature";

    public enum FeatureType {
        APP_SETTINGS,
        CONTAINER,
        REGISTRATION
    }

    /**
     * Where the feature is listed: in the drawer menu or as the home screen.
     */
    public enum DisplayType {
        MENU_ITEM,
        HOME_SCREEN
    }

    /**
     * How the feature's content is shown.
     */
    public enum DetailDisplayType {
        NORMAL,
        FULLSCREEN,
        EXTERNAL
    }

    private final int _id;
    private final String _name;
    private final FeatureType _featureType;
    private final DisplayType _displayType;
    private final String _description;
    private final List<String> _imageUrl;
    private final String _prefix;
    private final int _sortOrder;
    protected final DetailDisplayType _detailDisplayType;
    private final int _labelId;
    /**
     * The extras of the config entry; never null.
     */
    protected final JsonObject _settings;
    private final FeatureColors _colors;

    public Feature(int id, String name, FeatureType featureType, DisplayType displayType, String description, List<String> imageUrl,
                   String prefix, int sortOrder, DetailDisplayType detailDisplayType, int labelId, JsonObject extras) {
        _id = id;
        _name = name;
        _featureType = featureType;
        _displayType = displayType;
        _description = description;
        _imageUrl = imageUrl != null ? imageUrl : new ArrayList<String>(0);
        _prefix = prefix;
        _sortOrder = sortOrder;
        _detailDisplayType = detailDisplayType != null ? detailDisplayType : DetailDisplayType.NORMAL;
        _labelId = labelId;
        _settings = extras != null ? extras : new JsonObject();
        _colors = FeatureColors.fromJson(_settings.getAsJsonObject("colors"));
    }

    /**
     * Builds the subclass for the feature type, or returns null for a type this app does not know.
     */
    public static Feature create(int id, String name, FeatureType featureType, DisplayType displayType, String description, List<String> imageUrl,
                                 String prefix, int sortOrder, DetailDisplayType detailDisplayType, int labelId, JsonObject extras) {
        if (featureType == null) {
            Log.w(TAG, "Unknown feature type for feature " + id + " " + name);
            return null;
        }
        switch (featureType) {
            case APP_SETTINGS:
                return new AppSettings(id, name, displayType, description, imageUrl, prefix, sortOrder, detailDisplayType, labelId, extras);
            case CONTAINER:
                return new FeatureContainer(id, name, displayType, description, imageUrl, prefix, sortOrder, detailDisplayType, labelId, extras);
            default:
                return new Registration(id, name, displayType, description, imageUrl, prefix, sortOrder, detailDisplayType, labelId, extras);
        }
    }

    /**
     * Shows the feature through the host.
     */
    public abstract void onSelected(Context context, FeatureSupportInterface featureSupport);

    /**
     * The fragment that shows the feature inside a container, or null if it has none.
     */
    public abstract Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport, boolean nestedFragment);

    /**
     * True only for a JSON true (or "true") under the key in the extras.
     */
    public boolean getSettingBoolean(String key) {
        final JsonElement element = _settings.get(key);
        return element != null && element.isJsonPrimitive() && "true".equals(element.getAsString());
    }

    /**
     * The title is shown unless the extras turn it off with "show_title": false.
     */
    public boolean showTitle() {
        final JsonElement element = _settings.get("show_title");
        return element == null || !element.isJsonPrimitive() || !"false".equals(element.getAsString());
    }

    public int getId() {
        return _id;
    }

    public String getName() {
        return _name;
    }

    public FeatureType getFeatureType() {
        return _featureType;
    }

    public DisplayType getDisplayType() {
        return _displayType;
    }

    public String getPrefix() {
        return _prefix;
    }

    public int getSortOrder() {
        return _sortOrder;
    }

    public DetailDisplayType getDetailDisplayType() {
        return _detailDisplayType;
    }

    /**
     * The label (folder) feature this one is filed under; 0 is the top level.
     */
    public int getParent() {
        return _labelId;
    }

    public FeatureColors getColors() {
        return _colors;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads the same values in this order.
        dest.writeInt(_id);
        dest.writeString(_name);
        dest.writeString(_featureType.name());
        dest.writeString(_displayType != null ? _displayType.name() : null);
        dest.writeString(_description);
        dest.writeStringList(_imageUrl);
        dest.writeString(_prefix);
        dest.writeInt(_sortOrder);
        dest.writeString(_detailDisplayType.name());
        dest.writeInt(_labelId);
        dest.writeString(_settings.toString());
    }

    /**
     * Rebuilds the right subclass from the feature type in the parcel.
     */
    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel in) {
            final int id = in.readInt();
            final String name = in.readString();
            final FeatureType featureType = FeatureType.valueOf(in.readString());
            final String displayType = in.readString();
            final String description = in.readString();
            final ArrayList<String> imageUrl = in.createStringArrayList();
            final String prefix = in.readString();
            final int sortOrder = in.readInt();
            final DetailDisplayType detailDisplayType = DetailDisplayType.valueOf(in.readString());
            final int labelId = in.readInt();
            final JsonObject extras = JsonParser.parseString(in.readString()).getAsJsonObject();
            return create(id, name, featureType, displayType != null ? DisplayType.valueOf(displayType) : null, description, imageUrl,
                    prefix, sortOrder, detailDisplayType, labelId, extras);
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };
}
