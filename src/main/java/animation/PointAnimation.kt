/*
 * Drives the two coordinates of a point with one ValueAnimation each, passing the same progress to
 * both so x and y reach their ends together.
 */
package animation

import core.MutableValue

class PointAnimation(xw: MutableValue<Float>, yw: MutableValue<Float>) : Animator() {
    private val xAnimator = ValueAnimation(xw)
    private val yAnimator = ValueAnimation(yw)

    override fun update(progress: Float) {
        xAnimator.setProgress(progress)
        yAnimator.setProgress(progress)
    }

    fun setEnd(x: Float, y: Float) {
        xAnimator.setEnd(x)
        yAnimator.setEnd(y)
    }

    fun setStart(x: Float, y: Float) {
        xAnimator.setStart(x)
        yAnimator.setStart(y)
    }
}
