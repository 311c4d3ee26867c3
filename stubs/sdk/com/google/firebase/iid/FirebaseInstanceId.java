/*
 * Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (FCM client). Google's token
 * servers can't be reached here, so the token is generated on this device once per install and
 * kept in the app's preferences; getInstanceId() hands it out through a completed Task, as the
 * real client does once it has a token.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFERENCES = "com.google.firebase.iid.stand-in";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId _instance;

    private final Context _context;

    private FirebaseInstanceId(Context context) {
        _context = context;
    }

    /** The real client finds the application through FirebaseApp; here it is the process's. */
    public static synchronized FirebaseInstanceId getInstance() {
        if (_instance == null) {
            _instance = new FirebaseInstanceId(ActivityThread.currentApplication());
        }
        return _instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token = getToken();
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        });
    }

    private synchronized String getToken() {
        SharedPreferences preferences = _context.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "")
                    + UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
