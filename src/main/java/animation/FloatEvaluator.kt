/*
 * Interpolates linearly between two numbers as floats; evaluate casts both ends to Number and
 * fails on null or non-numeric ends.
 */
package animation

class FloatEvaluator : TypeEvaluator {
    fun evaluateFloat(fraction: Float, startValue: Number, endValue: Number): Float {
        val start = startValue.toFloat()
        // Example: fraction 0.25 from 10 to 30 gives 10 + 0.25 * 20 = 15.
        return start + fraction * (endValue.toFloat() - start)
    }

    override fun evaluate(fraction: Float, startValue: Any?, endValue: Any?): Any? {
        return this.evaluateFloat(fraction, startValue as Number, endValue as Number)
    }
}
