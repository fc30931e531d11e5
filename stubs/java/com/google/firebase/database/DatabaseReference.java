// Stand-in for DatabaseReference of Firebase Realtime Database (com.google.firebase:firebase-database),
// which is not served here. Only the members the app calls. A write is logged and completes at once;
// nothing is sent over a network. Like the library, child(null) throws NullPointerException.
package com.google.firebase.database;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DatabaseReference {
    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new NullPointerException("Can't pass null for argument 'pathString' in child()");
        }
        return new DatabaseReference(path + "/" + pathString);
    }

    public Task<Void> setValue(Object value) {
        Log.v("FirebaseDatabase", "setValue " + path);
        return Tasks.forResult(null);
    }
}
