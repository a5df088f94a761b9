/*
 * Forwards each track call to the native API with the stored pointer, so an entry holds no state
 * beyond that pointer and the API fetched once when it is built.
 */
package app.spine

import bridge.NativeBridge
import spine.SpineTrack

/**
 * Wraps a native track-entry pointer returned by the animation state.
 */
class TrackEntry(private val trackPtr: Long) : SpineTrack {
    /**
     * Fetched once per entry; every method below calls through it.
     */
    private val api = NativeBridge.getApi()

    override fun getTrackTime(): Float = api.spineTrackGetTrackTime(trackPtr)

    override fun setTrackTime(time: Float) {
        api.spineTrackSetTrackTime(trackPtr, time)
    }

    override fun setAlpha(alpha: Float) {
        api.spineTrackSetAlpha(trackPtr, alpha)
    }

    override fun setMixDuration(duration: Float) {
        api.spineTrackSetMixDuration(trackPtr, duration)
    }

    override fun isComplete(): Boolean = api.spineTrackIsComplete(trackPtr)

    override fun setTimeScale(scale: Float) {
        api.spineTrackSetTimeScale(trackPtr, scale)
    }

    /** Same as setTimeScale. */
    fun setSpeed(speed: Float) {
        setTimeScale(speed)
    }
}
