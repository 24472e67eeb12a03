package app.geometry

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Represents a 3D vector with three float components.
 */
class Vec3 {
    val components: FloatArray = FloatArray(3)
        @JvmName("componentsArray") get

    /** The components (x, y, z), as Vec2.data (GrandpaWell writes x and z). */
    val data: FloatArray get() = components

    /** The components, as Vec2.values (the snowman scene reads a colour's so). */
    val values: FloatArray get() = components

    /** The components, as the village's staged shots read their anchor. */
    val vector: FloatArray get() = components

    constructor(f1: Float) {
        this.components[0] = f1
        this.components[1] = f1
        this.components[2] = f1
    }

    /** A direction whose x is a facing sign ([app.util.DirectionUtil.getSignOf]). */
    constructor(sign: Int, f2: Float, f3: Float) : this(sign.toFloat(), f2, f3)

    constructor(f1: Float, f2: Float, f3: Float) {
        this.components[0] = f1
        this.components[1] = f2
        this.components[2] = f3
    }

    constructor(arr: FloatArray) {
        this.components[0] = arr[0]
        this.components[1] = arr[1]
        this.components[2] = arr[2]
    }

    constructor(rgb: Int) {
        // Equals 1/255, mapping each 0..255 channel to [0, 1]; bits above the low 24 are ignored.
        val colorChannel = 0.003921569f

        val r = rgb shr 16 and 0xFF
        val g = rgb shr 8 and  0xFF
        val b = rgb and 0xFF

        this.components[0] = r * colorChannel
        this.components[1] = g * colorChannel
        this.components[2] = b * colorChannel
    }

    operator fun get(index: Int): Float = components[index]

    operator fun set(index: Int, value: Float) {
        components[index] = value
    }

    var x: Float
        get() = components[0]
        set(value) { components[0] = value }
    var y: Float
        get() = components[1]
        set(value) { components[1] = value }
    var z: Float
        get() = components[2]
        set(value) { components[2] = value }

    fun scale(f: Float): Vec3 = Vec3(x * f, y * f, z * f)

    operator fun plus(v: Vec3): Vec3 = Vec3(x + v.x, y + v.y, z + v.z)

    operator fun minus(v: Vec3): Vec3 = Vec3(x - v.x, y - v.y, z - v.z)

    fun copy(): Vec3 {
        return Vec3(components[0], components[1], components[2])
    }

    fun length(): Float {
        val x = components[0]
        val y = components[1]
        val z = components[2]
        return sqrt((x * x + y * y + z * z).toDouble()).toFloat()
    }

    fun getComponents(): FloatArray {
        // Returns the live array, so writes through it change this vector.
        return this.components
    }

    fun isFinite(): Boolean {
        for (f in components) {
            if (!(abs(f) <= Float.MAX_VALUE)) {
                return false
            }
        }
        return true
    }

    fun normalize(): Vec3 {
        val x = components[0]
        val y = components[1]
        val z = components[2]

        // Normalises in place and returns this; a zero vector becomes NaN.
        val factor = 1f / sqrt((x * x + y * y + z * z).toDouble()).toFloat()
        components[0] = components[0] * factor
        components[1] = components[1] * factor
        components[2] = components[2] * factor
        return this
    }

    /**
     * Equality uses a 1e-6 tolerance per component; as no per-value hash can agree with that,
     * hashCode is constant so equal objects always hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Vec3) {
            if (abs(this.components[0] - other.components[0]) > 1e-6f) {
                return false
            }
            if (abs(this.components[1] - other.components[1]) > 1e-6f) {
                return false
            }
            return !(abs(this.components[2] - other.components[2]) > 1e-6f)
        }
        return false
    }

    override fun hashCode(): Int {
        return 0
    }

    override fun toString(): String {
        return "x:${components[0]} y:${components[1]} z:${components[2]}"
    }
}
