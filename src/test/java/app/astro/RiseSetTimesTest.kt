package app.astro

import app.map.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import time.TimeUtils

class RiseSetTimesTest {
    @Test
    fun sunRisesAndSetsAtTheAlmanacTimes() {
        // London at the June solstice, BST (+1): sunrise 04:43, sunset 21:21 local time.
        val midnight = TimeUtils.localToGmt(TimeUtils.makeTime(2020, 6, 21), 1f)
        val sun = RiseSetTimes(GeoPoint(51.5, 0.0), midnight, 1f, "sunRiseSet")
        assertEquals(4 * 60 + 43.0, sun.getRiseTime() / 60_000.0, 3.0)
        assertEquals(21 * 60 + 21.0, sun.getSetTime() / 60_000.0, 3.0)
        // Civil dusk: the hour angle of -6 degrees there is 47.8 minutes past that of sunset.
        val dark = RiseSetTimes(GeoPoint(51.5, 0.0), midnight, 1f, "humanDark")
        assertEquals(22 * 60 + 9.0, dark.getSetTime() / 60_000.0, 3.0)
        // Polar night at Tromso: the sun neither rises nor sets.
        val polar = RiseSetTimes(GeoPoint(69.65, 18.96), TimeUtils.localToGmt(TimeUtils.makeTime(2020, 12, 21), 1f), 1f, "sunRiseSet")
        assertEquals(0L, polar.getRiseTime())
        assertEquals(0L, polar.getSetTime())
    }

    @Test
    fun moonPhaseFollowsTheLunation() {
        val calculator = SunCalculator()
        val point = GeoPoint(51.5, 0.0)
        // April 2020: first quarter on the 1st 10:21, full moon on the 8th 02:35, new moon on the 23rd 02:26 (GMT).
        calculator.setGmt(TimeUtils.makeTime(2020, 4, 1, 10, 21))
        assertEquals(0.25, calculator.computeState(point).phase, 0.02)
        assertTrue(calculator.state.grows)
        calculator.setGmt(TimeUtils.makeTime(2020, 4, 8, 2, 35))
        assertEquals(0.5, calculator.computeState(point).phase, 0.02)
        calculator.setGmt(TimeUtils.makeTime(2020, 4, 23, 2, 26))
        val phase = calculator.computeState(point).phase
        assertTrue(phase < 0.02 || phase > 0.98)
    }
}
