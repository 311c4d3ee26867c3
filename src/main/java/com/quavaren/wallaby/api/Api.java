package com.quavaren.wallaby.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * An outside service the app config turns on. Each entry of the config's "apis" array is an
 * object whose "type" names an ApiType; its other members are the fields of that type's class
 * (see the SerializedName of each field), read with Gson by fromJson.
 */
public abstract class Api {

    private static final Gson GSON = new Gson();

    public enum ApiType {
        JACAPUSH(Jacapush.class),
        QUANTCAST(Quantcast.class),
        GOOGLE_ANALYTICS(GoogleAnalytics.class),
        NIELSEN(Nielsen.class),
        URBAN_AIRSHIP(UrbanAirship.class),
        FACEBOOK(Facebook.class),
        LOCALYTICS(Localytics.class),
        REGISTRATION(RegistrationApi.class),
        TWITTER(Twitter.class),
        ;

        private final Class<? extends Api> _apiClass;

        ApiType(Class<? extends Api> apiClass) {
            _apiClass = apiClass;
        }
    }

    @SerializedName("type")
    private ApiType _type;

    protected Api(ApiType type) {
        _type = type;
    }

    public ApiType getType() {
        return _type;
    }

    /**
     * Builds the class of the entry's "type" from one "apis" entry.
     */
    public static Api fromJson(JsonObject json) {
        ApiType apiType = ApiType.valueOf(json.get("type").getAsString());
        Api api = GSON.fromJson(json, apiType._apiClass);
        api._type = apiType;
        return api;
    }

    /**
     * Reads a string written by toJsonString. Null or empty gives an empty list.
     */
    public static List<Api> fromJsonString(String json) {
        List<Api> apis = new ArrayList<>();
        if (json != null && !json.isEmpty()) {
            for (JsonElement element : JsonParser.parseString(json).getAsJsonArray()) {
                apis.add(fromJson(element.getAsJsonObject()));
            }
        }
        return apis;
    }

    /**
     * Writes the apis as a JSON array of entries in the config's form.
     */
    public static String toJsonString(List<? extends Api> apis) {
        JsonArray array = new JsonArray();
        if (apis != null) {
            for (Api api : apis) {
                array.add(GSON.toJsonTree(api));
            }
        }
        return array.toString();
    }
}
