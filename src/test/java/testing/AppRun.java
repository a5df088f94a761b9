package testing;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import yo.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** Runs MainActivity as the app runs it, and reads what the screen shows. */
public final class AppRun {
    /**
     * Every run is kept so closeAll can end the ones still alive.
     */
    private static final List<AppRun> started = new ArrayList<>();

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    private AppRun(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    public static AppRun start(Intent intent) {
        // setup() takes the activity through create, start and resume until it is visible.
        AppRun run = new AppRun(Robolectric.buildActivity(MainActivity.class, intent).setup());
        started.add(run);
        // Runs the work posted during startup, so callers see a settled screen.
        idle();
        return run;
    }

    public static AppRun start() {
        return start(new Intent(Intent.ACTION_MAIN));
    }

    /** Ends the runs still alive, as the system ends the activity (the app keeps one window). */
    public static void closeAll() {
        for (AppRun run : started) {
            // Runs that are already destroyed are skipped. The pause-stop-destroy chain assumes a
            // resumed activity.
            if (!run.activity.isDestroyed()) run.controller.pause().stop().destroy();
        }
        // Cleared so a later closeAll does not visit these runs again.
        started.clear();
        idle();
    }

    /** Ends the activity as the system does (pause, stop, destroy), from whatever state it is in. */
    public void end() {
        // The state is read once before any step. A resumed activity gets all three steps, a
        // started one gets stop and destroy, and a created one only destroy.
        Lifecycle.State state = activity.getLifecycle().getCurrentState();
        if (state.isAtLeast(Lifecycle.State.RESUMED)) controller.pause();
        if (state.isAtLeast(Lifecycle.State.STARTED)) controller.stop();
        if (state.isAtLeast(Lifecycle.State.CREATED)) controller.destroy();
        idle();
    }

    /** Runs the main looper until it is empty (every thread controller posts to it). */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Advances the main looper's clock, running what falls due. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The latest dialog if it shows, else null. */
    public static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, and that also counts as none.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** The texts of the visible text views under a view, in order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // Hidden views and empty texts are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth first, with children in index order, so texts come in layout order.
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }
}
