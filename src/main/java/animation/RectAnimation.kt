/*
 * Animates a rectangle's position and size by forwarding every progress value to four
 * ValueAnimation instances, one per MutableValue. setStart and setEnd set all four components at
 * once, and update moves them in lockstep. For example, at progress 0.5 each of x, y, width and
 * height sits halfway between its own start and end.
 */
package animation

import core.MutableValue

class RectAnimation(xw: MutableValue<Float>, yw: MutableValue<Float>, widthWrapper: MutableValue<Float>, heightWrapper: MutableValue<Float>) : Animator() {
    private val xAnimator = ValueAnimation(xw)
    private val yAnimator = ValueAnimation(yw)
    private val widthAnimator = ValueAnimation(widthWrapper)
    private val heightAnimator = ValueAnimation(heightWrapper)

    override fun update(progress: Float) {
        xAnimator.setProgress(progress)
        yAnimator.setProgress(progress)
        widthAnimator.setProgress(progress)
        heightAnimator.setProgress(progress)
    }

    fun setEnd(x: Float, y: Float, width: Float, height: Float) {
        xAnimator.setEnd(x)
        yAnimator.setEnd(y)
        widthAnimator.setEnd(width)
        heightAnimator.setEnd(height)
    }

    fun setStart(x: Float, y: Float, width: Float, height: Float) {
        xAnimator.setStart(x)
        yAnimator.setStart(y)
        widthAnimator.setStart(width)
        heightAnimator.setStart(height)
    }
}
