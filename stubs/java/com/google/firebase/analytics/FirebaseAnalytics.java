// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which is not served here.
// Only the members the app calls; events are written to the log, nothing is sent over a network.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics instance = new FirebaseAnalytics();

    private FirebaseAnalytics() {
    }

    public static FirebaseAnalytics getInstance(Context context) {
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.v("FirebaseAnalytics", "logEvent " + name + " " + params);
    }
}
