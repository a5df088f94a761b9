/*
 * Runs the host window's HUD swipe tutorial as a timed guide and finishes the guide when the
 * tutorial reports it is done. The tutorial is touched only on the UI thread, in onLaunch and
 * onDispose, while finish is posted to the thread controller. setMode takes effect only if it is
 * called before the posted launch runs. A companion field tracks the live instance; creating a
 * second one reports an error but still proceeds.
 */
package app.guide

import app.view.main.AndroidHostWindow

import core.ThreadManager

import rs.lib.mp.event.EventListener

import core.ErrorReporter

class SingleInstanceScreen(host: AndroidGuideController) : TimedGuide(host) {
    private var tutorial: TutorialHudSwipeController? = null
    private var mode: Int = TutorialHudSwipeController.defaultMode
    /**
     * Removes itself first, then posts finish; the guide may finish or be disposed between the
     * event and the posted block, hence both checks.
     */
    private val finishListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val tutorial = checkNotNull(tutorial)
            tutorial.onFinished.remove(this)
            ThreadManager.getInstance().getThreadController().post {
                if (isFinished) {
                    return@post
                }
                if (isDisposed) {
                    return@post
                }
                finish()
            }
        }
    }

    init {
        if (instance != null) {
            ErrorReporter.report(IllegalStateException("ourInstance is not null"))
        }
        instance = this
    }

    override fun onLaunch() {
        val win = getWindow() as AndroidHostWindow
        // The helper is used on the UI thread. If the guide is disposed before this runs, the
        // tutorial is never started.
        win.getUiThreadController().post {
            // If the guide was disposed before this block runs, the tutorial is never started and
            // onDispose finds no tutorial to cancel.
            if (isDisposed) {
                return@post
            }
            tutorial = win.hudSwipeController
            tutorial!!.mode = mode
            tutorial!!.onFinished.add(finishListener)
            tutorial!!.start()
        }
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    override fun onDispose() {
        super.onDispose()
        // Cancelling is posted to the UI thread, where the tutorial was started.
        getWindow().getUiThreadController().post {
            if (tutorial != null) {
                tutorial!!.cancel()
            }
            tutorial = null
        }
        // Cleared so the next instance is created without an error report.
        instance = null
    }

    companion object {
        // the instance currently created; creating a second one is reported as an error
        private var instance: SingleInstanceScreen? = null
    }
}
