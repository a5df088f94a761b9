/*
 * Abstract base whose subclasses each act on one received Android Intent.
 */
package app.intent;

import android.content.Intent;

public abstract class IntentHandler {
    public abstract void handleIntent(Intent intent);
}
