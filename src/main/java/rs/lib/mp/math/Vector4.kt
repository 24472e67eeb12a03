package rs.lib.mp.math

import kotlin.math.abs

/**
 * A 4D vector with four float components, the form the water's shaders take as vec4 uniforms
 * (touch points as start x, y and end x, y; resolution; wind offset).
 */
class Vector4 {
    /** The live components, written in place by callers. */
    val components: FloatArray = FloatArray(4)

    /** All four components set to [v]. */
    constructor(v: Float) {
        components.fill(v)
    }

    constructor(x: Float, y: Float, z: Float, w: Float) {
        components[0] = x
        components[1] = y
        components[2] = z
        components[3] = w
    }

    fun copy(): Vector4 = Vector4(components[0], components[1], components[2], components[3])

    /** Equal when every component is within 1e-6, as Vec2 and Vec3 compare. */
    override fun equals(other: Any?): Boolean {
        if (other !is Vector4) return false
        for (i in 0 until 4) {
            if (abs(components[i] - other.components[i]) > 1e-6f) return false
        }
        return true
    }

    /** Constant, since components equal within the tolerance must share one hash. */
    override fun hashCode(): Int = 0

    override fun toString(): String = "x:${components[0]} y:${components[1]} z:${components[2]} w:${components[3]}"
}
