// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (firebase-messaging), which needs a
// FirebaseApp and Google's servers: gives this installation's own push token through the real
// Task API, made once and kept in the app's private SharedPreferences.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final String PREFS = "firebase_messaging";
    private static final String TOKEN_KEY = "token";
    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    /**
     * The real one finds its Context through FirebaseApp; here it is the running application.
     */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(ActivityThread.currentApplication());
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(TOKEN_KEY, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(TOKEN_KEY, token).commit();
            }
            return Tasks.forResult(token);
        }
    }
}
