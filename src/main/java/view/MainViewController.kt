package view

import rs.lib.mp.event.Event
import rs.lib.mp.event.Signal

/**
 * The main scene view's controller: startup actions run on it, the alarm button reports clicks
 * through onAlarmClick, and a landscape trial request goes to the window's callback.
 */
class MainViewController {
    private val onAlarmClick = Signal<Event>()
    private var onLandscapeTrialRequest: ((String, Boolean) -> Unit)? = null

    /** Dispatched for each startup action run. */
    val onStartupAction = Signal<Event>()

    var startupActionCount = 0
        private set

    /**
     * The count is raised before dispatch so listeners already see the new value.
     */
    fun runStartupAction() {
        startupActionCount++
        onStartupAction.dispatch(Event("startupAction"))
    }

    fun getOnAlarmClick(): Signal<Event> = onAlarmClick

    fun clickAlarm() {
        onAlarmClick.dispatch(Event("alarmClick"))
    }

    /**
     * Passing null clears the callback; later requests then return false.
     */
    fun setOnLandscapeTrialRequest(callback: ((String, Boolean) -> Unit)?) {
        onLandscapeTrialRequest = callback
    }

    /** Asks the window to open the trial of a landscape; false when nobody listens. */
    fun requestLandscapeTrial(landscapeId: String, startSlideShow: Boolean): Boolean {
        // Without a callback nothing is asked and false is returned.
        val callback = onLandscapeTrialRequest ?: return false
        callback(landscapeId, startSlideShow)
        return true
    }
}
