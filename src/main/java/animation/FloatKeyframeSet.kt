/*
 * Maps an animation fraction to a float by finding the keyframe interval around it and
 * interpolating inside that interval, either linearly or through the inherited evaluator when one
 * is set. With exactly two keyframes, the end values and their difference are cached on the first
 * call and reused on later calls. Fractions at or below 0 use the first interval and fractions at
 * or above 1 use the last, so values outside the keyframe range are extrapolated along the end
 * segments.
 */
package animation

class FloatKeyframeSet(vararg keyframes: Keyframe.FloatKeyframe?) : KeyframeSet(*keyframes) {
    private var firstEvaluation = true
    private var startValue = 0f
    private var endValue = 0f
    private var delta = 0f

    fun getValue(fraction: Float): Float {
        val accelerator = this.evaluator
        val count = this.size
        if (count == 2) {
            if (this.firstEvaluation) {
                this.firstEvaluation = false
                this.startValue = (this.keyframes.get(0) as Keyframe.FloatKeyframe).floatValue
                this.endValue = (this.keyframes.get(1) as Keyframe.FloatKeyframe).floatValue
                this.delta = this.endValue - this.startValue
            }

            // The two-keyframe path ignores the keyframes' own fractions and treats 0..1 as one
            // interval. Example: values 10 and 30 at fraction 0.5 give 10 + 0.5 * 20 = 20.
            return if (accelerator == null) {
                this.startValue + fraction * this.delta
            } else (accelerator.evaluate(fraction, this.startValue, this.endValue) as Number).toFloat()
        } else {
            if (fraction <= 0.0f) {
                val prevKeyframe = this.keyframes.get(0) as Keyframe.FloatKeyframe
                val nextKeyframe = this.keyframes.get(1) as Keyframe.FloatKeyframe
                val prevValue = prevKeyframe.floatValue
                val nextValue = nextKeyframe.floatValue
                val prevFraction = prevKeyframe.fraction
                // Example: keyframes at 0 and 0.5 with fraction -0.25 give intervalFraction -0.5,
                // which extrapolates backwards past the first value.
                val intervalFraction = (fraction - prevFraction) / (nextKeyframe.fraction - prevFraction)
                return if (accelerator == null) prevValue + intervalFraction * (nextValue - prevValue) else (accelerator.evaluate(intervalFraction, prevValue, nextValue) as Number).toFloat()
            } else {
                if (!(fraction >= 1.0f)) {
                    var prevKeyframe = this.keyframes.get(0) as Keyframe.FloatKeyframe
                    val total = this.size
                    var i = 1
                    while (i < total) {
                        val nextKeyframe = this.keyframes.get(i) as Keyframe.FloatKeyframe
                        // The search expects keyframes in ascending fraction order, and the first
                        // keyframe whose fraction exceeds the input closes the interval. Example:
                        // keyframes at 0, 0.5 and 1 with fraction 0.75 stop at index 2 with
                        // intervalFraction 0.5.
                        if (fraction < nextKeyframe.fraction) {
                            val intervalFraction = (fraction - prevKeyframe.fraction) / (nextKeyframe.fraction - prevKeyframe.fraction)
                            val prevValue = prevKeyframe.floatValue
                            val nextValue = nextKeyframe.floatValue
                            return if (accelerator == null) prevValue + intervalFraction * (nextValue - prevValue) else (accelerator.evaluate(intervalFraction, prevValue, nextValue) as Number).toFloat()
                        }
                        i++
                        prevKeyframe = nextKeyframe
                    }

                    // Reached only when no later keyframe's fraction exceeds the input; the last
                    // keyframe's value is returned unchanged.
                    return (this.keyframes.get(this.size - 1).getValue() as Number).toFloat()
                } else {
                    val prevKeyframe = this.keyframes.get(count - 2) as Keyframe.FloatKeyframe
                    val nextKeyframe = this.keyframes.get(this.size - 1) as Keyframe.FloatKeyframe
                    val prevValue = prevKeyframe.floatValue
                    val nextValue = nextKeyframe.floatValue
                    val prevFraction = prevKeyframe.fraction
                    val intervalFraction = (fraction - prevFraction) / (nextKeyframe.fraction - prevFraction)
                    return if (accelerator == null) prevValue + intervalFraction * (nextValue - prevValue) else (accelerator.evaluate(intervalFraction, prevValue, nextValue) as Number).toFloat()
                }
            }
        }
    }
}
