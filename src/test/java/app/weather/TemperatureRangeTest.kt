/*
 * Checks that TemperatureRange keeps the lowest and highest samples with their times (-3 at 2000,
 * 12 at 3000). It also checks that toLocalTime(3f), applied to a range whose min and max are the
 * same sample, moves that time by three hours once rather than twice.
 */
package app.weather

import app.time.TemperatureSample
import org.junit.Assert.assertEquals
import org.junit.Test
import time.TimeUtils

class TemperatureRangeTest {
    @Test
    fun keepsTheLowestAndHighestSampleAndShiftsAOneSampleRangeOnce() {
        val range = TemperatureRange(null, null)
        range.addSample(1000L, 5f)
        range.addSample(2000L, -3f)
        range.addSample(3000L, 12f)
        range.addSample(4000L, 4f)
        assertEquals(TemperatureSample(2000L, -3f), range.min)
        assertEquals(TemperatureSample(3000L, 12f), range.max)

        val sample = TemperatureSample(1000L, 7f)
        val single = TemperatureRange(sample, sample)
        single.toLocalTime(3f)
        assertEquals(1000L + 3 * TimeUtils.HOUR, single.min!!.time)
        assertEquals(1000L + 3 * TimeUtils.HOUR, single.max!!.time)
    }
}
