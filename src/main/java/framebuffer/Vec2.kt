package framebuffer

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.sqrt

/** A 2D vector. Operations return new vectors, except normalize() and limit(), which change this one. */
class Vec2(var x: Float, var y: Float) {
    constructor(value: Float) : this(value, value)

    fun add(v: Vec2): Vec2 = Vec2(x + v.x, y + v.y)

    fun sub(v: Vec2): Vec2 = Vec2(x - v.x, y - v.y)

    fun mul(s: Float): Vec2 = Vec2(x * s, y * s)

    fun dot(v: Vec2): Float = x * v.x + y * v.y

    fun lengthSquared(): Float = x * x + y * y

    fun length(): Float = sqrt(lengthSquared())

    fun normalize() {
        val len = length()
        // A zero vector stays zero rather than turning into NaN.
        if (len == 0f) return
        x /= len
        y /= len
    }

    /**
     * Works on a copy, so this vector is left unchanged.
     */
    fun normalized(): Vec2 {
        val v = Vec2(x, y)
        v.normalize()
        return v
    }

    /** Shortens this vector to [max] when it is longer. */
    fun limit(max: Float) {
        // The len > 0 test prevents division by zero. Example: (3, 4) limited to 2.5 becomes (1.5,
        // 2).
        val len = length()
        if (len > max && len > 0f) {
            x = x * max / len
            y = y * max / len
        }
    }

    /** Angle between the vector and the horizontal axis in radians, 0..PI/2, whatever the signs. */
    fun angle(): Float = atan2(abs(y), abs(x))

    /**
     * Exact component comparison with no tolerance.
     */
    override fun equals(other: Any?): Boolean = other is Vec2 && other.x == x && other.y == y

    override fun hashCode(): Int = 31 * x.hashCode() + y.hashCode()

    override fun toString(): String = "Vec2($x, $y)"
}
