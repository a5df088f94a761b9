/*
 * Drives a host window through boolean flags that guard each lifecycle call. create builds the
 * sound controller and the render view and forwards the view's touches to eventsSource. preload
 * runs a subclass task; on success it sets ready and calls doAfterPreload, and on error it hands
 * the error to the action controller's onShowError. start and stop toggle started, while pause and
 * resume act only while started. dispose cancels a running preload, releases the popup wrapper,
 * clears navigation and listeners, disposes both thread controllers and sets destroyed, after
 * which every driver returns at once.
 */
package window;

import java.util.ArrayList;
import java.util.List;

import app.guide.AndroidGuideController;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Signal;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.TouchEvent;
import rs.lib.mp.task.Task;
import rs.lib.mp.thread.ThreadController;
import view.AndroidGlView;
import windows.WindowController;
import windows.WindowHost;
import yo.lib.mp.model.WindowModel;

/**
 * The host window's life: create, init, preload, start, resume, pause, stop, dispose. Each step
 * runs its do* hook once, in that order; a destroyed window ignores them all.
 */
public abstract class BaseHostWindow implements WindowHost {
    public static boolean DEBUG = false;

    /** Host type 1: the app's main window; 2: any other host (wallpaper, widget preview). */
    public static final int HOST_APP = 1;
    public static final int HOST_OTHER = 2;

    /**
     * Decides getHostType: only "app" gives HOST_APP; any other value, null included, gives
     * HOST_OTHER.
     */
    private final String clientItem;
    private final ActionController actionController = new ActionController();
    private final ThreadController threadController = new ThreadController("GL", true);
    private final ThreadController uiThreadController = new ThreadController("main", false);
    private final WindowModel model = new WindowModel();
    private final Navigation navigation = new Navigation();

    public final Signal<Object> onInit = new Signal<>();
    /**
     * Receives every touch from the render view once create() has linked it; dispose() removes all
     * of its listeners.
     */
    public final EventsSource eventsSource = new EventsSource();

    private AndroidGlView renderView;
    private SoundController soundController;
    private WindowController popupWindowWrapper;
    private Container rootContainer;
    /**
     * Non-null once preload() has run and never reset, so a second preload() is ignored even after
     * this task has failed or finished.
     */
    private Task preloadTask;
    private Task tutorialAtlasTask;
    /**
     * Set only by onLandscapeSelected; null until then.
     */
    private String selectedLandscapeId;

    /**
     * created, inited, ready and destroyed only ever go from false to true; started and paused
     * toggle; preloading is true only while a preload task is pending.
     */
    private boolean created;
    private boolean inited;
    private boolean preloading;
    private boolean ready;
    private boolean started;
    private boolean paused;
    private boolean loading;
    private boolean uiLocked;
    private boolean disposable = true;
    private boolean disposing;
    private boolean destroyed;

    public BaseHostWindow(String clientItem) {
        this.clientItem = clientItem;
    }

    public String getClientItem() {
        return clientItem;
    }

    public int getHostType() {
        return "app".equals(clientItem) ? HOST_APP : HOST_OTHER;
    }

    // Lifecycle drivers

    public void create() {
        // A second create, or a create after dispose, is ignored.
        if (created || destroyed) {
            return;
        }
        created = true;
        // After these two steps isAudioReady() and isGlReady() become true.
        soundController = new SoundController();
        renderView = createRenderView();
        // Binds the render view's onTouch to this window's eventsSource signal, so listeners added
        // to it later still receive touches.
        renderView.onTouch.add(eventsSource.event::dispatch);
        // Runs after the render view exists, so a subclass can use getRenderView() in doCreate.
        doCreate();
    }

    public void init() {
        // An init before create is dropped, not deferred; calling init() again after create() is
        // required.
        if (!created || inited || destroyed) {
            return;
        }
        inited = true;
        doInit();
    }

    /** Starts the preload task; when it ends the window is ready and doAfterPreload runs. */
    public void preload() {
        // Only needs create; init and start are not checked.
        if (!created || preloadTask != null || destroyed) {
            return;
        }
        preloading = true;
        // loading is not cleared when the task ends; it stays true until setLoading(false).
        loading = true;
        Task task = createPreloadTask();
        preloadTask = task;
        // The listener is added before start(), so a finish that happens during start() still
        // reaches afterPreload; it uses the local task, not the field.
        task.onFinishSignal.add(e -> afterPreload(task));
        task.start();
    }

    private void afterPreload(Task task) {
        // Cleared first, so isPreloading() turns false even when the result is then dropped as
        // cancelled or after dispose.
        preloading = false;
        if (destroyed || task.isCancelled()) {
            return;
        }
        RsError error = task.getError();
        // On error ready stays false and doAfterPreload never runs; if no onShowError handler is
        // set, the error goes nowhere.
        if (error != null) {
            Function1<RsError, Unit> onShowError = actionController.getOnShowError();
            if (onShowError != null) {
                onShowError.invoke(error);
            }
            return;
        }
        ready = true;
        doAfterPreload();
    }

    public void start() {
        // Does not wait for init or preload; after stop() a new start() runs doStart again.
        if (!created || started || destroyed) {
            return;
        }
        started = true;
        doStart();
    }

    public void resume() {
        if (!started || destroyed) {
            return;
        }
        // paused is not checked, so doResume runs on each call while started, even without a prior
        // pause.
        paused = false;
        doResume();
    }

    public void pause() {
        // A second pause without a resume in between is ignored.
        if (!started || paused || destroyed) {
            return;
        }
        paused = true;
        doPause();
    }

    public void stop() {
        if (!started || destroyed) {
            return;
        }
        // paused is left as it is, so a window stopped while paused stays paused after the next
        // start until resume().
        started = false;
        doStop();
    }

    /** Releases the base state; subclasses release theirs first and then call this. */
    public void dispose() {
        if (destroyed) {
            return;
        }
        // isFinishing() reports true from here on, while the parts are being released.
        disposing = true;
        if (preloadTask != null && preloadTask.isRunning()) {
            // A task that is running gets cancelled, and afterPreload then returns on its
            // cancelled check.
            preloadTask.cancel();
        }
        if (popupWindowWrapper != null) {
            popupWindowWrapper.dispose();
            popupWindowWrapper = null;
        }
        navigation.clear();
        onInit.removeAll();
        eventsSource.event.removeAll();
        // Both thread controllers are disposed after the listeners are cleared.
        threadController.dispose();
        uiThreadController.dispose();
        // started is cleared directly, without calling doStop.
        started = false;
        destroyed = true;
        disposing = false;
    }

    protected void doCreate() {
    }

    protected void doInit() {
    }

    protected void doAfterPreload() {
    }

    protected void doStart() {
    }

    protected void doResume() {
    }

    protected void doPause() {
    }

    protected void doStop() {
    }

    protected abstract AndroidGlView createRenderView();

    protected abstract Task createPreloadTask();

    public abstract AndroidGuideController getGuideController();

    /** Runs on the window thread once the model's main landscape is set. */
    public void onLandscapeSelected(String landscapeId, boolean startSlideShow) {
        // The base only records the id; startSlideShow is ignored here.
        selectedLandscapeId = landscapeId;
    }

    public String getSelectedLandscapeId() {
        return selectedLandscapeId;
    }

    // State

    public boolean isCreated() {
        return created;
    }

    public boolean isInited() {
        return inited;
    }

    public boolean isPreloading() {
        return preloading;
    }

    /** Preload has finished successfully. */
    public boolean isReady() {
        return ready;
    }

    /** Started and not destroyed. */
    public boolean isActive() {
        // Stays true while paused; only stop() or dispose() makes it false.
        return started && !destroyed;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean isUiLocked() {
        return uiLocked;
    }

    public void setUiLocked(boolean uiLocked) {
        this.uiLocked = uiLocked;
    }

    public boolean isDisposable() {
        return disposable;
    }

    public void setDisposable(boolean disposable) {
        this.disposable = disposable;
    }

    /** Being disposed or already disposed. */
    public boolean isFinishing() {
        return disposing || destroyed;
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    public boolean isDisposed() {
        // Reads the same flag as isDestroyed().
        return destroyed;
    }

    public boolean isGlReady() {
        return renderView != null;
    }

    public boolean isAudioReady() {
        return soundController != null;
    }

    // Parts

    public ActionController getActionController() {
        return actionController;
    }

    /** The window ("GL") thread; like every thread controller it posts to the main looper. */
    @Override
    public ThreadController getThreadController() {
        return threadController;
    }

    public ThreadController getUiThreadController() {
        return uiThreadController;
    }

    public WindowModel getModel() {
        return model;
    }

    public Navigation getNavigation() {
        return navigation;
    }

    public AndroidGlView getRenderView() {
        return renderView;
    }

    public SoundController getSoundController() {
        return soundController;
    }

    public WindowController getPopupWindowWrapper() {
        return popupWindowWrapper;
    }

    public void setPopupWindowWrapper(WindowController wrapper) {
        popupWindowWrapper = wrapper;
    }

    public Container getRootContainer() {
        return rootContainer;
    }

    public void setRootContainer(Container container) {
        rootContainer = container;
    }

    public Task getPreloadTask() {
        return preloadTask;
    }

    public Task getTutorialAtlasTask() {
        return tutorialAtlasTask;
    }

    public void setTutorialAtlasTask(Task task) {
        tutorialAtlasTask = task;
    }

    /** How many startup actions the view runs after preload. */
    public int getStartupActionCount() {
        // The base returns 0.
        return 0;
    }

    /** Touches on the window's view. */
    public static class EventsSource {
        public final Signal<TouchEvent> event = new Signal<>();
    }

    /** Back handling: the last pushed back action runs first. */
    public static class Navigation {
        /**
         * Used as a stack: push appends and onBackPressed takes from the end.
         */
        private final List<Runnable> backActions = new ArrayList<>();

        public void push(Runnable backAction) {
            backActions.add(backAction);
        }

        public void remove(Runnable backAction) {
            // Removes only the first equal entry, so an action pushed twice needs two removes.
            backActions.remove(backAction);
        }

        public int size() {
            return backActions.size();
        }

        /** True when a back action took the press. */
        public boolean onBackPressed() {
            if (backActions.isEmpty()) {
                return false;
            }
            // The action is popped before it runs, so it is gone even if it throws, and one it
            // pushes itself stays for the next press. With A then B pushed, presses run B, then A,
            // then return false.
            backActions.remove(backActions.size() - 1).run();
            return true;
        }

        void clear() {
            backActions.clear();
        }
    }

    /** The window's sound: a volume and whether it is released. */
    public static class SoundController {
        private float volume = 1f;
        private boolean disposed;

        public float getVolume() {
            return volume;
        }

        public void setVolume(float volume) {
            // Clamped to 0..1: 1.5 becomes 1 and -0.2 becomes 0; a NaN input passes through as
            // NaN.
            this.volume = Math.max(0f, Math.min(1f, volume));
        }

        public boolean isDisposed() {
            return disposed;
        }

        public void dispose() {
            disposed = true;
        }
    }

    /** What the window's view asks the host to do; each is set by the host window's init. */
    public static class ActionController {
        /**
         * Every callback is null until the host sets it, so callers must check for null, as
         * afterPreload does with onShowError.
         */
        private Function1<String, Unit> onOpenLandscapeOrganizer;
        private Function0<Unit> onOpenSale;
        private Function0<Unit> onShare;
        private Function0<Unit> onOpenSettings;
        private Function0<Unit> onOpenRadar;
        private Function0<Unit> onOpenLocations;
        private Function0<Unit> onOpenTvMenu;
        private Function0<Unit> onOpenWeatherDetails;
        private Function1<RsError, Unit> onShowError;
        private Function0<Boolean> onOpenLandscapeSelector;
        private Function0<Unit> onEggHuntFinished;
        private Function1<String, Unit> onShowHint;
        private Function0<Unit> onEggHuntRestart;
        private Function0<Unit> onFootballWon;
        private Function0<Unit> onSelectPrecipitationIntensity;
        private Function2<Integer, IntCallback, Unit> onSelectParallaxQuality;
        private Function0<Unit> onLockPortraitOrientation;
        private Function0<Unit> onUnlockOrientation;
        private Function2<String, String, Unit> onShowMessage;
        private Function0<Boolean> onCheckLiveWallpaperAvailable;

        public Function1<String, Unit> getOnOpenLandscapeOrganizer() { return onOpenLandscapeOrganizer; }
        public void setOnOpenLandscapeOrganizer(Function1<String, Unit> f) { onOpenLandscapeOrganizer = f; }
        public Function0<Unit> getOnOpenSale() { return onOpenSale; }
        public void setOnOpenSale(Function0<Unit> f) { onOpenSale = f; }
        public Function0<Unit> getOnShare() { return onShare; }
        public void setOnShare(Function0<Unit> f) { onShare = f; }
        public Function0<Unit> getOnOpenSettings() { return onOpenSettings; }
        public void setOnOpenSettings(Function0<Unit> f) { onOpenSettings = f; }
        public Function0<Unit> getOnOpenRadar() { return onOpenRadar; }
        public void setOnOpenRadar(Function0<Unit> f) { onOpenRadar = f; }
        public Function0<Unit> getOnOpenLocations() { return onOpenLocations; }
        public void setOnOpenLocations(Function0<Unit> f) { onOpenLocations = f; }
        public Function0<Unit> getOnOpenTvMenu() { return onOpenTvMenu; }
        public void setOnOpenTvMenu(Function0<Unit> f) { onOpenTvMenu = f; }
        public Function0<Unit> getOnOpenWeatherDetails() { return onOpenWeatherDetails; }
        public void setOnOpenWeatherDetails(Function0<Unit> f) { onOpenWeatherDetails = f; }
        public Function1<RsError, Unit> getOnShowError() { return onShowError; }
        public void setOnShowError(Function1<RsError, Unit> f) { onShowError = f; }
        public Function0<Boolean> getOnOpenLandscapeSelector() { return onOpenLandscapeSelector; }
        public void setOnOpenLandscapeSelector(Function0<Boolean> f) { onOpenLandscapeSelector = f; }
        public Function0<Unit> getOnEggHuntFinished() { return onEggHuntFinished; }
        public void setOnEggHuntFinished(Function0<Unit> f) { onEggHuntFinished = f; }
        public Function1<String, Unit> getOnShowHint() { return onShowHint; }
        public void setOnShowHint(Function1<String, Unit> f) { onShowHint = f; }
        public Function0<Unit> getOnEggHuntRestart() { return onEggHuntRestart; }
        public void setOnEggHuntRestart(Function0<Unit> f) { onEggHuntRestart = f; }
        public Function0<Unit> getOnFootballWon() { return onFootballWon; }
        public void setOnFootballWon(Function0<Unit> f) { onFootballWon = f; }
        public Function0<Unit> getOnSelectPrecipitationIntensity() { return onSelectPrecipitationIntensity; }
        public void setOnSelectPrecipitationIntensity(Function0<Unit> f) { onSelectPrecipitationIntensity = f; }
        public Function2<Integer, IntCallback, Unit> getOnSelectParallaxQuality() { return onSelectParallaxQuality; }
        public void setOnSelectParallaxQuality(Function2<Integer, IntCallback, Unit> f) { onSelectParallaxQuality = f; }
        public Function0<Unit> getOnLockPortraitOrientation() { return onLockPortraitOrientation; }
        public void setOnLockPortraitOrientation(Function0<Unit> f) { onLockPortraitOrientation = f; }
        public Function0<Unit> getOnUnlockOrientation() { return onUnlockOrientation; }
        public void setOnUnlockOrientation(Function0<Unit> f) { onUnlockOrientation = f; }
        public Function2<String, String, Unit> getOnShowMessage() { return onShowMessage; }
        public void setOnShowMessage(Function2<String, String, Unit> f) { onShowMessage = f; }
        public Function0<Boolean> getOnCheckLiveWallpaperAvailable() { return onCheckLiveWallpaperAvailable; }
        public void setOnCheckLiveWallpaperAvailable(Function0<Boolean> f) { onCheckLiveWallpaperAvailable = f; }
    }
}
