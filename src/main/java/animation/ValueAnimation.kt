/*
 * Linearly interpolates one float MutableValue between start and end as update receives progress.
 */
package animation

import core.MutableValue

/**
 * Simple animator of the float value
 */
class ValueAnimation(private val target: MutableValue<Float>) : Animator() {
    private var start = 0f
    private var end = 1f

    init {
        // The start defaults to the target's current value, so an animation begins where the value
        // already is.
        setStart(target.value)
    }

    override fun update(progress: Float) {
        // E.g. start 10, end 30 and progress 0.25 write 15; progress outside 0..1 overshoots.
        target.value = start + (end - start) * progress
    }

    fun setEnd(end: Float) {
        if (this.end == end) return
        this.end = end
    }

    fun setStart(start: Float) {
        if (this.start == start) return
        this.start = start
    }
}
