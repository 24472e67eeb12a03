/*
 * Maps a position to a time by finding the first stored range that contains the position and
 * interpolating within it.
 */
package timerange

class ValueRangeIndex {
    private val ranges = ArrayList<ValueRange>()

    fun addRange(range: ValueRange) {
        ranges += range
    }

    fun valueAt(position: Float): Long {
        // The result is -1 when no range contains the position. When ranges overlap, the one added
        // earliest wins.
        val range = findRange(position, ranges) ?: return -1
        return range.interpolate(position)
    }

    companion object {
        fun findRange(position: Float, timeRanges: List<ValueRange>): ValueRange? = timeRanges.firstOrNull { ValueRange.contains(position, it.start, it.end) }
    }
}
