package app.arena

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EventBusTest {
    /** A sticky event reaches later subscribers of its type until the type is marked fired. */
    @Test
    fun stickyEventsReplayUntilFired() {
        val bus = EventBus()
        val got = ArrayList<String>()
        bus.subscribe("milk_bowl") { got.add("early:" + (it as EventBus.Event).type) }
        bus.dispatch(EventBus.Event("milk_bowl", null, sticky = true))
        bus.dispatch(EventBus.Event("tree_shake", null))
        assertEquals(listOf("early:milk_bowl"), got)

        bus.subscribe("milk_bowl") { got.add("late") }
        bus.subscribe("tree_shake") { got.add("missed") }
        assertEquals(listOf("early:milk_bowl", "late"), got)
        assertTrue(bus.hasEventOfType("milk_bowl"))
        assertFalse(bus.hasEventOfType("tree_shake"))

        bus.markTypeFired("milk_bowl")
        assertFalse(bus.hasEventOfType("milk_bowl"))
        bus.subscribe("milk_bowl") { got.add("after") }
        assertEquals(2, got.size)
    }

    /** A late subscriber that marks the replayed sticky event's type fired gets it once. */
    @Test
    fun aReplayedStickyEventMayBeMarkedFired() {
        val bus = EventBus()
        val got = ArrayList<String>()
        bus.dispatch(EventBus.Event("milk_bowl", null, sticky = true))
        bus.subscribe("milk_bowl") { got.add("late"); bus.markTypeFired("milk_bowl") }
        assertEquals(listOf("late"), got)
        assertFalse(bus.hasEventOfType("milk_bowl"))
    }
}
