/*
 * Float helpers for clamping, linear blending and smooth easing.
 */
package math

object MathUtil {
    @JvmStatic
    fun clamp(value: Float, min: Float, max: Float): Float = if (value < min) min else if (value > max) max else value

    @JvmStatic
    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    /** 0 below edge0, 1 above edge1, the smooth Hermite curve between. */
    @JvmStatic
    fun smoothStep(x: Float, edge0: Float, edge1: Float): Float {
        // Maps x to 0..1 between the edges; for example, x 5 with edges 0 and 10 gives t 0.5 and a
        // result of 0.5.
        val t = clamp((x - edge0) / (edge1 - edge0), 0f, 1f)
        return t * t * (3f - 2f * t)
    }
}
