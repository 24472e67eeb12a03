/*
 * Maps an animation fraction to a Long from long keyframes, linearly or through the inherited
 * evaluator when one is set. A set of exactly two keyframes caches its endpoints on the first
 * call. Larger sets search for the pair of keyframes around the fraction. Fractions at or below 0,
 * or at or above 1, use the first or last pair, so values beyond those keyframes follow that
 * pair's slope.
 */
package animation

import animation.Keyframe.LongKeyframe

class LongKeyframeSet(vararg keyframes: LongKeyframe?) : KeyframeSet(*keyframes) {
    private var valueRange: Long = 0
    private var firstStartValue: Long = 0
    private var lastEndValue: Long = 0
    private var firstRun: Boolean = true

    fun computeValue(fraction: Float): Long {
        val evaluator = evaluator
        if (size == 2) {
            // The endpoints are read once and reused by all later calls, so keyframes changed
            // after the first call are not seen here. Example: values 100 and 300 give a range of
            // 200, and fraction 0.25 yields 100 + 50 = 150.
            if (this.firstRun) {
                this.firstRun = false
                this.firstStartValue = (keyframes[0] as LongKeyframe).longValue
                this.lastEndValue = (keyframes[1] as LongKeyframe).longValue
                this.valueRange = this.lastEndValue - this.firstStartValue
            }
            if (evaluator == null) {
                return this.firstStartValue + (this.valueRange * fraction).toLong()
            }
            return (evaluator.evaluate(fraction, this.firstStartValue, this.lastEndValue) as Number).toLong()
        }

        val startValue: Long
        val endValue: Long
        val intervalFraction: Float
        var prevKeyframe: LongKeyframe

        // Below the start, the first two keyframes are extended: with fractions 0 and 0.5 holding
        // 0 and 100, fraction -0.5 gives an interval fraction of -1 and a value of -100.
        if (fraction <= 0f) {
            prevKeyframe = keyframes[0] as LongKeyframe
            val nextKeyframe = keyframes[1] as LongKeyframe
            endValue = nextKeyframe.longValue
            if (evaluator == null) {
                startValue = prevKeyframe.longValue
                intervalFraction = (fraction - prevKeyframe.fraction) / (nextKeyframe.fraction - prevKeyframe.fraction)
                return startValue + (intervalFraction * (endValue - startValue)).toLong()
            }
            return (evaluator.evaluate((fraction - prevKeyframe.fraction) / (nextKeyframe.fraction - prevKeyframe.fraction), prevKeyframe.longValue, nextKeyframe.longValue) as Number).toLong()

        } else if (!(fraction >= 1f)) {
            prevKeyframe = keyframes[0] as LongKeyframe
            
            // Walks forward to the first keyframe whose fraction exceeds the input. With keyframes
            // at 0, 0.5 and 1 holding 0, 100 and 200, fraction 0.75 skips index 1, then goes
            // halfway from 100 to 200, giving 150.
            for (i in 1 until size) {
                val nextKeyframe = keyframes[i] as LongKeyframe

                if (fraction < nextKeyframe.fraction) {
                    val intervalFraction2 = (fraction - prevKeyframe.fraction) / (nextKeyframe.fraction - prevKeyframe.fraction)
					val startValue2 = prevKeyframe.longValue
                    val endValue2 = nextKeyframe.longValue
                    if (evaluator == null) {
                        return startValue2 + (intervalFraction2 * (endValue2 - startValue2)).toLong()
                    }
                    return (evaluator.evaluate(intervalFraction2, startValue2, endValue2) as Number).toLong()
                }
				prevKeyframe = nextKeyframe
            }
            // Reached only when no keyframe fraction lies above the input; the last keyframe's
            // value is returned and must not be null.
            return checkNotNull(keyframes[size - 1].getValue() as Number?).toLong()

        } else {
            prevKeyframe = keyframes[size - 2] as LongKeyframe
            val nextKeyframe = keyframes[size - 1] as LongKeyframe
            endValue = nextKeyframe.longValue
            if (evaluator == null) {
                startValue = prevKeyframe.longValue
                intervalFraction = (fraction - prevKeyframe.fraction) / (nextKeyframe.fraction - prevKeyframe.fraction)
                return startValue + (intervalFraction * (endValue - startValue)).toLong()

            }
            return (evaluator.evaluate((fraction - prevKeyframe.fraction) / (nextKeyframe.fraction - prevKeyframe.fraction), prevKeyframe.longValue, nextKeyframe.longValue) as Number).toLong()
        }
    }
}
