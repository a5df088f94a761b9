package tween

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import time.Ticker

/**
 * Moves a float value from its current value to a target value over a duration, linearly,
 * driven by the shared frame ticker on the main looper.
 */
class Tween(
    private val getter: () -> Float,
    private val setter: (Float) -> Unit,
) {
    private val ticker = Ticker.getShared()
    private val listeners = ArrayList<TweenListener>()
    private var duration = 0L
    private var startValue = 0f
    private var targetValue = 0f
    private var elapsed = 0L
    private var running = false

    /**
     * One listener instance, so remove() in stop() and onTick() matches the add() in play().
     */
    private val tickListener = EventListener<Event> { onTick() }

    fun setDuration(ms: Long) {
        duration = ms
    }

    fun getDuration(): Long = duration

    fun setTargetValue(value: Float) {
        targetValue = value
    }

    fun getTargetValue(): Float = targetValue

    fun isRunning(): Boolean = running

    fun addListener(listener: TweenListener) {
        // Duplicates are ignored, so each listener gets one end event.
        if (!listeners.contains(listener)) listeners.add(listener)
    }

    fun removeListener(listener: TweenListener) {
        listeners.remove(listener)
    }

    /** Starts from the current value; a running tween restarts. */
    fun play() {
        startValue = getter()
        elapsed = 0L
        // A running tween keeps its one ticker subscription; only the start value and elapsed time
        // reset.
        if (!running) {
            running = true
            // The listener is added before start(), because the ticker stops itself when it has no
            // listeners.
            ticker.onTick.add(tickListener)
            ticker.start()
        }
    }

    /** Stops where it is; listeners get a canceled end. */
    fun stop() {
        if (!running) return
        running = false
        ticker.onTick.remove(tickListener)
        // Only a running tween reports a canceled end.
        dispatchEnd(true)
    }

    fun dispose() {
        // Cleared first, so disposing sends no end event.
        listeners.clear()
        stop()
    }

    private fun onTick() {
        if (!running) return
        elapsed += ticker.getDelta()
        // With duration 300 and elapsed 150, progress is 0.5, and 0 to 1 sets 0.5. A duration of 0
        // or less jumps to the target on the first tick.
        val progress = if (duration <= 0L) 1f else (elapsed.toFloat() / duration).coerceAtMost(1f)
        setter(startValue + (targetValue - startValue) * progress)
        if (progress >= 1f) {
            running = false
            ticker.onTick.remove(tickListener)
            dispatchEnd(false)
        }
    }

    private fun dispatchEnd(canceled: Boolean) {
        val e = TweenEvent(this, canceled)
        // A copy, so a listener may remove itself or others during dispatch.
        for (l in ArrayList(listeners)) {
            l.onAnimationEnd(e)
        }
    }
}
