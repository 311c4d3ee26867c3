/*
 * Stand-in for the Nielsen App SDK's AppSdk (com.nielsen.app.sdk), which no registry serves. It is
 * valid when the app info JSON has a non-empty "appid"; it keeps the measurement session's state
 * and the user's opt-out choice, logs each step and reports events to the notifier. Its opt-out
 * page is the local server's.
 */
package com.nielsen.app.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

public class AppSdk {
    private static final String TAG = "AppSdk";
    private static final String OPT_OUT_PAGE = "http://127.0.0.1:8480/nielsen/optout";
    private static final String OPT_OUT_PREFIX = "nielsenappsdk://";

    public static final int EVENT_STARTUP = 2000;
    public static final int EVENT_SHUTDOWN = 2001;
    public static final int EVENT_OPT_OUT = 2002;

    private final IAppNotifier _notifier;
    private final String _appId;
    private final String _lastError;
    private String _state = "idle";
    private String _channelName;
    private JSONObject _metadata;
    private long _playhead = -1;
    private boolean _optedOut = false;

    public AppSdk(Context context, JSONObject appInfo, IAppNotifier notifier) {
        _notifier = notifier;
        _appId = appInfo.optString("appid");
        _lastError = _appId.isEmpty() ? "app info has no appid" : "";
        Log.d(TAG, "created, " + (isValid() ? "valid appid " + _appId : "not valid: " + _lastError));
        notifyEvent(EVENT_STARTUP, isValid() ? "started" : "startup failed: " + _lastError);
    }

    public boolean isValid() {
        return !_appId.isEmpty();
    }

    /** Why the SDK is not valid; empty when it is. */
    public String getLastError() {
        return _lastError;
    }

    /** The opt-out page for this app, or "" when the SDK is not valid. */
    public String userOptOutURLString() {
        if (!isValid()) {
            return "";
        }
        return Uri.parse(OPT_OUT_PAGE).buildUpon().appendQueryParameter("appid", _appId).build().toString();
    }

    /** Takes the page's result, "nielsenappsdk://1" to opt out or "nielsenappsdk://0" to opt in. */
    public boolean userOptOut(String result) {
        if (!isValid() || !result.startsWith(OPT_OUT_PREFIX)) {
            return false;
        }
        _optedOut = "1".equals(result.substring(OPT_OUT_PREFIX.length()));
        Log.d(TAG, "user opt-out " + _optedOut);
        notifyEvent(EVENT_OPT_OUT, _optedOut ? "opted out" : "opted in");
        return true;
    }

    public void play(JSONObject channelInfo) {
        _channelName = channelInfo.optString("channelName");
        setState("playing");
    }

    public void loadMetadata(JSONObject metadata) {
        _metadata = metadata;
        Log.d(TAG, "metadata " + metadata);
    }

    public void setPlayheadPosition(long position) {
        _playhead = position;
    }

    public void stop() {
        setState("stopped");
    }

    public void close() {
        setState("closed");
        notifyEvent(EVENT_SHUTDOWN, "closed");
    }

    private void setState(String state) {
        _state = state;
        Log.d(TAG, "session " + _state + " channel=" + _channelName + " playhead=" + _playhead
                + (_optedOut ? " (opted out)" : ""));
    }

    private void notifyEvent(int code, String description) {
        if (_notifier != null) {
            _notifier.onAppSdkEvent(System.currentTimeMillis(), code, description);
        }
    }
}
