/*
 * Pairs a numeric span [start, end] with two radar frames and converts a position in that span
 * into a time between the frames' times. The containment test in the companion is inclusive at
 * both ends and is shared with ValueRangeIndex.
 */
package timerange

import kotlin.math.roundToInt
import app.radar.frames.RadarFrame

class ValueRange {
    var start = 0f
    var end = 0f
    var startValue: RadarFrame? = null
    var endValue: RadarFrame? = null

    // Maps a position inside [start, end] linearly onto the time between the two frames
    fun interpolate(position: Float): Long {
        // The fraction is rounded to a whole percent, so results move in 1% steps. For example,
        // with start 0, end 10, position 2.5 and times 1000 and 2000, d is 25 and the result is
        // 1000 + 1000 × 25 / 100 = 1250. A position outside the span gives d outside 0 to 100,
        // which extrapolates.
        val d = (100 * ((position - start) / (end - start))).roundToInt()
        // Both frames must be set before interpolating, or this throws IllegalStateException.
        val start = checkNotNull(startValue)
        val end = checkNotNull(endValue)
        val valueDelta = ((end.getTime() - start.getTime()) * d) / 100
        return start.getTime() + valueDelta
    }

    /**
     * Returns true only when one of the two given endpoints lies inside this range, with both
     * bounds inclusive. A given span that encloses this range returns false.
     */
    fun overlaps(start: Float, end: Float): Boolean = contains(start, this.start, this.end) || contains(end, this.start, this.end)

    override fun toString(): String {
        return "[${start}, ${end}, ${startValue?.getLabel()}, ${endValue?.getLabel()}]"
    }

    companion object {
        fun contains(point: Float, start: Float, end: Float): Boolean = start <= point && point <= end
    }
}
