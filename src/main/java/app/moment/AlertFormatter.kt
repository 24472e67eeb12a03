package app.moment

import app.astro.SunCalculator
import app.time.TimeFormatter
import app.time.TimeFormatterProvider
import i18n.Localizer
import time.TimeUtils

/**
 * Texts of the moment's day at its location: the day's length (the inspector's "dayLength" card,
 * AlertItem, and DayLengthItem) and the sunrise and sunset times (the inspector widget).
 */
object AlertFormatter {
    private const val DAY = 86_400_000L

    /** The sun's upper limb at the horizon, with refraction, as RiseSetTimes's "sunRiseSet" takes it. */
    private const val SUN_HORIZON = -0.833

    /**
     * The time the sun is up during the moment's day, as hours and minutes ("16:38"): from sunrise
     * to sunset, from the day's start when the sun is up at midnight and it only sets, to the day's
     * end when it only rises; with neither (polar day or night) "24:00" when the sun is up, "0:00"
     * when it is down. Empty without a location.
     */
    @JvmStatic
    fun formatDayLength(model: ModelChangeSet): String {
        val info = model.location.currentInfo ?: return ""
        val moment = model.moment
        val times = model.astro.sunTimes
        val rise = if (times.sunrise == 0L) 0L else times.sunrise - moment.dayStart
        val set = if (times.sunset == 0L) 0L else times.sunset - moment.dayStart
        val length = when {
            rise != 0L && set != 0L -> if (rise < set) set - rise else set + DAY - rise
            rise != 0L -> DAY - rise
            set != 0L -> set
            else -> {
                val sun = SunCalculator()
                sun.setTime(TimeUtils.localToGmt(moment.dayStart, moment.timeZone))
                if (sun.getSunPosition(info.dataSource).altitude > SUN_HORIZON) DAY else 0L
            }
        }
        val minutes = (length + 30_000L) / 60_000L
        return (minutes / 60).toString() + ":" + String.format("%02d", minutes % 60)
    }

    /** The local time of the moment's sunrise, as the inspector's cards write it. */
    @JvmStatic
    fun sunriseText(model: ModelChangeSet): String = formatTime(model.astro.sunTimes.sunrise)

    /** The local time of the moment's sunset, as the inspector's cards write it. */
    @JvmStatic
    fun sunsetText(model: ModelChangeSet): String = formatTime(model.astro.sunTimes.sunset)

    /** 0 is no such event that day, shown as the cards show it: the localized "absent". */
    private fun formatTime(time: Long): String =
        if (time != 0L) TimeFormatter.format(TimeFormatterProvider.getFormatter(), time, false, true, false)
        else Localizer.get("Absent").lowercase()
}
