/*
 * Checks that CompassHelper.normalizeAngle leaves 0 as it is and gives one value for angles a full
 * turn apart, such as 30 and 390, or -45 and 315.
 */
package app.arena

import org.junit.Assert.assertEquals
import org.junit.Test

class CompassHelperTest {
    @Test
    fun anglesOneTurnApartNormalizeAlike() {
        val compass = CompassHelper.INSTANCE
        // 0 keeps its direction
        assertEquals(0, compass.normalizeAngle(0))
        assertEquals(compass.normalizeAngle(30), compass.normalizeAngle(390))
        assertEquals(compass.normalizeAngle(-45), compass.normalizeAngle(315))
    }
}
