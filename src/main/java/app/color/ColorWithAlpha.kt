package app.color

/** An RGB colour (0xRRGGBB) with a separate alpha in 0..1. */
class ColorWithAlpha(var color: Int = 0, var alpha: Float = 1f) {
    /** The colour as ARGB with [alpha] (0..255) in place of its own. */
    fun withAlpha(alpha: Int): Int = (alpha shl 24) or (color and 0xFFFFFF)

    override fun toString(): String = "ColorWithAlpha(color=0x${Integer.toHexString(color)}, alpha=$alpha)"
}
