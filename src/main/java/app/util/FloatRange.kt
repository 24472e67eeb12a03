/*
 * Mutable float interval; the one-argument constructor makes a single point, and no order between
 * min and max is enforced.
 */
package app.util

import kotlin.random.Random

class FloatRange(min: Float) {
    var max = 0F
    var min = 0F

    init {
        this.min = min
        this.max = min
    }

    val center: Float
        get() {
            val start = min
            return start + (max - start) / 2
        }

    constructor(min: Float, max: Float) : this(min) {
        this.max = max
    }

    operator fun contains(f: Float): Boolean = (f <= max && min <= f)

    fun expand(x: Float) {
        if (x.isNaN()) return

        min -= x
        max += x
        // Shrinking past zero width collapses to the midpoint: [0, 2] expanded by -3 becomes [3,
        // -1], then [1, 1].
        if (min > max) {
            min = (min + max) / 2F
            max = min
        }
    }

    val span: Float
        get() {
            return max - min
        }

    fun overlaps(range: FloatRange): Boolean {
        return min <= range.max && max >= range.min
    }

    fun pickRandom(): Float {
        // Works with reversed bounds too: yRange's min -500 and max -2500 yield values between
        // -2500 and -500.
        return min + Random.nextFloat() * (max - min)
    }

    fun setBounds(min: Float, max: Float) {
        this.min = min
        // A NaN max makes the range the single point min.
        if (max.isNaN()) this.max = min
        else this.max = max
    }

    override fun equals(other: Any?): Boolean {
        return other != null && other is FloatRange && min == other.min && max == other.max
    }

    override fun hashCode(): Int {
        return min.toBits() * 31 + max.toBits()
    }

    override fun toString(): String {
        return "start=$min, end=$max"
    }
}
