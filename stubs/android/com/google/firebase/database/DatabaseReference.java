/*
 * Stand-in for Firebase's DatabaseReference: a path in the stand-in database. Nothing here writes,
 * so a value listener gets the current data once, on the main thread, after it is added, as a
 * single-value listener does.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String key : pathString.split("/")) {
            if (!key.isEmpty()) {
                childPath.add(key);
            }
        }
        return new DatabaseReference(database, childPath);
    }

    public ValueEventListener addValueEventListener(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String error = database.getLoadError();
                if (error != null) {
                    listener.onCancelled(new DatabaseError(error));
                } else {
                    String key = path.isEmpty() ? null : path.get(path.size() - 1);
                    listener.onDataChange(new DataSnapshot(key, database.valueAt(path)));
                }
            }
        });
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        addValueEventListener(listener);
    }
}
