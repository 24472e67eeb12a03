package app.scaling

import app.util.PropertyAccessor

/**
 * Fades a display object, given by its alpha accessor, from [start] to [end] as the transformed
 * value goes from 0 to 1.
 */
class AlphaWrapper(private val alpha: PropertyAccessor<Float>) : ScalableValue() {
    var start = 0f
    var end = 1f

    override fun applyValue(value: Float) {
        alpha.set(start + (end - start) * value)
    }
}
