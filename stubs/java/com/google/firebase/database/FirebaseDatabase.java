// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database), which is not served here.
// Only the members the app calls. No network; see DatabaseReference.
package com.google.firebase.database;

public final class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }
}
