/*
 * Holds one season's start and id plus an end that the owning map fills in later, and measures how
 * far a moment lies into that span by day of year, wrapping across year end.
 */
package app.season

import app.time.MathUtils
import time.TimeUtils

class SeasonItem constructor(val startDate: Long, val seasonId: String) {
    var endDate: Long = 0

    constructor(item: SeasonItem) : this(item.startDate, item.seasonId) {
        endDate = item.endDate
    }

    fun getFraction(moment: Long): Float {
        require(!TimeUtils.isUnset(moment))
        if (TimeUtils.isUnset(startDate) || TimeUtils.isUnset(endDate)) return Float.NaN
        val time: Int = TimeUtils.getDayOfYear(moment)
        val startTime: Int = TimeUtils.getDayOfYear(startDate)
        val endTime: Int = TimeUtils.getDayOfYear(endDate)
        // With 365 days, start 350, end 60 and moment day 10 give length 75 and day 25, so 0.333;
        // equal start and end days make the length 0 and the result infinite or NaN.
        val seasonLength: Int = (endTime + TimeUtils.getDaysInYear() - startTime) % TimeUtils.getDaysInYear()
        var dayInSeason: Int = (time + TimeUtils.getDaysInYear() - startTime) % TimeUtils.getDaysInYear()
        return dayInSeason.toFloat() / seasonLength
    }

    private fun formatDate(moment: Long): String {
        val month: Int = TimeUtils.getMonth(moment) + 1
        val day: Int = TimeUtils.getDayOfMonth(moment)
        return MathUtils.formatNumber(month) + "." + MathUtils.formatNumber(day)
    }

    override fun toString(): String {
        var result = ""
        if (startDate != 0L) {
            result += formatDate(startDate) + ":"
        }
        return result + seasonId
    }
}
