package gradient

import app.util.CacheBuster

class ColorStop @JvmOverloads constructor(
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
}
