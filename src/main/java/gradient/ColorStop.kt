package gradient

import app.util.CacheBuster

class ColorStop(
    var color: Int,
    ratio: Float,
    alpha: Float = 100f
) {
    /**
     * The initializer skips the setter, so a NaN passed to the constructor is kept.
     */
    var ratio: Float = ratio
        set(value) {
            // NaN falls back to 0xff, the top of the ratio range.
            field = if (value.isNaN()) 0xff.toFloat() else value
        }


    var alpha: Float = alpha
        set(value) {
            field = if (value.isNaN()) 100f else value
        }

    override fun toString(): String {
        return "color=${CacheBuster.formatColor(color)}, ratio=$ratio, alpha=$alpha"
    }

    /** The defaulted constructor in the form Java callers use: bit 4 of mask means alpha was left out. */
    constructor(color: Int, ratio: Float, alpha: Float, mask: Int, marker: Any?) : this(color, ratio, if (mask and 4 != 0) 100f else alpha)
}
