// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which is not served
// here and needs Play services: it keeps the indexed documents and the running view actions in
// memory so the app's indexer can be run and checked. Nothing leaves the process.
package com.google.firebase.appindexing;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseAppIndex {
    private static final FirebaseAppIndex INSTANCE = new FirebaseAppIndex();
    private final Map<String, Indexable> documents = new LinkedHashMap<>();

    public static synchronized FirebaseAppIndex getInstance(Context context) {
        return INSTANCE;
    }

    /** Adds or replaces the documents, keyed by url. */
    public synchronized Task<Void> update(Indexable... indexables) {
        for (Indexable indexable : indexables) {
            documents.put(indexable.getUrl(), indexable);
        }
        // Already complete; the real update's task completes later, once indexing finishes.
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> removeAll() {
        documents.clear();
        return Tasks.forResult(null);
    }

    public synchronized Map<String, Indexable> getDocuments() {
        return new LinkedHashMap<>(documents);
    }
}
