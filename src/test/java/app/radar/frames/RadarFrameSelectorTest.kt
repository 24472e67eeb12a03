/*
 * Gives the frame selector a precipitation forecast time list with a gap of several hours after
 * the hourly run, and checks that the chosen frames are exactly those times, in order.
 */
package app.radar.frames

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import time.TimeUtils
import util.json.JsonUtils
import yo.lib.mp.model.radar.TimesData

@RunWith(RobolectricTestRunner::class)
class RadarFrameSelectorTest {
    @Test
    fun aPrecipitationForecastJumpingPastTheHourlyFramesHoldsEachTimeOnce() {
        // hourly from 10:00 to 12:00, then 16:00 (four hours on, nothing on the hour between) and 19:00
        val hours = listOf("10:00", "11:00", "12:00", "16:00", "19:00").map { "2026-12-15T$it:00Z" }
        val data = TimesData(JsonUtils.parse("""{"available":[${hours.joinToString(",") { "\"$it\"" }}],"current":0}"""))
        val frames = RadarFrameSelector.chooseFrames(RadarRequestApi.FORECA_PRECIP_FORECAST_15MIN, data)
        // Comparing whole lists catches both a repeated time and a time filled into the gap.
        assertEquals(hours.map { TimeUtils.parseTime(it) }, frames.map { it.time })
    }
}
