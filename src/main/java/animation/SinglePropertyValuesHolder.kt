package animation

/**
 * One property animated from the value the target has when the animation starts ([reset] reads
 * it) to a single end value.
 */
class SinglePropertyValuesHolder private constructor(private val property: Property, private var endValue: Float) {
    private var target: Any? = null
    private var startValue = 0f
    private var animatedValue = 0f

    fun setFloatValue(value: Float) {
        endValue = value
    }

    fun setupSetters(target: Any) {
        this.target = target
    }

    fun reset() {
        startValue = (property.get(target) as Number).toFloat()
    }

    fun calculateValue(fraction: Float) {
        animatedValue = startValue + (endValue - startValue) * fraction
    }

    fun setAnimatedValue(target: Any?) {
        property.set(target, animatedValue)
    }

    companion object {
        fun of(property: Property, value: Float) = SinglePropertyValuesHolder(property, value)
    }
}
