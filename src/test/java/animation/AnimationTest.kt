/*
 * Checks that value, point and rect animations write values interpolated between start and end
 * into the MutableValue targets they wrap. It also checks that progress 0 and 1 land exactly on
 * start and end, that a start left unset comes from the target's current value, and that an
 * interpolator reshapes progress.
 */
package animation

import core.MutableValue
import interpolation.AbstractValueInterpolator
import org.junit.Assert.assertEquals
import org.junit.Test

class AnimationTest {
    private val x = MutableValue(10f)
    private val y = MutableValue(0f)

    @Test
    fun animations() {
        val value = ValueAnimation(x)
        value.setEnd(20f)
        value.setProgress(0.5f)
        // The start comes from x's current 10, so halfway to 20 gives 15.
        assertEquals(15f, x.value)
        val point = PointAnimation(x, y)
        point.setStart(0f, 0f)
        point.setEnd(100f, 50f)
        point.setProgress(0.25f)
        assertEquals(listOf(25f, 12.5f), listOf(x.value, y.value))
        val w = MutableValue(0f)
        val h = MutableValue(0f)
        val rect = RectAnimation(x, y, w, h)
        rect.setStart(0f, 0f, 10f, 10f)
        rect.setEnd(40f, 20f, 110f, 60f)
        rect.setProgress(1f)
        assertEquals(listOf(40f, 20f, 110f, 60f), listOf(x.value, y.value, w.value, h.value))
        rect.setProgress(0f)
        assertEquals(listOf(0f, 0f, 10f, 10f), listOf(x.value, y.value, w.value, h.value))
    }

    @Test
    fun startDefaultsToValueAndInterpolatorShapesProgress() {
        val value = ValueAnimation(x)
        value.setProgress(0.5f)
        // JUnit makes a fresh instance per test, so x is 10 here and serves as the start.
        assertEquals(5.5f, x.value)
        val point = PointAnimation(x, y)
        point.setStart(0f, 0f)
        point.setEnd(8f, 4f)
        point.setInterpolator(object : AbstractValueInterpolator() {
            override fun getInterpolation(progress: Float) = progress * progress
        })
        point.setProgress(0.5f)
        // The interpolator turns 0.5 into 0.25, so x is 0.25 × 8 = 2 and y is 0.25 × 4 = 1, not
        // the 4 and 2 that plain progress would give.
        assertEquals(listOf(2f, 1f), listOf(x.value, y.value))
    }
}
