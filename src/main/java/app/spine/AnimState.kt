/*
 * Wraps a native animation-state handle. Each method forwards its arguments, together with the
 * handle, to the native bridge. Methods that start or queue an animation wrap the pointer returned
 * by native code in a TrackEntry, so the caller can adjust that entry afterwards.
 */
package app.spine

import bridge.NativeBridge
import rs.lib.mp.spine.SpineAnimationStateListener

class AnimState (private val handle: Long) {
    private val valid: Boolean = handle > 0

    companion object

    /**
     * Queues the animation after whatever the track already holds, starting after delay.
     * SpineSkeleton.playAnimation picks this method when its queue flag is true and setAnimation
     * when it is false.
     */
    fun addAnimation(trackIndex: Int, animationName: String, loop: Boolean, delay: Float): TrackEntry {
        val trackPtr = NativeBridge.getApi().spineAnimStateAddAnimation(handle, trackIndex, animationName, loop, delay)
        return TrackEntry(trackPtr)
    }

    fun addEmptyAnimation(trackIndex: Int, mixDuration: Float, delay: Float): TrackEntry {
        val trackPtr = NativeBridge.getApi().spineAnimStateAddEmptyAnimation(handle, trackIndex, mixDuration, delay)
        return TrackEntry(trackPtr)
    }

    fun clearTrack(trackIndex: Int) {
        NativeBridge.getApi().spineAnimStateClearTrack(handle, trackIndex)
    }

    fun setAnimation(trackIndex: Int, animationName: String, loop: Boolean): TrackEntry {
        val trackPtr = NativeBridge.getApi().spineAnimStateSetAnimation(handle, trackIndex, animationName, loop)
        return TrackEntry(trackPtr)
    }

    /**
     * Like setAnimation, this replaces the track's content rather than queuing. The empty entry is
     * reached over mixDuration.
     */
    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float): TrackEntry {
        val trackPtr = NativeBridge.getApi().spineAnimStateSetEmptyAnimation(handle, trackIndex, mixDuration)
        return TrackEntry(trackPtr)
    }

    /**
     * Applies to all tracks in one native call and returns no entry, unlike the per-track
     * variants.
     */
    fun setEmptyAnimations(mixDuration: Float) {
        NativeBridge.getApi().spineAnimStateSetEmptyAnimations(handle, mixDuration)
    }

    fun update(delta: Float) {
        NativeBridge.getApi().spineAnimStateUpdate(handle, delta)
    }

    fun setListener(listener: SpineAnimationStateListener) {
        NativeBridge.getApi().spineAnimStateSetListener(handle, listener)
    }
}
