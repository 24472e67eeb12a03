package util

object MoreMath {
    /**
     * Maps [value] from the range [from1]..[to1] (rising or falling) onto [from2]..[to2], held at
     * the ends outside it.
     */
    fun lerp(value: Float, from1: Float, to1: Float, from2: Float, to2: Float): Float {
        val t = ((value - from1) / (to1 - from1)).coerceIn(0f, 1f)
        return from2 + (to2 - from2) * t
    }
}
