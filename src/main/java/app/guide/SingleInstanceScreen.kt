package app.guide

import app.view.main.AndroidHostWindow

import core.ThreadManager

import rs.lib.mp.event.EventListener

import core.ErrorReporter


class SingleInstanceScreen(host: AndroidGuideController) : TimedGuide(host) {
    private var screen: TutorialHudSwipeController? = null
    private var savedState: Int = TutorialHudSwipeController.defaultMode
    /**
     * Runs once: the listener removes itself, then finishes on the engine thread unless the guide
     * is already finished or disposed.
     */
    private val eventListener: EventListener<Any?> = object : EventListener<Any?> {
        override fun onEvent(e: Any?) {
            val screen = checkNotNull(screen)
            screen.onFinished.remove(this)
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
        // A second instance is reported but still replaces the first.
        if (instance != null) {
            ErrorReporter.report(IllegalStateException("ourInstance is not null"))
        }
        instance = this
    }

    override fun onLaunch() {
        val v = getWindow() as AndroidHostWindow
        // The helper is used on the UI thread. If the guide is disposed before this runs, the
        // screen is never started.
        v.getUiThreadController().post {
            if (isDisposed) {
                return@post
            }
            screen = v.guideHelper
            screen!!.mode = savedState
            screen!!.onFinished.add(eventListener)
            screen!!.start()
        }
    }

    fun setSavedState(w: Int) {
        savedState = w
    }

    override fun onDispose() {
        super.onDispose()
        val v0 = getWindow()
        // Cancelled on the UI thread. The static instance is cleared at once, without waiting.
        v0.getUiThreadController().post {
            if (screen != null) {
                screen!!.cancel()
            }
            screen = null
        }
        instance = null
    }

    companion object {
        // the instance currently created; creating a second one is reported as an error
        private var instance: SingleInstanceScreen? = null
    }
}
