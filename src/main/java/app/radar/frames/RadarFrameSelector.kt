/*
 * Chooses which timestamps from a radar or forecast time list become animation frames. Each
 * selector reads a list of timestamp strings plus a current index, parses entries with TimeUtils
 * and builds RadarFrame objects, with the current frame flagged and earlier frames placed before
 * it. chooseFrames works from a single TimesData. getFrames works from CapabilitiesData: it either
 * merges a radar scene's history with the 15-minute precipitation forecast, or looks up a forecast
 * scene's times and hands them to chooseFrames. Entries are kept by their minute and second, and
 * by their gap to the last frame added, and each pass stops at a frame count.
 */
package app.radar.frames

import duration.TimeDelta
import math.range.NumericRangeBase
import time.TimeUtils
import yo.lib.mp.model.radar.CapabilitiesData
import yo.lib.mp.model.radar.TimesData

object RadarFrameSelector {
    @JvmStatic
    fun chooseFrames(requestApi: RadarRequestApi, data: TimesData): MutableList<RadarFrame> {
        return when (requestApi) {
            RadarRequestApi.FORECA_EASTERN_ASIA_RADAR -> selectEasternAsiaFrames(requestApi, data)
            RadarRequestApi.FORECA_AUSTRALIA_RADAR,
            RadarRequestApi.FORECA_EU_RADAR,
            RadarRequestApi.FORECA_NA_RADAR -> selectRegionalFrames(requestApi, data)
            RadarRequestApi.FORECA_PRECIP_FORECAST_15MIN -> selectPrecipFrames(requestApi, data)
            else -> selectDefaultFrames(requestApi, data)
        }
    }

    /**
     * Takes a contiguous index window around current, with no filtering by alignment: from two
     * entries before it (clamped at 0) through four after it (clamped at the last index). Example:
     * with 10 entries, current 5 gives indices 3..9 with index 5 flagged; current 8 gives 6..9.
     */
    private fun selectDefaultFrames(requestApi: RadarRequestApi, data: TimesData): MutableList<RadarFrame> {
        val result = ArrayList<RadarFrame>()
        val availableTimes = checkNotNull(data.available)
        val current = data.current
        var max = (current - 2).coerceAtLeast(0)
        var backAmount = 4
        if (
            requestApi === RadarRequestApi.FORECA_EU_RADAR ||
            requestApi === RadarRequestApi.FORECA_NA_RADAR ||
            requestApi === RadarRequestApi.FORECA_AUSTRALIA_RADAR ||
            requestApi === RadarRequestApi.FORECA_EASTERN_ASIA_RADAR
        ) {
            max = (current - 6).coerceAtLeast(0)
            backAmount = 6
        }
        if (max == current && current > 0) {
            max = current - 1
        }
        // End index computed from the original step, before any halving below
        val end = current + backAmount
        // Despite the names, max is the window's lower index and min its upper one.
        var min = end.coerceAtMost(availableTimes.lastIndex)
        if (max < 0) {
            while (max < 0) {
                backAmount = backAmount shr 1
                max = current - backAmount
            }
            min = (end + (current - max)).coerceAtMost(availableTimes.lastIndex)
        }
        for (i in max..min) {
            // The Z suffix is appended only here; the other selectors parse the strings as they
            // are.
            val time = TimeUtils.parseTime(availableTimes.get(i) + "Z")
            val frame = RadarFrame(time, requestApi)
            if (i == current) {
                frame.isCurrent = true
            }
            result.add(frame)
        }
        return result
    }

    /**
     * Builds the current frame, then up to twelve on-the-hour frames from a run with no gap over
     * an hour, then more frames spaced three hours apart, up to 17 frames in total.
     */
    private fun selectPrecipFrames(requestApi: RadarRequestApi, data: TimesData): MutableList<RadarFrame> {
        val result = ArrayList<RadarFrame>()
        val availableTimes = checkNotNull(data.available)
        var i = data.current
        val time = TimeUtils.parseTime(availableTimes[i])
        val nowFrame = RadarFrame(time, requestApi, true)
        result.add(nowFrame)
        var lastTime = nowFrame.time
        // Index of the last frame added in the loop below
        var max = i
        var time_i: Long
        // The loop starts at current itself, which is skipped because its time is not later than
        // nowFrame. lastTime advances on every entry, so the one-hour gap is measured between
        // neighbouring entries, not between added frames.
        while (i < availableTimes.size && result.size < 13) {
            time_i = TimeUtils.parseTime(availableTimes[i])
            if (
                time_i > nowFrame.time &&
                TimeDelta.of(time_i - lastTime).hours() <= 1 &&
                TimeUtils.getMinute(time_i) == 0 &&
                TimeUtils.getSecond(time_i) == 0
            ) {
                result.add(RadarFrame(time_i, requestApi))
                max = i
            }
            lastTime = time_i
            i += 1
        }
        // The second pass restarts at the last index added, or at current if none was added. Its
        // first entry then has delta 0 and only sets previous back to min. This pass checks the
        // minute but not the second.
        var min = result[result.size - 1].time
        var previous = min
        i = max
        while (i < availableTimes.size && result.size < 17) {
            time_i = TimeUtils.parseTime(availableTimes[i])
            if (TimeUtils.getMinute(time_i) == 0) {
                val delta = TimeDelta.of(time_i - min).hours()
                when {
                    // Example: from min 12:00, entries 13:00, 14:00 and 15:00 add only 15:00.
                    // Entries 13:00, 14:00 and 17:00 add both 14:00 and 17:00, which keeps the
                    // last hour seen before the jump.
                    delta == 3L -> {
                        previous = time_i
                        result.add(RadarFrame(previous, requestApi))
                        min = previous
                    }
                    delta > 3L -> {
                        // If no on-the-hour entry was seen since min, previous still equals min,
                        // and that frame is already in the list.
                        if (previous != min) {
                            result.add(RadarFrame(previous, requestApi))
                        }
                        previous = time_i
                        result.add(RadarFrame(previous, requestApi))
                        min = previous
                    }
                    else -> previous = time_i
                }
            }
            i += 1
        }
        return result
    }

    /**
     * Collects up to six earlier frames aligned to the half hour (minute 0 or 30, second 0) and
     * inserts them at the front, then adds up to three later aligned frames, each no more than 30
     * minutes after the frame before it.
     */
    private fun selectEasternAsiaFrames(requestApi: RadarRequestApi, data: TimesData): MutableList<RadarFrame> {
        val result = ArrayList<RadarFrame>()
        val availableTimes = checkNotNull(data.available)
        val current = data.current
        val first = RadarFrame(TimeUtils.parseTime(availableTimes[current]), requestApi)
        first.isCurrent = true
        result.add(first)
        var i = current - 1
        while (i >= 0 && result.size < 7) {
            val time_i = TimeUtils.parseTime(availableTimes[i])
            if ((TimeUtils.getMinute(time_i) == 0 || TimeUtils.getMinute(time_i) == 30) && TimeUtils.getSecond(time_i) == 0) {
                result.add(0, RadarFrame(time_i, requestApi))
            }
            i -= 1
        }
        i = current + 1
        // The list's last element is the current frame or the latest forward frame, because past
        // frames went in at index 0. A single gap over 30 minutes therefore blocks every later
        // entry in this pass.
        while (i < availableTimes.size && result.size < 10) {
            val time_i = TimeUtils.parseTime(availableTimes[i])
            if (
                (TimeUtils.getMinute(time_i) == 0 || TimeUtils.getMinute(time_i) == 30) &&
                TimeDelta.of(time_i - result[result.size - 1].time).minutes() <= 30 &&
                TimeUtils.getSecond(time_i) == 0
            ) {
                result.add(RadarFrame(time_i, requestApi))
            }
            i += 1
        }
        return result
    }

    /**
     * Combines the history from this API's scene with frames from the FORECA_PRECIP_FORECAST_15MIN
     * scene, up to 21 frames in total. Both scenes must be in data with non-null times, or
     * checkNotNull throws.
     */
    private fun selectCapabilityFrames(requestApi: RadarRequestApi, data: CapabilitiesData): MutableList<RadarFrame> {
        val result = ArrayList<RadarFrame>()
        val scene = checkNotNull(data.getImageData(requestApi.id))
        val radarData = checkNotNull(scene.times)
        val availableTimes = checkNotNull(radarData.available)
        val first = RadarFrame(TimeUtils.parseTime(availableTimes[radarData.current]), requestApi)
        first.isCurrent = true
        result.add(first)
        // Counts only the frames added by the current pass and is cleared between passes. In this
        // backward pass it limits history to six frames.
        val oneHourAfter = mutableListOf<RadarFrame>()
        var i = radarData.current - 1
        while (i >= 0 && result.size < 21 && oneHourAfter.size < 6) {
            val time_i = TimeUtils.parseTime(availableTimes[i])
            if ((TimeUtils.getMinute(time_i) == 0 || TimeUtils.getMinute(time_i) == 30) && TimeUtils.getSecond(time_i) == 0) {
                val frame = RadarFrame(time_i, requestApi)
                result.add(0, frame)
                oneHourAfter.add(frame)
            }
            i -= 1
        }
        // Future frames come from the 15-minute precipitation forecast
        val precipApi = RadarRequestApi.FORECA_PRECIP_FORECAST_15MIN
        val precipData = checkNotNull(data.getImageData(precipApi.id))
        val precipRadarData = checkNotNull(precipData.times)
        val precipAvailableTimes = checkNotNull(precipRadarData.available)
        oneHourAfter.clear()
        // Index of the last forecast entry processed before the gap check stopped the loop
        var precipI = precipRadarData.current + 1
        var precipLastTime = result[result.size - 1].time
        // Forecast scanning starts just after the forecast's own current index. precipLastTime
        // starts at the current radar frame's time, so the first forecast entry must fall within
        // 15 minutes of it.
        var precipJ = precipRadarData.current + 1
        while (precipJ < precipAvailableTimes.size && result.size < 21 && oneHourAfter.size < 12) {
            val precipTime_precipJ = TimeUtils.parseTime(precipAvailableTimes[precipJ])
            // A step over 15 minutes ends the continuous run. Up to twelve on-the-hour entries
            // from that run are added, tagged with precipApi instead of requestApi.
            if (TimeDelta.of(precipTime_precipJ - precipLastTime).minutes() > 15) {
                break
            }
            precipLastTime = precipTime_precipJ
            if (TimeUtils.getMinute(precipTime_precipJ) == 0) {
                val precipFrame = RadarFrame(precipTime_precipJ, precipApi)
                result.add(precipFrame)
                oneHourAfter.add(precipFrame)
            }
            precipI = precipJ
            precipJ += 1
        }
        oneHourAfter.clear()
        // Resumes at precipI, which re-reads the last entry processed. It adds on-the-hour entries
        // at least two hours after the last frame while that frame is within 24 hours of the
        // current radar frame, as TimeDelta.hours() counts it. Example: after a last frame at
        // 14:00, an entry at 15:00 is skipped and one at 16:00 is added.
        while (precipI < precipAvailableTimes.size && result.size < 21 && oneHourAfter.size < 12 && TimeDelta.of(result[result.size - 1].time - first.time).hours() <= 24) {
            val precipTime_precipJ2 = TimeUtils.parseTime(precipAvailableTimes[precipI])
            if (TimeUtils.getMinute(precipTime_precipJ2) == 0 && TimeDelta.of(precipTime_precipJ2 - result[result.size - 1].time).hours() >= 2) {
                val precipFrame = RadarFrame(precipTime_precipJ2, precipApi)
                result.add(precipFrame)
                oneHourAfter.add(precipFrame)
            }
            precipI += 1
        }
        return result
    }

    /**
     * Runs the same two passes as selectEasternAsiaFrames, then a third pass that adds on-the-hour
     * entries more than an hour after the last frame, until the list holds 17 frames.
     */
    private fun selectRegionalFrames(requestApi: RadarRequestApi, data: TimesData): MutableList<RadarFrame> {
        val result = ArrayList<RadarFrame>()
        val availableTimes = checkNotNull(data.available)
        val current = data.current
        val first = RadarFrame(TimeUtils.parseTime(availableTimes[current]), requestApi)
        first.isCurrent = true
        result.add(first)
        var i = current - 1
        while (i >= 0 && result.size < 7) {
            val time_i = TimeUtils.parseTime(availableTimes[i])
            if ((TimeUtils.getMinute(time_i) == 0 || TimeUtils.getMinute(time_i) == 30) && TimeUtils.getSecond(time_i) == 0) {
                result.add(0, RadarFrame(time_i, requestApi))
            }
            i -= 1
        }
        i = current + 1
        while (i < availableTimes.size && result.size < 10) {
            val time_i = TimeUtils.parseTime(availableTimes[i])
            if (
                (TimeUtils.getMinute(time_i) == 0 || TimeUtils.getMinute(time_i) == 30) &&
                TimeDelta.of(time_i - result[result.size - 1].time).minutes() <= 30 &&
                TimeUtils.getSecond(time_i) == 0
            ) {
                result.add(RadarFrame(time_i, requestApi))
            }
            i += 1
        }
        // The third pass always starts four entries after current, wherever the second pass
        // stopped, and measures each gap against whatever frame is last in the list.
        i = current + 4
        while (i < availableTimes.size && result.size < 17) {
            val time_i = TimeUtils.parseTime(availableTimes[i])
            if (
                TimeUtils.getMinute(time_i) == 0 &&
                TimeDelta.of(time_i - result[result.size - 1].time).hours() > 1 &&
                TimeUtils.getSecond(time_i) == 0
            ) {
                result.add(RadarFrame(time_i, requestApi))
            }
            i += 1
        }
        return result
    }

    /**
     * Returns null for any API not listed. The four regional radar APIs go to
     * selectCapabilityFrames. The two forecast APIs take their own scene's TimesData and pass
     * through chooseFrames, where FORECA_PRECIP_FORECAST reaches selectDefaultFrames.
     */
    fun getFrames(requestApi: RadarRequestApi, data: CapabilitiesData): MutableList<RadarFrame>? {
        return when (requestApi) {
            RadarRequestApi.FORECA_EASTERN_ASIA_RADAR,
            RadarRequestApi.FORECA_AUSTRALIA_RADAR,
            RadarRequestApi.FORECA_EU_RADAR,
            RadarRequestApi.FORECA_NA_RADAR -> selectCapabilityFrames(requestApi, data)
            RadarRequestApi.FORECA_PRECIP_FORECAST,
            RadarRequestApi.FORECA_PRECIP_FORECAST_15MIN -> {
                val scene = checkNotNull(data.getImageData(requestApi.id))
                val timesData = checkNotNull(scene.times)
                chooseFrames(requestApi, timesData)
            }
            else -> null
        }
    }
}
