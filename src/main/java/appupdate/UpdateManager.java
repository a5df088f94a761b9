package appupdate;

import android.app.Activity;
import android.content.IntentSender;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallStateUpdatedListener;

import core.Logger;
import rs.lib.mp.event.Signal;

/** The app's side of the store's in-app update: install states come out as a Signal of status codes. */
public class UpdateManager {
    private final AppUpdateManager manager;
    private final Signal<Integer> installState = new Signal<>();
    /**
     * Passes on only the status code of each install state.
     */
    private final InstallStateUpdatedListener listener = state -> installState.dispatch(state.installStatus());
    /**
     * True between the first startUpdateFlow and dispose().
     */
    private boolean listening;

    public UpdateManager(AppUpdateManager manager) {
        this.manager = manager;
    }

    public AppUpdateManager getAppUpdateManager() {
        return manager;
    }

    public Signal<Integer> getInstallState() {
        return installState;
    }

    public PlayCoreUpdateInfoTask createInfoTask() {
        return new PlayCoreUpdateInfoTask(manager);
    }

    public void startUpdateFlow(UpdateInfo info, int type, Activity activity, int requestCode) {
        // The listener is registered once, before the first flow, so no early state is missed.
        if (!listening) {
            manager.registerListener(listener);
            listening = true;
        }
        try {
            manager.startUpdateFlowForResult(info.info, type, activity, requestCode);
        } catch (IntentSender.SendIntentException e) {
            // A failed start is only logged; the listener stays registered.
            Logger.exception(e);
        }
    }

    /** The flow's result is in; a flexible download goes on, so install states still come until dispose(). */
    public void finishUpdateFlow() {
    }

    public void completeUpdate() {
        manager.completeUpdate();
    }

    public void dispose() {
        // listening resets, so a later startUpdateFlow registers the listener again.
        if (listening) {
            manager.unregisterListener(listener);
            listening = false;
        }
        installState.removeAll();
    }
}
