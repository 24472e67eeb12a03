package app.util

import kotlin.math.sqrt

/** Mapping of values between ranges, angles and distances. */
object GuideGate {
    /**
     * Maps [value] from the range [from1]..[to1] onto [from2]..[to2], linearly. Below [from1] it
     * gives [from2]; at [to1] and above, and for NaN, it gives [to2].
     */
    @JvmStatic
    fun map(value: Float, from1: Float, to1: Float, from2: Float, to2: Float): Float {
        if (value < from1) return from2
        if (value < to1) return from2 + (to2 - from2) * (value - from1) / (to1 - from1)
        return to2
    }

    @JvmStatic
    fun toRadians(degrees: Float): Float = (degrees * Math.PI / 180.0).toFloat()

    @JvmStatic
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        return sqrt(dx * dx + dy * dy)
    }
}
