package app.util

import kotlin.math.sqrt

/**
 * When a guide or prompt is due, and mapping of values between ranges, angles and distances.
 */
object GuideGate {
    /** Checks of a guide that pass before it is shown. */
    private const val DUE_COUNT = 3

    /**
     * A guide is due once it has been checked [DUE_COUNT] times, and again at each further [DUE_COUNT]
     * counts: each check that finds it not due raises the count its caller keeps, and so does a showing.
     */
    @JvmStatic
    fun isDue(count: Int): Boolean = count >= DUE_COUNT && count % DUE_COUNT == 0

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

    // the spring chance curve of the migratory birds (MigratoryBirdsPart: progress into spring,
    // 0 to 1); its shape is shown nowhere, so the chance follows the progress as the autumn's does (README)
    @JvmStatic
    fun transform(value: Float): Float = value

    @JvmStatic
    fun toRadians(degrees: Float): Float = (degrees * Math.PI / 180.0).toFloat()

    @JvmStatic
    fun distance(x1: Float, y1: Float, x2: Float, y2: Float): Float {
        val dx = x2 - x1
        val dy = y2 - y1
        return sqrt(dx * dx + dy * dy)
    }
}
