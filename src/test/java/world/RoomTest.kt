package world

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class RoomTest {
    /** A room's light switch goes out once per change of the dark; its scripts are recoloured each time. */
    @Test
    fun lightSwitchesOncePerChangeAndRecoloursScripts() {
        val part = object : LandscapePart("house", 100f) {}
        val room = part.roomFactory.createRoom("w1")
        var colourings = 0
        room.add(object : RoomScript(room) {
            override fun applyColorTransforms() {
                colourings++
            }
        })
        var switches = 0
        room.context.eventBus.add { switches++ }
        room.setNight(true)
        room.setNight(true)
        room.setNight(false)
        assertEquals(2, switches)
        assertEquals(3, colourings)
        assertFalse(room.context.isNight)
    }
}
