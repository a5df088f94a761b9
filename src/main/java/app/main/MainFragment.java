/*
 * A fragment that builds the main window presenter and its controllers, and ties them to the
 * activity's intent and the fragment's lifecycle. The intent is parsed before the window is
 * created. Its location, content and alarm are applied only once the window's preload finishes,
 * and a later intent goes through handleIntent. The destroyed flag is set when the view goes, and
 * every asynchronous callback checks it before touching the window. Activity results pass through
 * the result controller and are announced on the result bus. Permission answers reach their
 * callbacks by request code through one map, and inner controllers reach this state through the
 * getters.
 */
package app.main;

import android.Manifest;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.menu.ActivityResultController;
import app.menu.IntentFactory;
import app.menu.Permission;
import app.menu.PermissionCallback;
import app.menu.PermissionGranter;
import app.menu.PermissionGranterBase;
import app.menu.GrantedStateBase;
import app.view.main.AndroidHostWindow;
import callback.IntentResultCallback;
import core.Logger;
import i18n.Localization;
import purchase.PurchaseLauncher;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.task.Task;
import store.Store;
import yo.activity.YoActivityInputException;
import yo.lib.mp.gl.landscape.core.LandscapeLoadRequest;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationManager;

import java.time.format.DateTimeParseException;

/**
 * The main screen. Creates the window and the controllers around it, feeds it the activity's
 * intent and drives its life from the fragment's: create, init and preload when the view is
 * made, start/resume/pause/stop with the fragment, dispose when the view goes.
 */
public class MainFragment extends BaseMenuFragment {
    /**
     * Results with this code go to the update controller and are never announced on the result
     * bus.
     */
    public static final int REQUEST_APP_UPDATE = 18;
    /**
     * The landscape organizer registers its result listener under this code.
     */
    public static final int REQUEST_LANDSCAPE_ORGANIZER = 11;
    /**
     * Base code for permission requests: checkPermissions uses it as it is, and
     * PermissionUiController adds its own code to it, so its code 3 is asked as 103.
     */
    private static final int REQUEST_PERMISSIONS = 100;

    /**
     * Carries the request code of each activity result the result controller accepted, boxed as an
     * Integer.
     */
    private final Signal<Object> resultBus = new Signal<>();
    /**
     * Pending permission callbacks by request code; a second request under the same code replaces
     * the earlier callback before it is answered.
     */
    private final SparseArray<PermissionCallback> permissionCallbacks = new SparseArray<>();
    private final ActivityResultController activityResultController = new ActivityResultController();
    private final LandscapeOrganizerController landscapeOrganizerController = new LandscapeOrganizerController();
    private final LandscapeCardController landscapeCardController = new LandscapeCardController();
    private final PermissionUiController permissionUiController = new PermissionUiController();
    private final UpdateSessionController updateSessionController = new UpdateSessionController();
    private final PurchaseController purchaseController = new PurchaseController();
    private final MessageController messageController = new MessageController();
    private final MainActivityController mainActivityController = new MainActivityController();
    private final FiveStarDialogController fiveStarDialogController = new FiveStarDialogController();
    /** Before Android 6 permissions are granted at install, so PermissionGranter answers them. */
    private final PermissionGranterBase permissionGranter =
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? new PermissionGranter() : new SystemPermissionGranter();

    /**
     * Created in onCreate and outlives the view; it gets size changes and the start, stop and
     * destroy calls.
     */
    private MainFragmentDelegate delegate;
    /**
     * Null until onViewCreated, which is why handleIntent, onBackPressed and canShowMenu check it.
     */
    private MainViewPresenter win;
    private BackStackController backStackController;
    private OverflowMenuController overflowMenuController;
    private MainAlarmController alarmController;
    private AppUpdateController appUpdateController;
    private AppIndexer appIndexer;
    private TestController testController;
    /**
     * Parser of the last intent read; null when that intent was rejected, so applyInput then skips
     * the location and content steps.
     */
    private ActivityInputParser inputParser;
    private LocationInfo locationInfo;
    /**
     * Cleared when an import starts, so getLandscapeUri falls back to the source URI until the
     * import sets a new request.
     */
    private LandscapeLoadRequest lastLoadRequest;
    /**
     * The running import, cancelled when the view is destroyed; onImportFinished clears it.
     */
    private Task importTask;
    private long launchTimestamp;
    /**
     * How many native windows are open over the screen; nested opens are counted, closes never
     * take it below zero.
     */
    private int nativeWindowDepth;
    private boolean locationPermissionAsked;
    /**
     * Whether the indexer runs, so startIndexing from onResume and from onPreloadFinished starts
     * it once and onStop stops it once.
     */
    private boolean indexing;
    /**
     * Set when the view is destroyed and not reset afterwards; posted tasks, task listeners and
     * results check it.
     */
    private boolean destroyed;
    /**
     * Kept in a field so the same instance added in onPreloadFinished can be removed in
     * onDestroyView.
     */
    private final EventListener<Event> locationListener = e -> applyMainInfo();

    // Life

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchTimestamp = System.currentTimeMillis();
        delegate = new MainFragmentDelegate(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is a plain container that the window fills through setContainer.
        FrameLayout root = new FrameLayout(requireContext());
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            // Only real size changes go to the delegate: a relayout at the same width and height
            // is skipped, while a turn from 1080x1920 to 1920x1080 passes (1920, 1080).
            if (r - l != or - ol || b - t != ob - ot) {
                delegate.onSizeChanged(r - l, b - t);
            }
        });
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Intent intent = requireActivity().getIntent();
        win = new MainViewPresenter(this, view);
        // The cast holds because onCreateView returns a FrameLayout.
        win.setContainer((ViewGroup) view);
        win.startAction = intent.getAction();
        // Parsing before create, init and preload puts the moment override in place before the
        // window is built.
        readInput(intent);
        // A splash ad is marked pending only for a launcher start, and only when the window
        // reports isPsiDisplayDue.
        if (Intent.ACTION_MAIN.equals(intent.getAction()) && win.isPsiDisplayDue()) {
            win.setSplashAdPending(true);
        }
        backStackController = new BackStackController(win);
        overflowMenuController = new OverflowMenuController(this);
        alarmController = new MainAlarmController(this);
        appUpdateController = new AppUpdateController(this);
        appIndexer = new AppIndexer(this);
        testController = new TestController(this);

        // Create, init and preload must run in this order; the preload task exists only after
        // preload.
        win.create();
        win.init();
        win.preload();
        Task preload = win.getPreloadTask();
        // The preload can already be finished here, so the handler is called directly instead of
        // waiting for a signal that has already fired.
        if (preload.isFinished()) {
            onPreloadFinished();
        } else {
            preload.onFinishSignal.add(e -> onPreloadFinished());
        }
    }

    /** Parses the intent into the window's moment override; bad input is shown as a message. */
    private void readInput(Intent intent) {
        // Each intent gets a fresh parser, so a rejected intent leaves no values from the one
        // before.
        ActivityInputParser parser = new ActivityInputParser();
        try {
            parser.parseIntent(intent);
        } catch (YoActivityInputException | IllegalStateException | DateTimeParseException e) {
            Logger.warn("MainFragment: rejected input, " + e.getMessage());
            // String.valueOf keeps a null exception message from failing the dialog.
            messageController.showMessage(Localization.get("Error"), String.valueOf(e.getMessage()));
            inputParser = null;
            return;
        }
        inputParser = parser;
        win.momentOverride.setLocalDay(parser.getDate());
        win.momentOverride.setLocalTime(parser.getTime());
        // The window sees the intent only when it parsed.
        win.handleIntent(intent);
    }

    private void onPreloadFinished() {
        // The preload can finish after the view was destroyed, or with a window that is not ready;
        // in either case nothing is applied.
        if (destroyed || !win.isReady()) {
            return;
        }
        win.onPreloadDone();
        win.onHostLoaded();
        // Applies the activity's current intent, whose parse readInput has already stored.
        applyInput(requireActivity().getIntent());
        applyMainInfo();
        // The listener starts only after preload and is removed in onDestroyView.
        YoModel.getLocationManager().onChange.add(locationListener);
        win.getThreadController().post(new DeferredMainTask(this));
        win.startBannerAd();
        overflowMenuController.attach();
        // If onResume ran before the window was ready, its own check skipped indexing, so it
        // starts here; startIndexing ignores a second start.
        if (isResumed()) {
            startIndexing();
        }
    }

    /** The parsed location, content and alarm of an intent. */
    private void applyInput(Intent intent) {
        ActivityInputParser parser = inputParser;
        if (parser != null) {
            String locationId = parser.getLocationId();
            if (locationId != null) {
                // A location id the manager cannot resolve is dropped without a message.
                String resolvedId = YoModel.getLocationManager().resolveId(locationId);
                if (resolvedId != null) {
                    ApplyMainResolvedIdAction action = new ApplyMainResolvedIdAction(this, resolvedId);
                    // The switch to the resolved location runs on the window's thread, not on this
                    // one.
                    win.getThreadController().post(action::invoke);
                }
            }
            Uri uri = parser.getContentUri();
            if (uri != null) {
                importLandscape(uri);
            }
        }
        // The alarm step does not depend on the parse: it needs only the "_id" extra and a loaded
        // model.
        if (intent.hasExtra("_id") && YoModel.isLoaded()) {
            alarmController.handleAlarmIntent(intent);
        }
    }

    private void importLandscape(Uri uri) {
        lastLoadRequest = null;
        Task task = new LandscapeImportTaskFactory(uri, this).build();
        // The listener is added before start, so it is in place even when the task finishes inside
        // start.
        task.onFinishSignal.add(new PostImportListener(this, uri));
        importTask = task;
        task.start();
    }

    /** A new intent for the running activity: a new navigation root. */
    @Override
    public void handleIntent(Intent intent) {
        // An intent that arrives before the view exists or after it was destroyed is dropped.
        if (win == null || destroyed) {
            return;
        }
        // The intent is parsed even when the window is not ready yet; onPreloadFinished later
        // applies the stored parse.
        readInput(intent);
        if (!win.isReady()) {
            return;
        }
        // Only an intent naming a location resets the window; one with just a date or time keeps
        // its current state.
        if (inputParser != null && inputParser.getLocationId() != null) {
            win.reset();
        }
        win.applyMomentOverride();
        applyInput(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        delegate.onStart();
        win.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        win.resume();
        // Indexing waits for a ready window; until then onPreloadFinished starts it.
        if (win.isReady()) {
            startIndexing();
        }
        appUpdateController.attachFinishCallback();
    }

    @Override
    public void onPause() {
        // The alarm is paused before the window pauses.
        alarmController.pauseAlarm();
        win.pause();
        super.onPause();
    }

    @Override
    public void onStop() {
        // Clearing the flag lets the next onResume start indexing again.
        if (indexing) {
            appIndexer.stop();
            indexing = false;
        }
        win.stop();
        delegate.onStop();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Set first, so callbacks fired during the teardown below see the view as gone.
        destroyed = true;
        setOpened(true);
        // Only a running import is cancelled; a finished one was already cleared by
        // onImportFinished.
        if (importTask != null && importTask.isRunning()) {
            importTask.cancel();
        }
        YoModel.getLocationManager().onChange.remove(locationListener);
        overflowMenuController.detach();
        backStackController.dispose();
        alarmController.dispose();
        appUpdateController.dispose();
        testController.release();
        activityResultController.reset();
        // The window is disposed after the controllers built on it.
        win.dispose();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        delegate.onDestroy();
        super.onDestroy();
    }

    private void startIndexing() {
        if (indexing) {
            return;
        }
        indexing = true;
        appIndexer.start();
    }

    /** The overflow menu (the menu key). */
    public void openMenu() {
        if (canShowMenu()) {
            overflowMenuController.showMenu();
        }
    }

    @Override
    public boolean canShowMenu() {
        // False before the view exists, before preload has made the window ready, and after the
        // view is destroyed.
        return win != null && win.isReady() && !destroyed;
    }

    /** Nothing to do: the overflow menu builds its items from the current state each time it opens. */
    @Override
    public void refreshMenu() {
    }

    /** Nothing to do: the main screen is never hidden behind another fragment. */
    @Override
    public void onVisibilityChanged(boolean visible) {
    }

    /** Back goes to the window first, then back through the visited locations. */
    public boolean onBackPressed() {
        // False lets the activity handle back itself.
        if (win == null || destroyed) {
            return false;
        }
        if (win.onBackPressed()) {
            return true;
        }
        return backStackController.popBackStack();
    }

    // Results and permissions

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Update results go to the update controller, all others to the result controller; each
     * result it takes is announced on the result bus with its request code.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive after the view was destroyed are dropped.
        if (destroyed) {
            return;
        }
        if (requestCode == REQUEST_APP_UPDATE) {
            appUpdateController.onUpdateComplete(resultCode);
            return;
        }
        // Only results the result controller took are announced; the last argument is passed as
        // null.
        if (activityResultController.onActivityResult(requestCode, resultCode, data, null)) {
            resultBus.dispatch(requestCode);
        }
    }

    /** Answers at once when everything is granted, otherwise asks the user. */
    public void checkPermissions(String[] permissions, PermissionCallback callback) {
        // Every call shares one request code, so a second call before the first is answered
        // replaces the first callback.
        requestPermissionsFor(REQUEST_PERMISSIONS, permissions, callback);
    }

    private void requestPermissionsFor(int requestCode, String[] permissions, PermissionCallback callback) {
        // Results keep the order of the permissions asked; for two where only the first is granted
        // they are [GRANTED, DENIED], all becomes false, and the user is asked.
        int[] results = new int[permissions.length];
        boolean all = true;
        for (int i = 0; i < permissions.length; i++) {
            boolean granted = permissionGranter.isGranted(new Permission(permissions[i]));
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            all &= granted;
        }
        // With an empty array all stays true, so the callback gets an empty array at once.
        if (all) {
            callback.onResult(results);
            return;
        }
        // Stored before asking, so onRequestPermissionsResult finds it under the same code.
        permissionCallbacks.put(requestCode, callback);
        // Asked at the activity's level: the fragment's own requests share one queue with its
        // screens for a result, so an answer could reach the wrong request.
        ActivityCompat.requestPermissions(requireActivity(), permissions, requestCode);
    }

    public void requestStoragePermission(PermissionCallback callback) {
        // Android 13 and later ask for the media images permission, earlier versions for external
        // storage.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
        checkPermissions(new String[]{permission}, callback);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Removed before the call, so each stored callback runs at most once; a code with no entry
        // is ignored.
        PermissionCallback callback = permissionCallbacks.get(requestCode);
        permissionCallbacks.remove(requestCode);
        if (callback != null) {
            callback.onResult(grantResults);
        }
    }

    /** Asks once per fragment for the location permission the home location needs. */
    public void requestLocationPermission() {
        // The flag is set before asking, so a denial is not asked again while this fragment lives.
        if (locationPermissionAsked) {
            return;
        }
        locationPermissionAsked = true;
        checkPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, results -> {
            // On the Android 6 and later granter, a cancelled request with no results counts as
            // not granted.
            boolean granted = permissionGranter.grantedState().isGrantedFor(results);
            Logger.info("MainFragment: location permission granted=" + granted);
            // The location manager applies the new grant only if the view still exists.
            if (granted && !destroyed) {
                YoModel.getLocationManager().apply();
            }
        });
    }

    public void setRequestedOrientation(int orientation) {
        requireActivity().setRequestedOrientation(orientation);
    }

    // Window, state

    public AndroidHostWindow getWin() {
        return win;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Same flag as isDestroyed.
     */
    public boolean isDisposed() {
        return destroyed;
    }

    public long getLaunchTimestamp() {
        return launchTimestamp;
    }

    public Signal<Object> getResultBus() {
        return resultBus;
    }

    public Context getThemedContext() {
        return requireActivity();
    }

    public void setLocationInfo(LocationInfo info) {
        locationInfo = info;
    }

    /** The main location's info; while the model holds none, one of its id with no country. */
    public LocationInfo getLocation() {
        // The cache is filled from the model when empty and cleared by applyMainInfo when the
        // model has no main info.
        if (locationInfo == null) {
            locationInfo = YoModel.getLocationManager().getMainInfo();
        }
        if (locationInfo != null) {
            return locationInfo;
        }
        // The fallback is not cached, so a later call asks the model again; with no resolved id it
        // uses the home id.
        String id = YoModel.getLocationManager().getMainResolvedId();
        return new LocationInfo(id != null ? id : LocationManager.HOME_ID);
    }

    /** The location info follows the main location, as ApplyMainInfoAction copies it. */
    private void applyMainInfo() {
        // With no main info the cache is cleared, so getLocation builds its fallback.
        if (YoModel.getLocationManager().getMainInfo() != null) {
            new ApplyMainInfoAction(this).invoke();
        } else {
            locationInfo = null;
        }
    }

    public BackStackController getBackStackController() {
        return backStackController;
    }

    public TestController getTestController() {
        return testController;
    }

    public ActivityResultController getActivityResultController() {
        return activityResultController;
    }

    public AppUpdateController getAppUpdateController() {
        return appUpdateController;
    }

    public OverflowMenuController getOverflowMenuController() {
        return overflowMenuController;
    }

    public MainAlarmController getAlarmController() {
        return alarmController;
    }

    public ActivityInputParser getInputParser() {
        return inputParser;
    }

    /** A still running preload, which an imported landscape takes over from. */
    public Task getPreloadTask() {
        // Null before the view is created.
        return win == null ? null : win.getPreloadTask();
    }

    public UpdateSessionController getHuaweiController() {
        return updateSessionController;
    }

    public PermissionUiController getPermissionUiController() {
        return permissionUiController;
    }

    public LandscapeOrganizerController getLandscapeOrganizerController() {
        return landscapeOrganizerController;
    }

    public LandscapeOrganizerController getLandscapeOrganizer() {
        return landscapeOrganizerController;
    }

    public LandscapeCardController getLandscapeCardController() {
        return landscapeCardController;
    }

    public PurchaseController getPurchaseController() {
        return purchaseController;
    }

    public MessageController getMessageController() {
        return messageController;
    }

    public MainActivityController getMainActivityController() {
        return mainActivityController;
    }

    public FiveStarDialogController getFiveStarDialogController() {
        return fiveStarDialogController;
    }

    /** The request of the last imported landscape, before it loads. */
    public void setLastLoadRequest(LandscapeLoadRequest request) {
        lastLoadRequest = request;
    }

    public LandscapeLoadRequest getLastLoadRequest() {
        return lastLoadRequest;
    }

    public void onImportFinished() {
        // Clearing it keeps onDestroyView from cancelling a task that already ended.
        importTask = null;
    }

    /** After an import: the organizer opens scrolled to the new landscape. */
    public static void openLandscapeOrganizer(MainFragment fragment, String landscapeUri, boolean scrollToMiddle) {
        Bundle args = new Bundle();
        // The organizer reads these keys from the intent extras, which open merges from the
        // bundle.
        args.putString("extra_scroll_to_landscape", landscapeUri);
        args.putBoolean("extra_scroll_to_middle", scrollToMiddle);
        fragment.landscapeOrganizerController.open(args);
    }

    /** The imported landscape's id once its load was requested, else the source URI. */
    public static String getLandscapeUri(MainFragment fragment, Uri uri) {
        LandscapeLoadRequest request = fragment.lastLoadRequest;
        // With no request recorded, the source URI's string form is returned.
        return request != null ? request.getLandscapeId() : uri.toString();
    }

    // Native windows over the main screen

    public void beforeNativeWindowOpen() {
        nativeWindowDepth++;
    }

    public void onBeforeNativeWindowOpen() {
        beforeNativeWindowOpen();
    }

    public void onNativeWindowClosed() {
        // Clamped, so a close with no matching open leaves zero; the system bars are reset on
        // every close, even while other windows remain open.
        nativeWindowDepth = Math.max(0, nativeWindowDepth - 1);
        refreshSystemUi();
    }

    public void onAfterNativePopupClosed() {
        onNativeWindowClosed();
    }

    public boolean isNativeWindowOpen() {
        return nativeWindowDepth > 0;
    }

    /** Lays the window's view out again, e.g. once its surface is ready. */
    public void updateLayout() {
        // Without a view nothing happens; otherwise the delegate gets the current size whether or
        // not it changed.
        View view = getView();
        if (view != null) {
            delegate.onSizeChanged(view.getWidth(), view.getHeight());
            view.requestLayout();
        }
    }

    /** Puts the system bars back the way the main screen has them, after a popup. */
    public void refreshSystemUi() {
        // getActivity is null once detached, where requireActivity would throw.
        if (getActivity() == null) {
            return;
        }
        // Setting the flags replaces every earlier system UI flag with only the stable layout
        // flag.
        requireActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    // Screens opened from the main screen

    private void openScreen(String action) {
        Intent intent = new Intent(action);
        // Screens get the main resolved id, which may be null.
        intent.putExtra("resolvedLocationId", YoModel.getLocationManager().getMainResolvedId());
        activityResultController.startFragment(this, intent);
    }

    private void openUri(String uri) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            Logger.warn("MainFragment: no activity for " + uri);
        }
    }

    public void openSettings() {
        openScreen("yo.lib.mp.ui.ACTION_SETTINGS");
    }

    public void openOptionsActivity() {
        openSettings();
    }

    public void openWeatherSettings() {
        openScreen("yo.lib.mp.ui.ACTION_WEATHER_SETTINGS");
    }

    public void openLocations() {
        openScreen("yo.lib.mp.ui.ACTION_LOCATIONS");
    }

    public void openWeatherDetails() {
        openScreen("yo.lib.mp.ui.ACTION_WEATHER_DETAILS");
    }

    public void openRadar() {
        openUri("http://" + YoModel.getRootDomain() + "/radar?location_id=" + YoModel.getLocationManager().getMainResolvedId());
    }

    public void openHelp() {
        openUri("http://" + YoModel.getRootDomain() + "/help");
    }

    public void openLandscapeCatalog() {
        landscapeOrganizerController.open();
    }

    public void openLandscapeSelector() {
        landscapeOrganizerController.open();
    }

    public void openLiveWallpaperChooser() {
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                new ComponentName(requireActivity().getPackageName(), "yo.wallpaper.Wallpaper"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER));
        }
    }

    public void requestInAppReviewOrRate() {
        openProductRatePage();
    }

    public void openProductRatePage() {
        Store.open(requireActivity());
    }

    public void share() {
        kotlin.jvm.functions.Function0<kotlin.Unit> share = win.getActionController().getOnShare();
        // The window may have no share action, and then nothing happens.
        if (share != null) {
            share.invoke();
        }
    }

    // Controllers handed out to the window, the menu and the guides

    public class LandscapeOrganizerController {
        public void open() {
            open(null, null);
        }

        public void open(Bundle args) {
            open(args, null);
        }

        /** Opens the landscape picker; the callback gets its result, an empty intent on cancel. */
        public void open(Bundle args, IntentResultCallback callback) {
            String resolvedId = YoModel.getLocationManager().getMainResolvedId();
            // With no resolved main location, the picker opens for the home id.
            Intent intent = IntentFactory.createLandscapePickerIntent(resolvedId == null ? LocationManager.HOME_ID : resolvedId);
            if (args != null) {
                intent.putExtras(args);
            }
            // A later open without a callback replaces an earlier one, which must not fire again.
            activityResultController.registerListener(REQUEST_LANDSCAPE_ORGANIZER, callback == null
                    ? new NoOpEventListener()
                    : result -> callback.onResult(result.data != null ? result.data : new Intent()));
            activityResultController.startFragmentForCode(REQUEST_LANDSCAPE_ORGANIZER, MainFragment.this, intent);
        }
    }

    public class LandscapeCardController {
        public void openAppPage(String packageName, String referrer) {
            String uri = "market://details?id=" + packageName;
            if (referrer != null) {
                // The referrer is encoded so its own & and = stay inside the parameter.
                uri += "&referrer=" + Uri.encode(referrer);
            }
            openUri(uri);
        }

        /** A landscape page link opens the organizer at that landscape; other links the browser. */
        public void openUrl(String url) {
            // A link without a # part opens outside the app; one with it is parsed for a landscape
            // and a comment id.
            if (Uri.parse(url).getFragment() == null) {
                openUri(url);
                return;
            }
            ParsedLandscapeUri parsed = LandscapeUriParser.INSTANCE.invoke(url);
            Bundle args = new Bundle();
            args.putString("extra_scroll_to_landscape", parsed.getUri());
            args.putString("extra_comment_id", parsed.getId());
            landscapeOrganizerController.open(args);
        }
    }

    /** Android 6 and later: the system holds the grants. */
    private class SystemPermissionGranter extends PermissionGranterBase {
        @Override
        public boolean isGranted(Permission permission) {
            return ContextCompat.checkSelfPermission(requireContext(), permission.getName())
                    == PackageManager.PERMISSION_GRANTED;
        }

        @Override
        public boolean shouldShowRationale(Permission permission) {
            // Uses the fragment's own rationale check.
            return shouldShowRequestPermissionRationale(permission.getName());
        }

        @Override
        public GrantedStateBase grantedState() {
            return new GrantedStateBase() {
                @Override
                public boolean isComplete() {
                    // Results are final once the system answers, so the state is always complete.
                    return true;
                }

                /** Granted when every asked permission was granted; a cancelled request has no results. */
                @Override
                public boolean isGrantedFor(int[] results) {
                    if (results == null || results.length == 0) {
                        return false;
                    }
                    for (int result : results) {
                        if (result != PackageManager.PERMISSION_GRANTED) {
                            return false;
                        }
                    }
                    return true;
                }
            };
        }
    }

    public class PermissionUiController {
        public void requestPermissions(int requestCode, String[] permissions, PermissionCallback callback) {
            // The caller's code is offset from the base, so its answers come back under the sum.
            requestPermissionsFor(REQUEST_PERMISSIONS + requestCode, permissions, callback);
        }
    }

    public class UpdateSessionController {
        public void requestUpdate(int type, AppUpdateController.UpdateCallback callback) {
            appUpdateController.startUpdateSession(type, callback);
        }
    }

    public class PurchaseController {
        public void openSale() {
            PurchaseLauncher.openSale(requireActivity(), false);
        }
    }

    public class MessageController {
        public void showMessage(String title, String message) {
            // The OK button only closes the dialog.
            new AlertDialog.Builder(requireActivity())
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    public class MainActivityController {
        /** The screen is shown over the lock screen (an alarm woke it). */
        public boolean isLockScreen() {
            KeyguardManager keyguard = (KeyguardManager) requireContext().getSystemService(Context.KEYGUARD_SERVICE);
            // Without a keyguard service the screen counts as unlocked.
            return keyguard != null && keyguard.isKeyguardLocked();
        }
    }

    public class FiveStarDialogController {
        public void show() {
            new AlertDialog.Builder(requireActivity())
                    .setTitle(Localization.get("Rate"))
                    .setMessage("★★★★★")
                    .setPositiveButton(Localization.get("Rate"), (d, w) -> openProductRatePage())
                    .setNegativeButton(Localization.get("Cancel"), null)
                    .show();
        }
    }

}
