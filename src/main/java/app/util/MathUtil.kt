package app.util

import app.random.RandomSource
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Small numeric helpers.
 */
object MathUtil {
    /** A cubic Bezier curve from 0 to 1 with the inner control values [c1] and [c2], at [t]. */
    @JvmStatic
    fun bezier(t: Float, c1: Float, c2: Float): Float {
        val u = 1 - t
        return 3 * u * u * t * c1 + 3 * u * t * t * c2 + t * t * t
    }

    @JvmStatic
    fun random(min: Float, max: Float): Float = min + RandomSource.nextFloat() * (max - min)

    @JvmStatic
    fun max(a: Float, b: Float): Float = kotlin.math.max(a, b)

    @JvmStatic
    fun roundToInt(value: Float): Int = value.roundToInt()

    @JvmStatic
    fun ceilToInt(value: Float): Int = ceil(value).toInt()
}
