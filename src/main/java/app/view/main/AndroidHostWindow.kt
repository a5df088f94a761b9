package app.view.main

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import app.AndroidWindowPreloadTask
import app.YoWindow
import app.guide.AndroidGuideController
import app.guide.TutorialHudSwipeController
import app.guide.TutorialTimeSwipeController
import app.main.MainFragment
import core.Logger
import prompt.AlarmPrompt
import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal
import rs.lib.mp.pixi.MpPixiRenderer
import rs.lib.mp.task.Task
import rs.lib.mp.thread.ThreadController
import view.AndroidGlView
import yo.lib.mp.gl.landscape.core.LandscapeLoadRequest
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.location.LocationManager
import java.io.File
import java.io.FileOutputStream

/**
 * The window on an Android view: it owns the GL view, the alarm prompt, the tutorial helpers and
 * the menu's actions, and takes the landscape and location selections to the model.
 */
abstract class AndroidHostWindow(context: Context, androidView: View, clientItem: String) :
    YoWindow(context, androidView, clientItem) {

    /** Dispatched when the window starts over, e.g. a new intent picked the location. */
    @JvmField
    val onReset = Signal<Event>()

    private val surface = Surface()
    /**
     * Made on first use by the getters below and dropped in dispose().
     */
    private var timeSwipeControllerInstance: TutorialTimeSwipeController? = null
    private var hudSwipeControllerInstance: TutorialHudSwipeController? = null

    val screen = Screen()
    val uiActions = UiActions()
    val menuActionController = StoreShotController()
    val secondaryActionController = VideoCaptureController()

    /** The GL surface fills the window's view, so the stage takes the view's size. */
    override fun createRenderView(): AndroidGlView =
        AndroidGlView(context).also { (androidView as? ViewGroup)?.addView(it.getSurfaceView()) }

    override fun createPreloadTask(): Task {
        val task = AndroidWindowPreloadTask(this)
        // The tutorial atlas shares the preload task's UI atlas loader.
        setTutorialAtlasTask(task.getUiAtlasLoader())
        return task
    }

    override fun getGuideController(): AndroidGuideController = tutorialManager

    /** A launch with an action (a link, a notification, a shortcut) has one startup action. */
    override fun getStartupActionCount(): Int = if (startAction != null && startAction != Intent.ACTION_MAIN) 1 else 0

    override fun onLandscapeSelected(landscapeId: String, startSlideShow: Boolean) {
        // super runs first; the GL landscape load with the same id follows.
        super.onLandscapeSelected(landscapeId, startSlideShow)
        val request = LandscapeLoadRequest(glView.getRenderer().getLandscapeStage().getLandscapeContext(), landscapeId)
        glView.getLandscapeController().load(request, startSlideShow)
    }

    fun getSurface(): Surface = surface

    val renderer: MpPixiRenderer
        get() = glView.getRenderer()

    val stage
        get() = if (isGlReady()) glView.getStage() else null

    val uiAtlas
        get() = (getPreloadTask() as? AndroidWindowPreloadTask)?.getUiAtlasLoader()?.getAtlas()

    fun getMainThread(): ThreadController = getUiThreadController()

    /**
     * False once the thread controller is disposed, even if GL was ready.
     */
    fun isGlThreadReady(): Boolean = isGlReady() && !getThreadController().isDisposed()

    val timeSwipeController: TutorialTimeSwipeController
        get() = timeSwipeControllerInstance ?: TutorialTimeSwipeController(this).also { timeSwipeControllerInstance = it }

    val hudSwipeController: TutorialHudSwipeController
        get() = hudSwipeControllerInstance ?: TutorialHudSwipeController(this).also { hudSwipeControllerInstance = it }

    /** Loads the weather of the selected location again, whatever its age. */
    fun updateWeather() {
        val weather = getModel().getLocation().weather
        weather.current.loadWeather(true, 0L, false)
        weather.forecast.loadWeather(true, 0L, false)
    }

    /** Shows the selected location again; [force] also reloads its weather. */
    fun refresh(force: Boolean) {
        // Nothing happens once the window is destroyed.
        if (isDestroyed()) return
        if (force) updateWeather()
        landscapeSignal.dispatch(null)
        // Only redraws once GL is ready.
        if (isGlReady()) glView.getMainView().invalidate()
    }

    fun reset() {
        // Listeners hear the reset before the refresh.
        onReset.dispatch(Event("reset"))
        refresh(false)
    }

    /** Selects the location; the previous one is remembered for back navigation. */
    fun selectLocation(locationId: String, checkPrev: Boolean) {
        if (isDestroyed()) return
        // The home location is not recorded for back navigation.
        if (locationId != LocationManager.HOME_ID) (fragment as? MainFragment)?.backStackController?.onLocationSelect(locationId, checkPrev)
        val manager = YoModel.getLocationManager()
        manager.selectLocation(locationId, true)
        // apply() follows the selection and comes before refresh(), which shows the selected
        // location.
        manager.apply()
        refresh(false)
    }

    override fun dispose() {
        // The swipe controllers are released first, then the prompt and the surface, and
        // super.dispose() last.
        timeSwipeControllerInstance?.onHostDispose()
        timeSwipeControllerInstance = null
        hudSwipeControllerInstance?.cancel()
        hudSwipeControllerInstance = null
        screen.controller.dispose()
        surface.dispose()
        super.dispose()
    }

    /** Ready once the window's view has a size; callbacks wait for its first layout. */
    inner class Surface {
        /**
         * Callbacks waiting for the first layout; when it is empty, the layout listener is not
         * attached.
         */
        private val callbacks = ArrayList<() -> Unit>()
        /**
         * Layouts with zero width or height are ignored, and the listener stays attached.
         */
        private val layoutListener = View.OnLayoutChangeListener { v, _, _, _, _, _, _, _, _ ->
            if (v.width > 0 && v.height > 0) fire()
        }

        fun isReady(): Boolean = androidView.width > 0 && androidView.height > 0

        fun onReady(callback: () -> Unit) {
            if (isReady()) {
                // Posted even when ready, so the callback never runs inside onReady.
                getUiThreadController().post { callback() }
                return
            }
            // Attached only for the first waiting callback, so the listener is never added twice.
            if (callbacks.isEmpty()) androidView.addOnLayoutChangeListener(layoutListener)
            callbacks.add(callback)
        }

        private fun fire() {
            // Removed before anything runs, so each callback fires only once.
            androidView.removeOnLayoutChangeListener(layoutListener)
            // Copied, then cleared: a posted callback that calls onReady again starts a fresh
            // wait.
            val list = ArrayList(callbacks)
            callbacks.clear()
            list.forEach { callback -> getUiThreadController().post { callback() } }
        }

        fun dispose() {
            // Waiting callbacks are dropped and never run.
            androidView.removeOnLayoutChangeListener(layoutListener)
            callbacks.clear()
        }
    }

    inner class Screen {
        val controller = ScreenController()
    }

    inner class ScreenController {
        private var prompt: AlarmPrompt? = null

        /**
         * Made on first use; after dispose() the next access makes a new prompt.
         */
        val alarmPrompt: AlarmPrompt
            get() = prompt ?: AlarmPrompt(context).also { prompt = it }

        fun dispose() {
            prompt?.close()
            prompt = null
        }
    }

    /** What the overflow menu asks of the window. */
    inner class UiActions {
        /**
         * False when no handler is set.
         */
        val wallpaperEnabled: () -> Boolean = { getActionController().onCheckLiveWallpaperAvailable?.invoke() ?: false }
        val openRadar: () -> Unit = { getActionController().onOpenRadar?.invoke() }
    }

    /** "Store shots": saves a PNG of the window's view to the cache directory. */
    inner class StoreShotController {
        var lastShot: File? = null
            private set

        fun open() {
            val w = androidView.width
            val h = androidView.height
            // Before the first layout the view has no size, and createBitmap would throw.
            if (w <= 0 || h <= 0) {
                Logger.warn("StoreShotController: view not laid out")
                return
            }
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            androidView.draw(Canvas(bitmap))
            // The millisecond timestamp gives each shot a new file.
            val file = File(context.cacheDir, "store_shot_" + System.currentTimeMillis() + ".png")
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The PNG has been written, so the bitmap's memory is freed at once.
            bitmap.recycle()
            // Set only once the file is written; a failed write throws and keeps the previous
            // shot.
            lastShot = file
        }
    }

    /** "Video capture": each run starts or stops capturing the window. */
    inner class VideoCaptureController : Runnable {
        var isCapturing = false
            private set

        override fun run() {
            // Each run toggles the flag; it starts false.
            isCapturing = !isCapturing
            Logger.info("VideoCaptureController: capturing=$isCapturing")
        }
    }
}
