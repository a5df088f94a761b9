/*
 * Wraps the store's asynchronous update-info query in a Task. doStart fires the query; success
 * stores the wrapped info and calls done(), and failure ends the task with an RsError.
 */
package appupdate;

import com.google.android.play.core.appupdate.AppUpdateManager;

import rs.lib.mp.RsError;
import rs.lib.mp.task.Task;

/** Asks the store for the update info; finishes on the main looper with getInfo() set. */
public class PlayCoreUpdateInfoTask extends Task {
    private final AppUpdateManager manager;
    private UpdateInfo info;

    public PlayCoreUpdateInfoTask(AppUpdateManager manager) {
        this.manager = manager;
    }

    public UpdateInfo getInfo() {
        return info;
    }

    @Override
    protected void doStart() {
        // String.valueOf turns a null exception message into the text "null".
        manager.getAppUpdateInfo()
                .addOnSuccessListener(result -> {
                    // A task that has already finished ignores a late reply, so info stays as it
                    // was and done() is not called again.
                    if (isFinished()) {
                        return;
                    }
                    info = new UpdateInfo(result);
                    done();
                })
                .addOnFailureListener(e -> errorFinish(new RsError("error", String.valueOf(e.getMessage()))));
    }
}
