package sun

import app.astro.RiseSetTimes
import app.location.LocationRepository
import time.TimeUtils
import yo.lib.mp.model.YoModel

/**
 * The sun's times at the home location: the rain check is planned from today's sunrise there.
 */
object SunTimes {
    /**
     * Today's sunrise at the home location, in hours of its local day; 0 (the day's start) where
     * the sun does not rise that day (polar day or night).
     */
    fun sunriseHour(): Float {
        val info = LocationRepository.requireById(YoModel.locationManager.getHomeId())
        val timeZone = info.getTimeZone()
        val localMidnight = TimeUtils.startOfDay(TimeUtils.nowLocal(timeZone))
        val times = RiseSetTimes(info.dataSource, TimeUtils.localToGmt(localMidnight, timeZone), timeZone, "sunRiseSet")
        return TimeUtils.toHours(times.getRiseTime())
    }
}
