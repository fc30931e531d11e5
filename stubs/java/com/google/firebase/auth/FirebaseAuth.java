// Stand-in for Firebase Authentication (com.google.firebase:firebase-auth), which is not served here.
// Only the members the app calls. No network: anonymous sign-in completes at once as failed.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<Void> signInAnonymously() {
        return Tasks.forException(new Exception("Firebase Authentication is not available"));
    }
}
