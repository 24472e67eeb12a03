package app.physics

/**
 * The smoothing of a value (the lanterns' wind speed, by a factor of 3). How the factor shapes
 * the value is shown nowhere, so the value passes unchanged.
 */
object Smoothing {
    fun smooth(value: Float, factor: Float): Float = value
}
