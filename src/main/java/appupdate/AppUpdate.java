package appupdate;

import android.content.Context;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

/**
 * The in-app update service of the app. There is no store here, so the store side is the Play
 * library's FakeAppUpdateManager; getFakeManager() lets its state be set.
 */
public class AppUpdate {
    private final Context context;
    private FakeAppUpdateManager fake;
    private UpdateManager manager;

    public AppUpdate(Context context) {
        // The application context is kept, so an activity passed in is not held.
        this.context = context.getApplicationContext();
    }

    public FakeAppUpdateManager getFakeManager() {
        if (fake == null) {
            // Made on first use; the manager below wraps this same instance, so state set here is
            // what it sees.
            fake = new FakeAppUpdateManager(context);
        }
        return fake;
    }

    /** One manager for the app; it may be used again after dispose(). */
    public UpdateManager getManager() {
        if (manager == null) {
            manager = new UpdateManager(getFakeManager());
        }
        return manager;
    }
}
