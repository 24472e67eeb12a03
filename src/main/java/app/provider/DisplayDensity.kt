package app.provider

import app.display.DisplayScale
import config.FeatureFlags

/** The screen's density: pixels per density-independent pixel. */
object DisplayDensity {
    @JvmStatic
    fun getDensity(): Float = FeatureFlags.getScale()

    /** xhdpi and above. */
    @JvmStatic
    fun isHighDensity(): Boolean = getDensity() >= 2f

    /** The screen's density bucket, DisplayScale's dpi id (0 and up: -1, no bucket, is shown nowhere; README). */
    @JvmStatic
    fun densityType(): Int = DisplayScale.instance.getDpi()
}
