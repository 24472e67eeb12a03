package geometry

import kotlin.math.abs

object FloatUtils {
    /** Equal within a millionth; two NaNs count as equal. */
    @JvmStatic
    fun isEqual(a: Float, b: Float): Boolean = (a.isNaN() && b.isNaN()) || abs(a - b) < 1e-6f
}
