package app.layout

import kotlin.math.roundToInt

/** Sizes in the skin's units. */
object Dimens {
    /** A scaled size as whole pixels, rounded to the nearest (as DefaultSkinRegistry sizes its fonts). */
    fun toPixels(size: Float): Int = size.roundToInt()
}
