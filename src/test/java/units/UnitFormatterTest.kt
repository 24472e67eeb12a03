/*
 * Checks that UnitFormatter turns values given in the model's metric units into the selected unit
 * system, and that selecting a system fires onChange once. The third argument of format decides
 * whether the unit is appended. The test leaves the shared formatter on the US system, so the
 * @After method switches it back to metric.
 */
package units

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class UnitFormatterTest {
    @After
    fun metricAgain() = UnitFormatter.selectUnitSystem("metric")

    @Test
    fun convertsFromTheModelsMetricUnits() {
        assertEquals("20°C", UnitFormatter.format("temperature", 20f, true))
        assertEquals("?", UnitFormatter.format("temperature", Float.NaN, true))
        var changes = 0
        UnitFormatter.onChange.add(object : rs.core.event.ChangeListener<Any?> {
            override fun onEvent(value: Any?) {
                changes++
            }
        })
        // The listener is added before the switch, so the single metric-to-US change is counted.
        UnitFormatter.selectUnitSystem("us")
        assertEquals(1, changes)
        assertEquals("68°F", UnitFormatter.format("temperature", 20f, true))
        assertEquals("29.92 inHg", UnitFormatter.format("pressure", 1013.25f, true))
        // Here 10 in the model's speed unit is about 22.4 mph. It is rounded to a whole number,
        // and false leaves the unit off.
        assertEquals("22", UnitFormatter.format("wind_speed", 10f, false))
        assertEquals("1.0 mi", UnitFormatter.format("distance", 1609.344f, true))
        // The last argument names a unit that overrides the selected system's one, so 10 m/s shows
        // as 36 km/h.
        assertEquals("36 km/h", UnitFormatter.format("wind_speed", 10f, true, "kph"))
        // an unknown system is the metric one
        assertEquals("metric", UnitFormatter.getUnitSystem("cwf").getId())
    }
}
