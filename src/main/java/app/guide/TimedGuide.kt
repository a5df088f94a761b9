/*
 * Delays a guide's launch until the user leaves the view untouched for one timer period. onStart
 * either launches at once or starts a CountdownTimer, and every touch resets and restarts that
 * timer. Pausing stops and drops the timer, and resuming creates a new one. When the timer fires,
 * LaunchListener sets isLaunched and calls the subclass's onLaunch a single time. onFinish removes
 * the touch listener and tears the timer down, while log gathers a trace of these calls for error
 * messages.
 */
package app.guide

import core.BuildFlags
import onboarding.Guide
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.pixi.TouchEvent
import time.CountdownTimer

abstract class TimedGuide(controller: AndroidGuideController) : Guide(controller) {
    var launchImmediately: Boolean = false
    /**
     * Set just before onLaunch; after that, pause, resume and touches leave the timer alone.
     */
    var isLaunched: Boolean = false
        private set
    private var timer: CountdownTimer? = null
    private val viewTouchListener: ViewTouchListener = ViewTouchListener()
    private val launchListener: LaunchListener = LaunchListener()
    /**
     * Appended to by each lifecycle callback and included in the exception messages below.
     */
    protected var log: String = ""

    protected abstract fun onLaunch()

    override fun onStart() {
        // The touch listener is added even for an immediate launch; it returns early once
        // isLaunched is true.
        this.window.eventsSource.event.add(this.viewTouchListener)
        this.log = this.log + "doStart(), paused=" + this.isPaused + "\n"
        if (this.launchImmediately) {
            this.isLaunched = true
            this.onLaunch()
        } else {
            updateTimer()
        }
    }

    override fun onFinish() {
        this.window.eventsSource.event.remove(this.viewTouchListener)
        this.log = this.log + "doFinish(), myTimer=myTimer\n"

        // Null if the guide launched immediately or the timer was dropped on pause, so there is
        // nothing to stop.
        val timer = this.timer
        if (timer == null) {
            return
        }
        timer.stop()
        timer.event.remove(this.launchListener)
        this.timer = null
    }

    override fun onDispose() {
    }

    override fun onPaused() {
        this.log = this.log + "doPaused(), myTimer=" + this.timer + "\n"
        if (!this.isLaunched) {
            updateTimer()
        }
    }

    override fun onResumed() {
        this.log = this.log + "doResumed(), launched=" + this.isLaunched + ", myTimer=" + this.timer + "\n"
        if (!this.isLaunched) {
            updateTimer()
        }
    }

    // Starts the launch timer while the guide is active and stops it while paused
    private fun updateTimer() {

        // Cases: not paused with no timer creates one; paused with a running timer stops and drops
        // it; paused with no timer, or not paused with a running timer, returns unchanged.
        val timer = this.timer
        val shouldBeRunning = !(timer != null && timer.isRunning)
        if (this.isPaused == shouldBeRunning) {
            return
        }

        if (shouldBeRunning) {
            if (timer != null) {
                throw IllegalStateException("myTimer is already created")
            }

            val newTimer = this.createTimer()
            newTimer.event.add(this.launchListener)
            newTimer.start()
            this.timer = newTimer

        } else {
            if (timer == null) {
                return
            }
            timer.event.remove(this.launchListener)
            timer.stop()
            this.timer = null
        }
    }

    private fun createTimer(): CountdownTimer {
        // A fresh timer is made each time, since pausing discards the previous one.
        return CountdownTimer(5000L, 1)
    }

    private inner class LaunchListener : EventListener<Event?> {
        public override fun onEvent(event: Event?) {
            // A tick arriving while paused is ignored.
            if (this@TimedGuide.isPaused) {
                return
            }

            // Throws on a second launch; the message carries the log for diagnosis.
            check(!this@TimedGuide.isLaunched) { "Already launched, log...\n" + log }
            this@TimedGuide.isLaunched = true
            this@TimedGuide.onLaunch()
        }
    }

    private inner class ViewTouchListener : EventListener<TouchEvent?> {
        public override fun onEvent(event: TouchEvent?) {
            this@TimedGuide.log = this@TimedGuide.log + ("\n            doViewTouch(), myTimer=" + this@TimedGuide.timer + ", myIsLaunched=" + this@TimedGuide.isLaunched + ", paused=" + this@TimedGuide.window.isPaused + "\n            \n            ").trimIndent()
            if (this@TimedGuide.isLaunched || this@TimedGuide.isPaused) {
                return
            }

            // Not launched, not paused and no timer: debug builds throw with the state and log,
            // and other builds ignore the touch.
            if (this@TimedGuide.timer == null) {
                if (BuildFlags.isDebug) {
                    throw RuntimeException(("\n    myTimer is null. this=" + this + ", myIsDisposing=" + this@TimedGuide.isDisposing + ", myIsCancelled=" + this@TimedGuide.isCancelled + ", myIsRunning=" + this@TimedGuide.isRunning + "\n    log..." + this@TimedGuide.log + "\n    ").trimIndent())
                }
                return
            }

            val timer = checkNotNull(this@TimedGuide.timer)
            // Resetting and starting restarts the countdown, so each touch pushes the launch back.
            timer.reset()
            timer.start()
        }
    }

    companion object
}
