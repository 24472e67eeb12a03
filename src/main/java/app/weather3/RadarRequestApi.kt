package app.weather3

/**
 * Precipitation density, in [0..1], by the intensity a weather report gives ("light", "regular",
 * "heavy"), used where the report has no measured density.
 */
object RadarRequestApi {
    class RainStyle(@JvmField val value: Float)

    @JvmField
    val rainStyles: Map<String, RainStyle> = mapOf(
        "light" to RainStyle(0.25f),
        "regular" to RainStyle(0.5f),
        "heavy" to RainStyle(1f)
    )

    @JvmField
    val snowDensities: Map<String, Float> = mapOf(
        "light" to 0.3f,
        "regular" to 0.6f,
        "heavy" to 1f
    )
}
