package framebuffer

/** A 3D vector (world coordinates: x right, y up, z depth). */
class Vec3(var x: Float, var y: Float, var z: Float) {
    constructor(value: Float) : this(value, value, value)

    /**
     * Exact component comparison with no tolerance, as in Vec2.
     */
    override fun equals(other: Any?): Boolean = other is Vec3 && other.x == x && other.y == y && other.z == z

    override fun hashCode(): Int = (31 * x.hashCode() + y.hashCode()) * 31 + z.hashCode()

    override fun toString(): String = "Vec3($x, $y, $z)"
}
