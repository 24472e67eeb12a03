package app.provider

import config.FeatureFlags

/** The screen's density: pixels per density-independent pixel. */
object DisplayDensity {
    @JvmStatic
    fun getDensity(): Float = FeatureFlags.getScale()

    /** xhdpi and above. */
    @JvmStatic
    fun isHighDensity(): Boolean = getDensity() >= 2f
}
