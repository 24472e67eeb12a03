package app.color

/** An RGB colour (0xRRGGBB) with a separate alpha in 0..1. */
class ColorWithAlpha(var color: Int = 0, var alpha: Float = 1f) {
    override fun toString(): String = "ColorWithAlpha(color=0x${Integer.toHexString(color)}, alpha=$alpha)"
}
