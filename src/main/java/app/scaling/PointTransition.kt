package app.scaling

import app.util.PropertyAccessor

/**
 * Moves a point, given by its x and y accessors, from a start to an end position: a transformed
 * value of 0 puts it at the start, 1 at the end, and values in between on the line joining them.
 */
class PointTransition(
    private val x: PropertyAccessor<Float>,
    private val y: PropertyAccessor<Float>,
) : ScalableValue() {
    private var startX = 0f
    private var startY = 0f
    private var endX = 0f
    private var endY = 0f

    fun setStart(x: Float, y: Float) {
        startX = x
        startY = y
    }

    fun setEnd(x: Float, y: Float) {
        endX = x
        endY = y
    }

    override fun applyValue(value: Float) {
        x.set(startX + (endX - startX) * value)
        y.set(startY + (endY - startY) * value)
    }
}
