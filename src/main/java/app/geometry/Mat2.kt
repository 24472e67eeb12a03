/*
 * A 2×2 float matrix stored as four entries; Vec2.transform reads entries 0 and 1 as the first
 * column and 2 and 3 as the second. fromAngle builds a counterclockwise rotation matching
 * Vec2.rotateDegrees, and copy gives a matrix with its own array.
 */
package app.geometry

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class Mat2 {
    val components = FloatArray(4)

    constructor()

    /**
     * Fills all four entries with i, so Mat2(1f) is all ones, not the identity.
     */
    constructor(i: Float) {
        this.components[0] = i
        this.components[1] = i
        this.components[2] = i
        this.components[3] = i
    }

    constructor(m00: Float, m01: Float, m10: Float, m11: Float) {
        this.components[0] = m00
        this.components[1] = m01
        this.components[2] = m10
        this.components[3] = m11
    }

    constructor(x: Vec2, y: Vec2) {
        this.components[0] = x[0]
        this.components[1] = x[1]
        this.components[2] = y[0]
        this.components[3] = y[1]
    }

    /**
     * Packs the vector's three components into entries 0 to 2 and w into entry 3.
     */
    constructor(x: Vec3, w: Float) {
        this.components[0] = x.getComponents()[0]
        this.components[1] = x.getComponents()[1]
        this.components[2] = x.getComponents()[2]
        this.components[3] = w
    }

    fun copy(): Mat2 {
        return Mat2(components[0], components[1], components[2], components[3])
    }

    companion object {
        fun fromAngle(rotation: Float): Mat2 {
            // π/180 turns degrees into radians; 90 gives cos ≈ 0 and sin = 1, so Vec2.transform
            // maps (1, 0) to (0, 1).
            val radians = rotation * 0.017453292f

            val sin = sin(radians)
            val cos = cos(radians)

            return Mat2(
                cos, sin,
                -sin, cos
            )
        }
    }


    /** Constant, since entries equal within the tolerance must share one hash. */
    override fun hashCode(): Int {
        return 0
    }

    /**
     * Compares entries within 1e-6.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Mat2) {
            if (abs(this.components[0] - other.components[0]) > 1e-6f) {
                return false
            }
            if (abs(this.components[1] - other.components[1]) > 1e-6f) {
                return false
            }
            if (abs(this.components[2] - other.components[2]) > 1e-6f) {
                return false
            }
            return !(abs(this.components[3] - other.components[3]) > 1e-6f)
        }
        return false
    }

    /**
     * Labels the four entries x, y, z, w in storage order.
     */
    override fun toString(): String {
        return "x:${components[0]} y:${components[1]} z:${components[2]} w:${components[3]}"
    }
}
