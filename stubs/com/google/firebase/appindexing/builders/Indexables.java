// Stand-in for Firebase App Indexing (com.google.firebase:firebase-appindexing), which is not served
// here and needs Play services: it keeps the indexed documents and the running view actions in
// memory so the app's indexer can be run and checked. Nothing leaves the process.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Indexable;

public class Indexables {
    public static DigitalDocumentBuilder digitalDocumentBuilder() {
        return new DigitalDocumentBuilder();
    }

    public static class DigitalDocumentBuilder {
        private String name;
        private String url;

        public DigitalDocumentBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public DigitalDocumentBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Indexable build() {
            return new Indexable(name, url);
        }
    }
}
