// Stand-in for Firebase Performance Monitoring (com.google.firebase:firebase-perf), which is not served here.
// Only the members the app calls; nothing is collected or sent.
package com.google.firebase.perf;

public final class FirebasePerformance {
    private static final FirebasePerformance instance = new FirebasePerformance();

    private volatile boolean collectionEnabled = false;

    private FirebasePerformance() {
    }

    public static FirebasePerformance getInstance() {
        return instance;
    }

    public void setPerformanceCollectionEnabled(boolean enable) {
        collectionEnabled = enable;
    }
}
