/*
 * Checks that Interpolator2 blends two values by a fraction and that a NaN on either side spreads
 * into the result. It also checks the JSON round trip and the notProvided state left by a missing
 * object.
 */
package parameter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import util.json.JsonUtils

class Interpolator2Test {
    /**
     * Sets the value and then clears status, giving a plain value with no status attached.
     */
    private fun temperature(value: Float) = Interpolator2().apply { setValue(value); status = null }

    @Test
    fun aParameterIsInterpolatedBetweenTwoTimesAndNaNSpreads() {
        // 15 minutes into an hour from 10 to 18 degrees gives 12.
        val t = Interpolator2()
        t.setValue(temperature(10f))
        // With a fraction of 0.25, 10 + (18 − 10) × 0.25 = 12.
        t.interpolate(temperature(18f), 0.25f)
        assertEquals(12f, t.getValue(), 0.0001f)
        // A fresh Interpolator2 holds NaN, so any blend with it is NaN.
        t.interpolate(Interpolator2(), 0.5f)
        assertTrue(t.getValue().isNaN())
    }

    @Test
    fun aParameterRoundTripsThroughJsonAndAMissingObjectIsNotProvided() {
        val t = temperature(21.5f)
        t.setSource("station")
        val copy = Interpolator2()
        copy.fromJson(t.toJson())
        assertTrue(copy.isProvided())
        assertEquals(21.5f, copy.getValue(), 0f)
        assertEquals("station", copy.getSource())
        assertEquals(21.5f, JsonUtils.getFloat(t.toJson(), "value"), 0f)
        // A null object marks the copy as notProvided and resets its value to NaN.
        copy.fromJson(null)
        assertFalse(copy.isProvided())
        assertEquals("notProvided", copy.getStatus())
        assertTrue(copy.getValue().isNaN())
    }
}
