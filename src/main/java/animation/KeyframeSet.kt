/*
 * Holds a list of keyframes plus an optional evaluator that subclasses use when interpolating. The
 * companion factories spread the given values evenly over the fractions 0 to 1. A single value
 * becomes a two-keyframe set, running from a start keyframe at 0 with no value set to the given
 * value at 1.
 */
package animation

import kotlin.math.max

abstract class KeyframeSet(vararg keyframes: Keyframe?) {
    @JvmField
    var evaluator: TypeEvaluator? = null
    @JvmField
    var keyframes: ArrayList<Keyframe>
    @JvmField
    val size: Int
    private val first: Keyframe
    private val last: Keyframe

    init {
        // size counts the array as passed, nulls included, while the list keeps only the non-null
        // entries.
        this.size = keyframes.size
        this.keyframes = ArrayList<Keyframe>()

        for (keyframe in keyframes) {
            if (keyframe != null) {
                this.keyframes.add(keyframe)
            }
        }

        this.first = this.keyframes.get(0)
        this.last = this.keyframes.get(this.size - 1)
    }

    override fun toString(): String {
        val size = this.size
        var s = " "

        for (i in 0..<size) {
            s = s + this.keyframes.get(i).getValue() + "  "
        }

        return s
    }

    companion object {
        fun ofFloat(vararg values: Float): KeyframeSet {
            // At least two slots are allocated so the single-value case has room for its start
            // keyframe.
            val count = values.size.coerceAtLeast(2)
            val keyframes = arrayOfNulls<Keyframe.FloatKeyframe>(count)
            val len = values.size
            var i = 1
            if (len == 1) {
                keyframes[0] = Keyframe.ofFloat(0.0f) as Keyframe.FloatKeyframe?
                keyframes[1] = Keyframe.ofFloat(1.0f, values[0]) as Keyframe.FloatKeyframe?
            } else {
                // With no values, this index throws, so callers must pass at least one value.
                keyframes[0] = Keyframe.ofFloat(0.0f, values[0]) as Keyframe.FloatKeyframe?

                while (i < len) {
                    // Example: three values are placed at fractions 0, 0.5 and 1.
                    keyframes[i] = Keyframe.ofFloat(i.toFloat() / (len - 1), values[i]) as Keyframe.FloatKeyframe?
                    i++
                }
            }

            return FloatKeyframeSet(*keyframes)
        }

        fun ofLong(vararg values: Long): KeyframeSet {
            val count = max(values.size, 2)
            val keyframes = arrayOfNulls<Keyframe.LongKeyframe>(count)
            val len = values.size
            var i = 1
            if (len == 1) {
                keyframes[0] = Keyframe.ofLong(0.0f) as Keyframe.LongKeyframe?
                keyframes[1] = Keyframe.ofLong(1.0f, values[0]) as Keyframe.LongKeyframe?
            } else {
                keyframes[0] = Keyframe.ofLong(0.0f, values[0]) as Keyframe.LongKeyframe?

                while (i < len) {
                    keyframes[i] = Keyframe.ofLong(i.toFloat() / (len - 1), values[i]) as Keyframe.LongKeyframe?
                    i++
                }
            }

            return LongKeyframeSet(*keyframes)
        }
    }
}
