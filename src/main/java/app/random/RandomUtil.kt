/*
 * Draws random values from RandomSource.nextFloat: weighted indices, items from arrays and lists,
 * numbers spread across ranges, a bounded bell-shaped value and a time-of-day seed. The range
 * helpers go through lerp or valueInRange. In those, a NaN fraction means a fresh random draw and
 * any other value is used as given. randomInt and randomLong add one to the upper bound and floor
 * the result so that max itself can come out.
 */
package app.random

import app.util.FloatRange
import app.util.IntRange
import app.random.RandomSource
import rs.core.severe
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

object RandomUtil {
    /**
     * Index picked with a chance proportional to its weight; [maxInputValue] defaults to the sum of the weights.
     */
    @JvmStatic
    fun weightedIndex(weights: FloatArray, maxInputValue: Float = Float.NaN): Int {
        var total = maxInputValue
        if (total.isNaN()) {
            total = 0f
            for (weight in weights) total += weight
        }
        // With weights 1 and 3 and a total of 4, a draw of 0.5 gives value 2. Subtracting 1 leaves
        // 1, then subtracting 3 leaves -2, so index 1 is returned.
        var value = RandomSource.nextFloat() * total
        for (i in weights.indices) {
            value -= weights[i]
            if (value <= 0f) return i
        }
        // Reached when value stays above zero, for example when maxInputValue exceeds the weight
        // sum; the last index takes the remainder. An empty array returns -1.
        return weights.size - 1
    }

    /**
     * Seed in [0, 1] from the time of day, rounded down to [intervalMin] minutes.
     */
    @JvmStatic
    fun minuteIntervalSeed(timeMillis: Long, intervalMin: Float): Float {
        // The millis within the day become minutes, then whole intervals of intervalMin, then are
        // divided by 1440. For example, 12:00 with intervalMin 1 gives 720 / 1440 = 0.5. A
        // negative timeMillis leaves a negative remainder, which the check below logs.
        val seed = (floor((timeMillis % 86400000L) / 60000.0 / intervalMin) / 1440f).toFloat()
        if (seed < 0f || seed > 1f) {
            severe("getMinuteIntervalSeed(), unexpected seed value, seed = $seed")
        }
        return seed
    }

    /**
     * Uses the polar method. It draws points in the square until one falls inside the unit circle
     * (but not at its centre) and turns it into a normal value. It then divides by 6 and shifts by
     * 0.5, and retries until the result lies in [0, 1).
     */
    @JvmStatic
    fun nextGaussian(): Float {
        var x: Float
        do {
            x = RandomSource.nextFloat() * 2 - 1
            val y = RandomSource.nextFloat() * 2 - 1
            var r = x * x + y * y
            if (r != 0f && r <= 1) {
                r = (x * sqrt(-2f * ln(r) / r)) / 6 + 0.5f
                if (!(r < 0 || r >= 1)) return r
            }
        } while (true)
    }

    @JvmStatic
    fun pickRandomOrNull(vararg items: Any?): Any? {
        // An empty argument list gives null, and so does picking a null item.
        if (items.isEmpty()) return null
        return items[randomIndex(items)]
    }

    fun <T> pickOrNull(items: Array<out T>): T? = if (items.isEmpty()) null else items[randomIndex(items)]

    @JvmStatic
    fun randomIndex(items: Array<*>): Int = floor(RandomSource.nextFloat() * items.size).toInt()

    /**
     * Throws IllegalStateException when the array is empty or the picked slot holds null.
     */
    fun <T : Any> pickRequired(items: Array<out T?>): T = checkNotNull(pickOrNull(items))

    private fun randomIndexOf(ints: IntArray): Int = floor(RandomSource.nextFloat() * ints.size).toInt()

    @JvmStatic
    fun pickRandomInt(ints: IntArray): Int = ints[randomIndexOf(ints)]

    @JvmStatic
    fun randomIndexOfList(items: List<*>): Int = floor(RandomSource.nextFloat() * items.size).toInt()

    @JvmStatic
    fun <T> pickRandomItem(items: List<T>): T = items[randomIndexOfList(items)]

    /**
     * For example, min 2, max 4 and d 0.5 give lerp(2, 5, 0.5) = 3.5, which floors to 3.
     */
    @JvmStatic
    fun randomInt(min: Int, max: Int, d: Float = Float.NaN): Int = floor(lerp(min.toFloat(), max + 1f, d)).toInt()

    fun randomLong(min: Long, max: Long, d: Float = Float.NaN): Long = floor(lerp(min.toFloat(), max + 1f, d)).toLong()

    /**
     * Goes through randomLong, so it shares the add-one-and-floor rule of randomInt.
     */
    @JvmStatic
    fun randomIntInRange(range: IntRange) = randomLong(range.min.toLong(), range.max.toLong()).toInt()

    @JvmStatic
    fun randomLongInRange(range: FloatRange) = randomLong(range.min.toLong(), range.max.toLong())

    /**
     * Interpolates between min^(power+1) and max^(power+1) and takes the (power+1)th root, so
     * larger values get more weight for positive power. For example, range 0..1, power 1 and a
     * draw of 0.25 give sqrt(0.25) = 0.5.
     */
    @JvmStatic
    fun powerInRange(range: FloatRange, power: Float = 1f): Float {
        val d = RandomSource.nextFloat()
        val minPow = range.min.pow(power + 1)
        return (minPow + (range.max.pow(power + 1) - minPow) * d).pow(1f / (power + 1))
    }

    fun invokeSelected(vararg pairs: Pair<Float, () -> Unit>) {
        val callback = selectPair(*pairs)
        callback.invoke()
    }

    /**
     * Throws IllegalStateException when called with no items or when a null is picked.
     */
    fun selectRequired(vararg items: Any): Any = checkNotNull(pickRandomOrNull(*items))

    @JvmStatic
    fun valueInRange(range: FloatRange, d: Float = Float.NaN): Float =
        range.min + (if (d.isNaN()) RandomSource.nextFloat() else d) * (range.max - range.min)

    @JvmStatic
    // a value in a range (GrassBug's speed), as valueInRange
    fun lerp(range: FloatRange): Float = valueInRange(range)

    fun lerp(a: Float, b: Float, d1: Float = Float.NaN): Float =
        a + (if (d1.isNaN()) RandomSource.nextFloat() else d1) * (b - a)

    /**
     * Picks a range with a chance proportional to its length.
     */
    fun pickWeightedRange(ranges: Array<FloatRange>): FloatRange? {
        // For example, ranges 0..1 and 0..3 give a total of 4. A draw of 0.5 makes v 2; the
        // counter reaches 1 (not above 2), then 4, so the second range is returned. An empty array
        // or a zero total returns null.
        val d = RandomSource.nextFloat()
        var total = 0f
        for (r in ranges) total += r.max - r.min
        var counter = 0f
        val v = d * total
        for (r in ranges) {
            counter += r.max - r.min
            if (counter > v) return r
        }
        return null
    }

    /**
     * The weighted choice itself is made by an ActionSequence built from the pairs.
     */
    fun <T> selectPair(vararg pairs: Pair<Float, T>): T {
        val seq = ActionSequence(*pairs)
        return seq.pick()
    }

    fun <T : Any> selectRequiredPair(vararg pairs: Pair<Float, T>): T = checkNotNull(selectPair(*pairs))

    /**
     * Takes a random item, moving forward past null slots, and clears its slot in the list.
     */
    fun takeNonNullString(list: MutableList<String?>): String? {
        // Starts at a random index and steps forward, wrapping around, for at most size steps
        // until it finds a non-null string. If every slot is null it returns null. An empty list
        // fails at the first read.
        var index = randomIndexOfList(list)
        var string = list[index]
        val size = list.size
        for (i in 0 until size) {
            if (string == null) {
                index++
                index %= list.size
                string = list[index]
            }
        }
        // Clearing the slot means later calls cannot take the same string again.
        list[index] = null
        return string
    }
}
