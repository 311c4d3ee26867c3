/*
 * Base for Volley requests that must authenticate. Subclasses supply the method, URL, parsing and
 * delivery. getHeaders builds a new map on each call from a single AuthInfo, so each request sends
 * the same credentials and identifying names. AuthInfo only holds these values and checks none of
 * them.
 */
package com.quavaren.volley;

import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A request to the Wallaby server. It signs in with the key and secret (HTTP Basic) and names the
 * installation, the app and the library in headers.
 */
public abstract class AuthRequest<T> extends Request<T> {
    private final AuthInfo _authInfo;

    public AuthRequest(int method, String url, AuthInfo authInfo, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        _authInfo = authInfo;
    }

    @Override
    public Map<String, String> getHeaders() {
        final Map<String, String> headers = new HashMap<>(6);
        // The Basic credentials are "key:secret" as UTF-8 bytes in Base64. For example, key "k"
        // and secret "s" give "k:s", and the header "Basic azpz". NO_WRAP keeps Base64's trailing
        // line break out of the header value.
        final String credentials = _authInfo.key + ":" + _authInfo.secret;
        headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        headers.put("X-Installation-Id", _authInfo.installationId);
        headers.put("X-App-Name", _authInfo.appName);
        headers.put("X-App-Version", _authInfo.appVersion);
        headers.put("X-Library-Name", _authInfo.libraryName);
        headers.put("X-Library-Version", _authInfo.libraryVersion);
        return headers;
    }

    /**
     * The credentials and the names sent with every request.
     */
    public static class AuthInfo {
        /**
         * These fields are package-private, and getHeaders reads them directly.
         */
        final String key;
        final String secret;
        final String installationId;
        final String appName;
        final String appVersion;
        final String libraryName;
        final String libraryVersion;

        public AuthInfo(String key, String secret, String installationId, String appName, String appVersion, String libraryName, String libraryVersion) {
            this.key = key;
            this.secret = secret;
            this.installationId = installationId;
            this.appName = appName;
            this.appVersion = appVersion;
            this.libraryName = libraryName;
            this.libraryVersion = libraryVersion;
        }
    }
}
