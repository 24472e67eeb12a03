package numbers

import kotlin.math.roundToInt

object NumberUtils {
    /** Nearest whole number, halves rounded up (640.5 gives 641). */
    @JvmStatic
    fun round(value: Float): Int = value.roundToInt()
}
