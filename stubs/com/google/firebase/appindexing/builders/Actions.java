// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which is not served
// here and needs Play services: it keeps the indexed documents and the running view actions in
// memory so the app's indexer can be run and checked. Nothing leaves the process.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public class Actions {
    public static Action newView(String name, String url) {
        return new Action(name, url);
    }
}
