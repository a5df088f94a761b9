/*
 * Keeps Firebase App Indexing in step with the selected weather location. start() subscribes to
 * the location manager's change signal and indexes the current selection at once. Each later
 * change runs updateIndex, which resolves the selected id and returns early if it matches the last
 * one indexed. Otherwise it ends the previous view action, builds a title and URL, submits a
 * digital document to FirebaseAppIndex and starts a new view action. stop() unsubscribes and ends
 * any running action; updateIndex must run on the ThreadManager thread.
 */
package app.main;

import check.Checks;

import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;
import com.google.firebase.appindexing.builders.Indexables;

import core.Logger;
import core.ThreadManager;

import i18n.Localization;



import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;

import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfoCollection;
import yo.lib.mp.model.location.LocationManager;

class AppIndexer {
    /**
     * Resolved id of the location last handled by updateIndex; used to skip repeated updates for
     * the same location.
     */
    private String lastLocationId;
    private EventListener locationListener;
    /**
     * View action currently started with FirebaseUserActions; ended before a new one starts and in
     * stop().
     */
    private Action indexAction;
    private final MainFragment controller;

    public AppIndexer(MainFragment controller) {
        // Held in a field so the same listener instance can be removed from onChange in stop().
        this.locationListener = (EventListener<Event>) event -> onLocationChange(event);
        this.controller = controller;
    }

    private void onLocationChange(Event e) {
        updateIndex();
    }

    private static void onIndexSuccess(final Void result) {
    }

    /**
     * Index failures are logged only on real devices; on an emulator they pass silently.
     */
    private static void onIndexFailure(final Exception exception) {
        if (!YoModel.isEmulator()) {
            Logger.warn("App Indexing API: Failed to add note to index. " + exception.getMessage());
        }
    }

    private void updateIndex() {
        // Must run on the thread owned by ThreadManager; it asserts so.
        ThreadManager.getInstance().getThread().assertCurrent();

        LocationManager manager = YoModel.getInstance().getLocationModel().getLocationManager();
        String id = manager.getSelectedId();

        String documentId = manager.resolveId(id);
        // A change that resolves to the already indexed location does nothing, so the running view
        // action stays open.
        if (Checks.areEqual(lastLocationId, documentId)) {
            return;
        }
        if (indexAction != null) {
            FirebaseUserActions.getInstance(controller.getContext()).end(indexAction);
            indexAction = null;
        }
        // Recorded before the location info lookup, so a location whose info is missing is not
        // tried again until the resolved id changes.
        lastLocationId = documentId;

        String title = Localization.translate("Weather");

        String url = "http://" + YoModel.getRootDomain() + "/weather.php";
        // No resolved id, or the home id, yields the plain weather page; any other location adds a
        // location_id query and its title, e.g. resolved id "42" gives
        // ".../weather.php?location_id=42".
        if (documentId != null && !"#home".equals(id)) {

            LocationInfo info = LocationInfoCollection.get(documentId);
            if (info == null) {
                Logger.warn("info missing for locationId=" + documentId + ", skipped");
                // Returning here leaves no view action running, because the previous one was
                // already ended above.
                return;
            }
            url += "?location_id=" + documentId;
            title += " " + info.formatTitle();
        }

        controller.getActivity().getPackageName();

        Indexable noteToIndex = Indexables.digitalDocumentBuilder().setName(title).setUrl(url).build();

        Task<Void> task = FirebaseAppIndex.getInstance(controller.getContext()).update(noteToIndex);
        task.addOnSuccessListener(result -> onIndexSuccess(result));
        task.addOnFailureListener(exception -> onIndexFailure(exception));

        indexAction = Actions.newView(title, url);
        FirebaseUserActions.getInstance(controller.getContext()).start(indexAction);
    }

    public void start2() {

    }
    /**
     * Subscribes before the first index so no later location change is missed.
     */
    public void start() {
        LocationManager manager = YoModel.getInstance().getLocationModel().getLocationManager();
        manager.onChange.add(locationListener);
        updateIndex();
    }

    public void stop() {
        YoModel.getInstance().getLocationModel().getLocationManager().onChange.remove(locationListener);
        // endAction logs an error when no action exists, so it is only called once one is running.
        if (indexAction != null) {
            endAction();
        }
    }

    private void endAction() {
        if (indexAction == null) {
            Logger.error("myAppIndexAction is null");
            return;
        }
        FirebaseUserActions.getInstance(controller.getContext()).end(indexAction);
        indexAction = null;
    }
}
