/*
 * Checks the rule that turns a room's lights on and off by hour and by whether people are up. It
 * also checks that a manual switch holds until the rule's answer changes.
 */
package app.window

import app.door.HouseBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DisplayContainerTest {
    /**
     * A house with an empty scene, enough to host the container.
     */
    private class House : HouseBase("house", 225f) {
        override fun buildScene() {
        }
    }

    @Test
    fun lightsGoOnByNightWhileThePeopleAreUpAndATapHoldsUntilTheRuleChanges() {
        val room = DisplayContainer(House(), 2)
        room.randomMin = 7f
        room.randomMax = 1f
        var changes = 0
        room.lights.onChange.add { changes++ }
        room.updateLights(false, 20f)
        assertFalse(room.lights.isOn)
        room.updateLights(true, 23.5f)
        assertTrue(room.lights.isOn)
        room.updateLights(true, 0.5f)
        assertTrue(room.lights.isOn)
        room.lights.setOn(false)
        room.updateLights(true, 0.75f)
        // After the tap the lights stay off at 0.75 and at 3, and they come on again only at 7.5.
        assertFalse(room.lights.isOn)
        room.updateLights(true, 3f)
        assertFalse(room.lights.isOn)
        room.updateLights(true, 7.5f)
        assertTrue(room.lights.isOn)
        room.updateLights(false, 8f)
        assertFalse(room.lights.isOn)
        // Four changes in all: on at 23.5, off by the tap, on at 7.5 and off at 8.
        assertEquals(4, changes)
    }
}
