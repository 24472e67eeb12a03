/*
 * A segment between two mutable points; a and b are reassigned only inside the class, by reverse,
 * while extendEnd and scaleTo write into b's components in place, so any holder of that Vec2 sees
 * the move. dx, dy and length are recomputed on each read.
 */
package app.geometry

import geometry.GeometryUtils
import kotlin.math.sqrt

class Line(a: Vec2, b: Vec2) {
    var a: Vec2 = a
        private set

    var b: Vec2 = b
        private set

    fun copy() = Line(a.copy(), b.copy())

    fun intersect(line: Line): Float? {
        val p = GeometryUtils.intersect(a, b, line.a, line.b)
        return p?.second
    }

    fun extendEnd(by: Float) {
        val length = length
        b.components[0] += dx / length * by
        b.components[1] += dy / length * by
    }

    /** The line's end point. */
    val end: Vec2
        get() = b

    val vector: Vec2
        get() = Vec2(dx, dy)

    val dx: Float
        get() = b.components[0] - a.components[0]

    val dy: Float
        get() = b.components[1] - a.components[1]

    val length: Float
        get() = sqrt((dx * dx + dy * dy).toDouble()).toFloat()

    /**
     * Multiplies the offset from a rather than setting a length: a = (1, 1), b = (2, 1),
     * scaleTo(3) gives b = (4, 1).
     */
    fun scaleTo(length: Float) {
        val dx = b.components[0] - a.components[0]
        val dy = b.components[1] - a.components[1]
        b.components[0] = a.components[0] + dx * length
        b.components[1] = a.components[1] + dy * length
    }

    fun reverse() {
        val temp = a
        a = b
        b = temp
    }

    override fun toString(): String {
        return "(a=$a, b=$b)"
    }
}
