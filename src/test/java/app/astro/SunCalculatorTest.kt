package app.astro

import app.map.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import time.TimeUtils

class SunCalculatorTest {
    @Test
    fun sunIsHighAtNoonAndBelowTheHorizonAtMidnight() {
        val calculator = SunCalculator()
        val equator = GeoPoint(0.0, 0.0)
        calculator.setTime(TimeUtils.makeTime(2020, 3, 20, 12, 7, 0))
        assertTrue(calculator.getSunPosition(equator).altitude > 85.0)
        calculator.setTime(TimeUtils.makeTime(2020, 3, 20, 0, 0, 0))
        assertTrue(calculator.getSunPosition(equator).altitude < -80.0)
        // London at the June solstice: 90 - 51.5 + 23.44 degrees at noon, the sun in the south
        calculator.setTime(TimeUtils.makeTime(2020, 6, 21, 12, 2, 0))
        val london = calculator.getSunPosition(GeoPoint(51.5, 0.0))
        assertEquals(61.9, london.altitude, 0.5)
        assertEquals(180.0, london.azimuth, 3.0)
    }

    @Test
    fun theSunsDeclinationMakesPolarDaysAndNights() {
        val calculator = SunCalculator()
        // seen from London, the sun's declination (23.44 degrees at the solstices) puts it 90 - 51.5 +- 23.44 high at noon
        calculator.setTime(TimeUtils.makeTime(2020, 6, 21, 12, 0, 0))
        assertEquals(61.94, calculator.getSunEquatorial(GeoPoint(51.5, 0.0)).declination, 0.1)
        calculator.setTime(TimeUtils.makeTime(2020, 12, 21, 12, 0, 0))
        assertEquals(15.06, calculator.getSunEquatorial(GeoPoint(51.5, 0.0)).declination, 0.1)
        // Tromso: midnight sun in June, polar night in December, a sunrise in March.
        val tromso = GeoPoint(69.65, 18.96)
        fun midnight(month: Int) = TimeUtils.localToGmt(TimeUtils.makeTime(2020, month, 21), 1f)
        assertTrue(AstroUtils.isPolar(tromso, midnight(6), 1f))
        assertTrue(AstroUtils.isPolar(tromso, midnight(12), 1f))
        assertFalse(AstroUtils.isPolar(tromso, midnight(3), 1f))
    }
}
