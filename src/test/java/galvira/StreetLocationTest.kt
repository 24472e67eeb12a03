/*
 * Checks which value StreetLocation.resolvePosition returns: positionX with no anchor, one of the
 * Street's ends for anchors 1 and 2, and positionZ once there is no road.
 */
package galvira

import org.junit.Assert.assertEquals
import org.junit.Test

class StreetLocationTest {
    @Test
    fun streetAnchorsPinTheStreetEndsAndOtherRoadsUseDepth() {
        val location = StreetLocation()
        location.road = Street(100f, 20f, 5f)
        location.positionX = 60f
        location.positionZ = 7f
        assertEquals(60f, location.resolvePosition(), 0f)
        location.anchor = 1
        // Anchor 1 gives the Street's first value, 100, and anchor 2 its second, 20.
        assertEquals(100f, location.resolvePosition(), 0f)
        location.anchor = 2
        assertEquals(20f, location.resolvePosition(), 0f)
        location.road = null
        assertEquals(7f, location.resolvePosition(), 0f)
    }
}
