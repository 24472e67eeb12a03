package app.time

import time.TimeUtils

/**
 * Writes local times (see TimeUtils) as clock times after a pattern: "H:mm:ss" for a 24-hour
 * clock, "h:mm:ss" for a 12-hour clock with AM and PM.
 */
class TimeFormatter(val pattern: String) {
    fun is24Hour(): Boolean = pattern.startsWith("H")

    /** Hours and minutes; [limitMinutesInterval] rounds the minutes down to a multiple of 5. */
    @JvmOverloads
    fun format(time: Long, hour24: Boolean = is24Hour(), limitMinutesInterval: Boolean = false): String {
        var minute = TimeUtils.getMinute(time)
        if (limitMinutesInterval) minute -= minute % 5
        val text = hours(time, hour24) + ":" + String.format("%02d", minute)
        return if (hour24) text else text + " " + (if (TimeUtils.getHour(time) < 12) "AM" else "PM")
    }

    fun formatTime(time: Long, showSeconds: Boolean, showTimeZone: Boolean): String {
        var text = formatHours(time) + ":" + String.format("%02d", TimeUtils.getMinute(time))
        if (showSeconds) text += ":" + String.format("%02d", TimeUtils.getSecond(time))
        if (showTimeZone) text += " GMT"
        return text
    }

    fun formatHours(time: Long): String = hours(time, is24Hour())

    /** "AM" or "PM" on a 12-hour clock, empty on a 24-hour one. */
    fun formatAmPm(time: Long): String = if (is24Hour()) "" else if (TimeUtils.getHour(time) < 12) "AM" else "PM"

    private fun hours(time: Long, hour24: Boolean): String {
        val hour = TimeUtils.getHour(time)
        if (hour24) return hour.toString()
        val h = hour % 12
        return (if (h == 0) 12 else h).toString()
    }

    companion object {
        @JvmStatic
        fun forPattern(pattern: String): TimeFormatter = TimeFormatter(pattern)

        @JvmStatic
        fun format(formatter: TimeFormatter, time: Long, hour24: Boolean, limitMinutesInterval: Boolean, showSeconds: Boolean): String =
            if (showSeconds) formatter.formatTime(time, true, false) else formatter.format(time, hour24, limitMinutesInterval)
    }
}
