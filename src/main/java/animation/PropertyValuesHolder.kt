package animation

/**
 * The values one property of the target goes through while an animator runs: keyframes of
 * floats or longs, evenly spread over the animation. Each frame [calculateValue] works out the
 * value for the fraction reached and [setAnimatedValue] writes it through the property.
 */
class PropertyValuesHolder private constructor(private val property: Property) {
    private var floats: FloatKeyframeSet? = null
    private var longs: LongKeyframeSet? = null
    private var animatedValue: Any? = null

    fun getPropertyName(): String = property.name

    fun setFloatValues(vararg values: Float) {
        floats = KeyframeSet.ofFloat(*values) as FloatKeyframeSet
        longs = null
    }

    fun setLongValues(vararg values: Long) {
        longs = KeyframeSet.ofLong(*values) as LongKeyframeSet
        floats = null
    }

    fun calculateValue(fraction: Float) {
        animatedValue = floats?.getValue(fraction) ?: longs?.computeValue(fraction)
    }

    fun setAnimatedValue(target: Any?) {
        property.set(target, animatedValue)
    }

    /** The property writes straight to the target, so there is nothing to look up. */
    fun setupSetters(target: Any) {
    }

    fun reset() {
        animatedValue = null
    }

    companion object {
        fun ofFloat(property: Property, vararg values: Float) = PropertyValuesHolder(property).apply { setFloatValues(*values) }

        fun ofLong(property: Property, vararg values: Long) = PropertyValuesHolder(property).apply { setLongValues(*values) }
    }
}
