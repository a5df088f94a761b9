/*
 * Keeps a location-search guide running until a fixed home location exists, activating the host
 * layout's button controller once the host stage is ready. doStart checks that no fixed home is
 * set, subscribes to location-manager changes and activates the controller. doResume restarts a
 * countdown whose finish also activates the controller if doStart has not already done so, and
 * doPause stops it. myButtonController records that activation has happened, and the guide
 * finishes as soon as a change reports a non-null fixed home.
 */
package app.guide

import controls.ButtonController
import onboarding.Guide
import core.ErrorReporter
import core.Logger
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import time.CountdownTimer
import yo.lib.mp.model.YoModel

class InitialLocationSearchGuide(host: AndroidGuideController) :
    Guide(host) {
    private var myButtonController: ButtonController? = null
    /**
     * Reset and started only in doResume while no fixed home exists; doPause and doStop stop it.
     */
    private val timer = CountdownTimer(5000, 1)

    private val myTimerListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            getHostStage().onReady.whenDone() {
                if (isFinished) return@whenDone
                // Activation may already have happened in doStart, so the timer path never
                // activates a second time.
                if (myButtonController != null) return@whenDone
                val buttonController = checkNotNull(getHostLayout().view.buttonController)
                buttonController.activate()
                myButtonController = buttonController
            }
        }
    }

    init {
        timer.onFinished.add(myTimerListener)
    }

    override fun doInit() {

    }


    override fun doStop() {
        // Location changes stop reaching onHomeSelected once the guide is stopped.
        YoModel.locationManager.onChange.remove(myHomeListener)
        if (timer.isRunning) {
            timer.stop()
        }
        getHostStage().onReady.whenDone() {
            if (isFinished) return@whenDone
            if (myButtonController != null) {
                myButtonController = null
            }
        }
    }

    override fun doPause() {
        timer.stop()
    }

    override fun doResume() {
        if (YoModel.get().model.locationManager.fixedHomeId == null) {
            timer.reset()
            timer.start()
        }
    }

    override fun doStart() {
        // The guide needs no fixed home to start. If one already exists, the state is reported and
        // the guide ends without subscribing or activating anything.
        if (YoModel.locationManager.fixedHomeId != null) {
            ErrorReporter.report(IllegalStateException("InitialLocationSearchGuide.doStart(), homeId is already selected"))
            finish()
            return
        }
        YoModel.locationManager.onChange.add(myHomeListener)
        getHostStage().onReady.whenDone() {
            if (isFinished) return@whenDone
            // Within doStart a stored controller means activation already ran, and the guide
            // throws rather than activating twice.
            if (myButtonController != null) throw (RuntimeException("unexpected state, myButtonController != null"))
            val buttonController = checkNotNull(getHostLayout().view.buttonController)
            buttonController.activate()
            myButtonController = buttonController
        }
    }

    private fun onHomeSelected() {
        Logger.info("InitialLocaitonSearchGuide.onHomeSelected()")
        finish();
    }


    private val myHomeListener = object : EventListener<Event> {
        override fun onEvent(event: Event) {
            // onChange fires on any location-manager change, and only a non-null fixed home ends
            // the guide.
            if (YoModel.get().model.locationManager.fixedHomeId != null) {
                onHomeSelected()
            }
        }
    }

    companion object
}
