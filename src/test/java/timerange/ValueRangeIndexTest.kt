/*
 * Checks that slider ranges over 0 to 1 turn a position into a time between the frames at the ends
 * of its range, and give -1 outside every range.
 */
package timerange

import app.radar.frames.RadarFrame
import app.radar.frames.RadarRequestApi
import org.junit.Assert.assertEquals
import org.junit.Test

class ValueRangeIndexTest {
    @Test
    fun aSliderPositionGivesTheTimeBetweenTheFramesOfItsRange() {
        val api = RadarRequestApi.FORECA_EU_RADAR
        val frames = listOf(RadarFrame(0L, api), RadarFrame(600_000L, api), RadarFrame(1_800_000L, api, true))
        val index = ValueRangeIndex()
        for (i in 0 until frames.size - 1) {
            index.addRange(ValueRange().apply {
                start = i * 0.5f
                end = start + 0.5f
                startValue = frames[i]
                endValue = frames[i + 1]
            })
        }
        // 0.25 is halfway through the first range, so halfway from 0 to 600000 ms; 0.75 lies
        // halfway from 600000 to 1800000.
        assertEquals(300_000L, index.valueAt(0.25f))
        assertEquals(1_200_000L, index.valueAt(0.75f))
        assertEquals(-1L, index.valueAt(1.5f))
    }
}
