// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which is not served
// here and needs Play services: it keeps the indexed documents and the running view actions in
// memory so the app's indexer can be run and checked. Nothing leaves the process.
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class FirebaseUserActions {
    private static final FirebaseUserActions INSTANCE = new FirebaseUserActions();
    private final List<Action> running = new ArrayList<>();

    public static synchronized FirebaseUserActions getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized Task<Void> start(Action action) {
        running.add(action);
        // Already complete here; the real call's task completes asynchronously.
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> end(Action action) {
        running.remove(action);
        return Tasks.forResult(null);
    }

    public synchronized List<Action> getRunningActions() {
        return new ArrayList<>(running);
    }
}
