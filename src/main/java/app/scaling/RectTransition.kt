package app.scaling

import app.util.PropertyAccessor

/**
 * Moves and resizes a rectangle, given by its x, y, width and height accessors, from a start to an
 * end rectangle as the transformed value goes from 0 to 1.
 */
class RectTransition(
    x: PropertyAccessor<Float>,
    y: PropertyAccessor<Float>,
    width: PropertyAccessor<Float>,
    height: PropertyAccessor<Float>,
) : ScalableValue() {
    private val position = PointTransition(x, y)
    private val size = PointTransition(width, height)

    fun setStart(x: Float, y: Float, width: Float, height: Float) {
        position.setStart(x, y)
        size.setStart(width, height)
    }

    fun setEnd(x: Float, y: Float, width: Float, height: Float) {
        position.setEnd(x, y)
        size.setEnd(width, height)
    }

    override fun applyValue(value: Float) {
        position.setTransformed(value)
        size.setTransformed(value)
    }
}
