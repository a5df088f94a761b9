/*
 * Runs the time swipe tutorial. On start it logs the begin event and listens for option changes.
 * It then shows the tutorial at once if startRequested is set, or when the delay timer ticks; the
 * timer stops on pause and restarts from the beginning on resume until the tutorial is shown.
 * Showing posts work to the window's thread, which starts the time swipe controller and subscribes
 * to its state signal. A finished tutorial sets the completion option, which the options listener
 * turns into finish(). An abandoned one finishes directly. A companion field allows one live
 * instance, cleared on dispose.
 */
package app.guide

import app.view.main.AndroidHostWindow
import core.Analytics
import core.BuildFlags
import core.Logger
import core.ThreadManager
import onboarding.Guide
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import time.CountdownTimer
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.GeneralOptions

/**
 * Tutorial with a demo of the time swipe gesture.
 */
class TimeSwipeGuide(host: AndroidGuideController) : Guide(host) {

    companion object {
        /**
         * Set in init and cleared in onDispose. The init check throws IllegalStateException, with
         * the build log in its message, if a second guide is built first.
         */
        private var instance: TimeSwipeGuide? = null
    }
    /**
     * When set before onStart, the tutorial skips the delay timer.
     */
    private var startRequested = false

    /**
     * True when tutorial is shown.
     */
    private var shown = false
    /**
     * When non-null, onDispose throws with this exception's formatted text.
     */
    private var lastDisposeException: Exception? = null
    private val delayTimer = CountdownTimer(5000, 1)

    private val startTutorialListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            showTutorial()
        }
    }

    init {
        Logger.info("TimeSwipeGuide()")
        delayTimer.onTick.add(startTutorialListener)
        check(instance == null, {
            """
     ourInstance is not null, log...
     ${BuildFlags.log}
     """.trimIndent()
        })
        instance = this
    }

    fun setStartRequested(value: Boolean) {
        startRequested = value
    }

    private fun showTutorial() {
        shown = true
        // Throws IllegalStateException if the window's tutorial atlas task is missing.
        check(window.tutorialAtlasTask != null) { "win.tutorialAtlasTask is null" }
        window.getThreadController().post {
            // Skips loading when the guide has ended by the time the posted block runs.
            if (!isActive) {
                return@post
            }
            val timeSwipeController = (window as AndroidHostWindow).timeSwipeController
            // finishListener receives the controller's state changes to decide whether the
            // tutorial completed.
            timeSwipeController.stateSignal.add(finishListener)
            timeSwipeController.start()
        }
    }

    override fun onDispose() {
        Logger.info("TimeSwipeGuide.doDispose()")
        instance = null
        // A local copy lets the null check smart-cast the property.
        val lastDisposeException = lastDisposeException
        if (lastDisposeException != null) {
            throw RuntimeException(

            """
    second dispose
    lastDisposeException...
    ${Logger.formatException(lastDisposeException)}
    """.trimIndent()
            )
        }
        delayTimer.stop()
        // Removing the tick listener means a later tick cannot show the tutorial after disposal.
        delayTimer.onTick.remove(startTutorialListener)
        this.lastDisposeException = null
    }

    override fun onFinish() {
        Analytics.logEvent("tutorial_complete", null)
        // The options listener is removed so later option changes cannot call finish again.
        YoModel.options.onChange.remove(optionsListener)
        delayTimer.stop()
    }

    private val optionsListener = object : EventListener<Event> {
        override fun onEvent(e: Event) {
            if (GeneralOptions.isTutorialComplete) {
                // Finishing happens only after the guide has started.
                if (isStarted) finish()
            }
        }
    }

    override fun onPaused() {
        delayTimer.stop()
    }

    override fun onResumed() {
        // Once shown, resuming does not restart the countdown.
        if (shown) {
            return
        }
        // Resetting before starting makes the countdown begin again from full rather than from
        // where the pause stopped it.
        delayTimer.reset()
        delayTimer.start()
    }

    override fun onStart() {
        Analytics.logEvent("tutorial_begin", null)
        YoModel.options.onChange.add(optionsListener)
        if (startRequested) {
            showTutorial()
        } else if (!isPaused) {
            delayTimer.start()
        }
    }

    private val finishListener = object : EventListener<Any> {
        override fun onEvent(e: Any?) {
            val timeSwipeController = (window as AndroidHostWindow).timeSwipeController
            Logger.info("onTimeSwipeTutorialFinish(), complete=" + timeSwipeController.isFinished())
            // An unfinished tutorial means the tutorial was abandoned; the guide finishes without
            // marking completion.
            if (!timeSwipeController.isFinished()) {
                // Finishing is posted to the main thread instead of running inside the signal
                // dispatch.
                ThreadManager.getMain().post { finish() }
                return
            }
            // Only the completion flag is written here. Finishing is left to optionsListener,
            // which calls finish() when an options change shows the flag set.
            ThreadManager.getMain().execute {
                GeneralOptions.isTutorialComplete = true
                YoModel.options.apply()
            }
        }
    }
}
