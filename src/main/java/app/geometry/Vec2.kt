package app.geometry

import app.random.RandomSource
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Represents a 2D vector with two float components.
 */
class Vec2 {
    /**
     * Exposed mutable array; callers such as Line write into it directly.
     */
    val components: FloatArray = FloatArray(2)

    /** The components under the name that the sky's position callers use. */
    val data: FloatArray get() = components

    /** The components, as the village's staged shots read a node's position. */
    val vector: FloatArray get() = components

    @JvmName("valuesArray")
    fun getValues(): FloatArray = components

    constructor() : super()

    constructor(i: Int, j: Int) : this() {
        this.components[0] = i.toFloat()
        this.components[1] = j.toFloat()
    }

    constructor(xy: Float) : this() {
        this.components[0] = xy
        this.components[1] = xy
    }

    constructor(x: Float, y: Float) : this() {
        this.components[0] = x
        this.components[1] = y
    }

    constructor(vec: Vec2) : this() {
        this.components[0] = vec.components[0]
        this.components[1] = vec.components[1]
    }

    constructor(arr: FloatArray) : this() {
        this.components[0] = arr[0]
        this.components[1] = arr[1]
    }

    var x: Float
        get() = components[0]
        set(value) { components[0] = value }

    var y: Float
        get() = components[1]
        set(value) { components[1] = value }

    val values: FloatArray
        get() = components

    val coords: FloatArray
        get() = components

    fun toFloatArray(): FloatArray = components

    // the names the cat's and grandma's scenes read the point by
    fun getCoordinates(): FloatArray = components

    /** The opposite point (both coordinates negated). */
    fun negate(): Vec2 = Vec2(-components[0], -components[1])

    fun copy(): Vec2 {
        return Vec2(components[0], components[1])
    }

    /**
     * @return A vector rotated by degrees measured counterclockwise
     */
    fun rotateDegrees(degrees: Float): Vec2 {
        val result = this.copy()
        // Degrees to radians factor, pi / 180.
        val radians = degrees * 0.017453292f
        val sin = sin(radians)
        val cos = cos(radians)
        val x = result.components[0]
        val y = result.components[1]

        result.components[0] = x * cos - y * sin
        result.components[1] = x * sin + y * cos
        return result
    }

    /**
     * @return A vector scaled by a constant
     */
    fun scale(amount: Float): Vec2 {
        return Vec2(components[0] * amount, components[1] * amount)
    }

    /**
     * @return A vector divided by a constant
     */
    fun divide(amount: Float): Vec2 {
        return Vec2(components[0] / amount, components[1] / amount)
    }

    operator fun div(amount: Float): Vec2 = divide(amount)

    val length: Float
        get() = sqrt((components[0] * components[0] + components[1] * components[1]).toDouble()).toFloat()

    /** The vector's length, as [length] (the mushrooms scene measures its steps so). */
    fun length(): Float = length

    fun dot(v: Vec2): Float = components[0] * v.components[0] + components[1] * v.components[1]

    operator fun get(index: Int): Float {
        return components[index]
    }

    /**
     * @return A new vector by multiplying each component by the corresponding component in v.
     */
    fun componentMultiply(v: Vec2): Vec2 {
        return Vec2(
            components[0] * v.components[0],
            components[1] * v.components[1])
    }

    operator fun plus(v: Vec2): Vec2 {
        return Vec2(
            components[0] + v.components[0],
            components[1] + v.components[1])
    }

    operator fun minus(v: Vec2): Vec2 {
        return Vec2(
            components[0] - v.components[0],
            components[1] - v.components[1])
    }

    operator fun plus(amount: Float): Vec2 {
        return Vec2(components[0] + amount, components[1] + amount)
    }

    operator fun minus(amount: Float): Vec2 {
        return Vec2(components[0] - amount, components[1] - amount)
    }

    operator fun times(amount: Float): Vec2 {
        return Vec2(components[0] * amount, components[1] * amount)
    }

    operator fun unaryMinus(): Vec2 {
        return Vec2(-components[0], -components[1])
    }

    /**
     * @return the components of this vector transformed by matrix
     */
    fun transform(mat: Mat2): Vec2 {
        return Vec2(
            mat.components[0] * components[0] + mat.components[2] * components[1],
            mat.components[1] * components[0] + mat.components[3] * components[1])
    }

    /**
     * @return A normalized vector in the same direction, or the cleared (zero) vector if this is the cleared vector to within 1e-6.
     */
    fun normalized(): Vec2 {
        val length = sqrt((components[0] * components[0] + components[1] * components[1]).toDouble()).toFloat()
        if (length < 1e-6f) {
            return Vec2(0f, 0f)
        }

        val newLength = 1f / sqrt((components[0] * components[0] + components[1] * components[1]).toDouble()).toFloat()
        return Vec2(components[0] * newLength, components[1] * newLength)
    }

    fun normalizeInPlace() {
        val newLength = 1f / sqrt((components[0] * components[0] + components[1] * components[1]).toDouble()).toFloat()
        // No zero check: a zero vector becomes NaN here, unlike normalized().
        components[0] = components[0] * newLength
        components[1] = components[1] * newLength
    }

    /**
     * Changes the length of this vector to finalLength in place
     */
    fun setLength(finalLength: Float) {
        val currentLength = sqrt((components[0] * components[0] + components[1] * components[1]).toDouble()).toFloat()
        // A zero-length vector divides by zero and yields NaN or infinity components.
        val newLength = finalLength / currentLength
        components[0] = components[0] * newLength
        components[1] = components[1] * newLength
    }

    fun isFinite(): Boolean {
        // NaN fails both comparisons, so NaN and infinite components both report false.
        return abs(components[0]) <= Float.MAX_VALUE && abs(components[1]) <= Float.MAX_VALUE
    }

    operator fun set(index: Int, value: Float) {
        components[index] = value
    }

    fun set(vec: Vec2) {
        components[0] = vec.components[0]
        components[1] = vec.components[1]
    }

    /**
     * @return the normalized version of this vector, or the zero vector if its squared length is below 1e-6
     */
    fun normalizedOrZero(): Vec2 {
        val lengthSq = components[0] * components[0] + components[1] * components[1]
        // The threshold is on the squared length, so vectors shorter than 0.001 become zero,
        // unlike normalized(), whose cutoff is length 1e-6.
        if (lengthSq < 1e-6f) {
            return Vec2()
        }

        val factor = 1f / sqrt(lengthSq.toDouble()).toFloat()
        return Vec2(components[0] * factor, components[1] * factor)
    }

    /**
     * Limits the length of the vector
     */
    fun clampLength(maxLength: Float) {
        val lengthSq = components[0] * components[0] + components[1] * components[1]
        if (lengthSq > maxLength * maxLength) {
            val newLength = maxLength / sqrt(lengthSq.toDouble()).toFloat()
            components[0] = components[0] * newLength
            components[1] = components[1] * newLength
        }
    }

    fun rotateRadians(angle: Float): Vec2 {
        val result = this.copy()
        val sin = sin(angle.toDouble()).toFloat()
        val cos = cos(angle.toDouble()).toFloat()
        val x = result.components[0]
        val y = result.components[1]

        result.components[0] = x * cos - y * sin
        result.components[1] = x * sin + y * cos
        return result
    }

    /**
     * Tolerance-based equality is not transitive; as no per-value hash can agree with it, hashCode
     * is constant so equal vectors always hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Vec2) {
            if (abs(components[0] - other.components[0]) > 1e-6f) {
                return false
            }
            if (abs(components[1] - other.components[1]) > 1e-6f) {
                return false
            }
            return true
        }
        return false
    }

    override fun hashCode(): Int {
        return 0
    }

    override fun toString(): String {
        return "x:${components[0]} y:${components[1]}"
    }

    companion object {
        fun randomVector(length: Float): Vec2 {
            val random = RandomSource.Default
            val angle = 360f * random.nextFloat()
            // The square root of a uniform value spreads points evenly over the disc's area
            // instead of bunching them at the centre.
            val fl = sqrt(random.nextFloat().toDouble()).toFloat() * length
            val vec2 = Vec2(fl, 0f)
            return vec2.rotateDegrees(angle)
        }
    }
}
