// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which is not served
// here and needs Play services: it keeps the indexed documents and the running view actions in
// memory so the app's indexer can be run and checked. Nothing leaves the process.
package com.google.firebase.appindexing;

/** A user action on a page: its name and url. */
public class Action {
    private final String name;
    private final String url;

    public Action(String name, String url) {
        this.name = name;
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
