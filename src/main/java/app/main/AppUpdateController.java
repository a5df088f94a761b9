/*
 * Drives Play Core in-app updates through the shared UpdateManager. attachFinishCallback checks at
 * startup for an already downloaded update, which gets a restart snackbar, or a
 * developer-triggered update in progress, which resumes the immediate flow. startUpdateSession
 * requests update info, rejects unavailable updates or disallowed types through the callback, and
 * otherwise calls startUpdateFlow. That method records updateType and updateInfo and subscribes to
 * install-state changes, and onUpdateComplete later reads them when the activity result arrives.
 * Both the install-state listener and onUpdateComplete reset this state, and a cancelled immediate
 * flow is relaunched.
 */
package app.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import appupdate.PlayCoreUpdateInfoTask;
import appupdate.UpdateInfo;
import appupdate.UpdateManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

import core.Analytics;

import core.Logger;

import i18n.Localization;


import rs.lib.mp.RsError;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

import yo.app.R;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.YoModel;

public class AppUpdateController {
    /**
     * Only errors are reported; onUpdateComplete calls onError for any attached callback whatever
     * the result code, including success.
     */
    public interface UpdateCallback {
        void onError(RsError e);
    }

    private MainFragment controller;
    /**
     * Type of the flow in progress, -1 when none; set by startUpdateFlow and reset on install
     * failure or completion.
     */
    private int updateType = -1;
    private UpdateCallback updateCallback;

    private static void openStoreFromDialog(MainFragment controller, View v) {
        controller.openProductRatePage();
    }

    public static void showUpdateRequiredDialog(MainFragment controller) {
        String title = Localization.translate("Download new version!");
        String message = Localization.translate("You need to update YoWindow");
        AlertDialog.Builder b = new AlertDialog.Builder(controller.getActivity());
        b.setMessage(message).setCancelable(true).setIcon(R.mipmap.ic_launcher).setTitle(title).setPositiveButton(Localization.translate("Update"), null);

        // Overrides the earlier setCancelable(true), so back or an outside tap cannot close the
        // dialog.
        b.setCancelable(false);
        AlertDialog d = b.create();
        d.show();
        // The listener is set on the button after show() instead of through setPositiveButton, so
        // a tap opens the store page without dismissing the dialog; with cancelling disabled the
        // dialog stays until the app leaves.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> openStoreFromDialog(controller, v));
    }

    private final class AppUpdateStateListener implements EventListener<Integer> {
        @Override
        public void onEvent(Integer e) {
            int code = e;

            // A failed install ends the session: the callback, if any, gets an error and the flow state is
            // reset.
            if (code == InstallStatus.FAILED) {
                if (updateCallback != null) updateCallback.onError(new RsError("error", Localization.translate("Error")));
                updateCallback = null;
                updateType = -1;
                updateInfo = null;
            }

            if (code == InstallStatus.DOWNLOADED) {
                showDownloadedSnackbar();
            }

            // Status 20 detaches this listener from the install-state signal; any other status
            // keeps it attached.
            if (code == 20) {
                updateManager.getInstallState().remove(this);
            }
        }
    }

    /**
     * A single instance, so the add in startUpdateFlow and the remove in the listener refer to the
     * same object.
     */
    private AppUpdateStateListener updateStateListener = new AppUpdateStateListener();

    private final UpdateManager updateManager;
    private UpdateInfo updateInfo;

    public AppUpdateController(MainFragment controller) {
        Logger.info("AppUpdateController()");
        this.controller = controller;
        updateManager = YoModel.getInstance().getAppUpdate().getManager();
    }

    private void showDownloadedSnackbar() {
        Snackbar snackbar = Snackbar.make(controller.getActivity().findViewById(R.id.coordinatorLayout),
                Localization.translate("YoWindow update has just been downloaded."), Snackbar.LENGTH_INDEFINITE);
        // A NullPointerException while setting the action or showing is logged instead of
        // propagating; Snackbar.make itself is outside the try.
        try {
            snackbar.setAction(Localization.translate("Restart").toUpperCase(), view -> onSnackbarRestart(view));
            snackbar.show();
        } catch (NullPointerException e) {
            Logger.exception(e);
        }
    }

    private void onSnackbarRestart(View view) {
        updateManager.completeUpdate();
    }

    /**
     * Attaches a callback for when update info is available.
     */
    void attachFinishCallback() {
        PlayCoreUpdateInfoTask task = updateManager.createInfoTask();
        // The lambda captures the task so its success flag and info can be read when it finishes.
        task.onFinishCallback = t -> onInfoTaskComplete(task, t);
        task.start();
    }

    private void onInfoTaskComplete(PlayCoreUpdateInfoTask task, TaskEvent e) {
        // Unlike startUpdateSession, a failed info request here is ignored silently.
        if (!task.isSuccess()) {
            return;
        }

        UpdateInfo info = task.getInfo();

        // the update has already been downloaded
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            showDownloadedSnackbar();
        }

        // An update already in progress resumes the immediate flow.
        if (info.availability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            startUpdateFlow(info, AppUpdateType.IMMEDIATE);
        }
    }

    /**
     * State is stored before the flow launches so onUpdateComplete can read the type and info once
     * the activity result comes back.
     */
    private void startUpdateFlow(UpdateInfo info, int type) {
        Logger.info("AppUpdateController.startUpdateFlow(), updateType=" + type);

        Analytics.logEvent("app_update_start_flow", null);

        updateType = type;
        updateInfo = info;
        FragmentActivity activity = controller.getActivity();

        updateManager.getInstallState().add(updateStateListener);

        Logger.info("Before startUpdateFlowForResult()");
        // The request code identifies this flow's activity result.
        updateManager.startUpdateFlow(info, type, activity, MainFragment.REQUEST_APP_UPDATE);
    }

    public void dispose() {
        Logger.info("AppUpdateController.dispose()");
        controller = null;
        updateManager.dispose();
    }

    /**
     * The activity is read first because later steps may show toasts on it; controller must not
     * yet be cleared by dispose.
     */
    void onUpdateComplete(int resultCode) {
        Logger.info("AppUpdateController.onUpdateComplete()");
        FragmentActivity activity = controller.getActivity();

        updateManager.finishUpdateFlow();

        // keep the values, the fields are reset below
        int updateTypeComplete = updateType;
        UpdateInfo updateInfoComplete = updateInfo;

        updateType = -1;
        updateInfo = null;
        if (updateCallback != null) updateCallback.onError(new RsError("error", Localization.translate("Error")));
        updateCallback = null;

        // Success shows a toast and logs the event, then returns; every other code falls through
        // to the error toast below, e.g. RESULT_CANCELED on an immediate flow relaunches the flow
        // with the saved info and still shows "App update error, resultCode=0".
        if (resultCode == Activity.RESULT_OK) {
            Logger.info("ok");
            Toast.makeText(activity, "App update complete ok", Toast.LENGTH_LONG).show();
            Analytics.logEvent("app_update_success", null);
            return;
        }

        if (resultCode == ActivityResult.RESULT_IN_APP_UPDATE_FAILED) {
            Logger.info("ActivityResult.RESULT_IN_APP_UPDATE_FAILED");
            Analytics.logEvent("app_update_failed", null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            Logger.info("Activity.RESULT_CANCELED");
            Analytics.logEvent("app_update_cancelled", null);

            // A cancelled immediate flow is started again at once, so it cannot be declined by
            // cancelling.
            if (updateTypeComplete == AppUpdateType.IMMEDIATE) {
                startUpdateFlow(updateInfoComplete, updateTypeComplete);
            }
        } else {
            Logger.info("Unexpected resultCode=" + resultCode);
        }

        Toast.makeText(activity, "App update error, resultCode=" + resultCode, Toast.LENGTH_LONG).show();
    }

    /**
     * The callback must be non-null: each rejection path below calls it without a null check, then
     * clears it.
     */
    public void startUpdateSession(int type, UpdateCallback callback) {
        Logger.info("AppUpdateController.startUpdateSession(), updateType=" + type);
        this.updateCallback = callback;
        Store store = YoModel.store;
        Store huaweiStore = Store.HUAWEI;

        PlayCoreUpdateInfoTask task = updateManager.createInfoTask();
        task.onFinishCallback = new Task.FinishCallback() {
            @Override
            public void onFinish(TaskEvent event) {
                // A failed info request ends the session with an error.
                if (!task.isSuccess()) {
                    updateCallback.onError(new RsError("error", Localization.translate("Error")));
                    updateCallback = null;
                    return;
                }
                UpdateInfo info = task.getInfo();
                // Only an available update starts a flow; anything else reports an error and drops the
                // callback.
                if (info.availability() != UpdateAvailability.UPDATE_AVAILABLE) {
                    Logger.info("AppUpdateController.onInfoTaskSuccess(), App update is not available, availability=" + info.availability());
                    updateCallback.onError(new RsError("error", Localization.translate("Error")));
                    updateCallback = null;
                    return;
                }
                // An available update still fails the session when the info does not permit the
                // requested flow type, such as IMMEDIATE.
                if (!info.isUpdateTypeAllowed(type)) {
                    Logger.warn("Update type is not allowed, updateType=" + type);

                    updateCallback.onError(new RsError("error", Localization.translate("Error")));
                    updateCallback = null;

                    return;
                }

                startUpdateFlow(info, type);
            }
        };
        task.start();
    }
}
