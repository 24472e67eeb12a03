package app.arena

import app.village.withAttachedVillage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.core.event.EventDispatcher

@RunWith(RobolectricTestRunner::class)
class WaitForControlReleaseTaskTest {
    @Test
    fun aFinishedWaitLeavesNoListenerOnTheBusyFlag() = withAttachedVillage { arena, _ ->
        // an actor without a skeleton to load, so the task begins at once
        val actor = ArenaActor(arena)
        val busy = actor.busyProperty
        val listeners = EventDispatcher::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(busy) as List<*>
        val before = listeners.size
        // the flag already released: the wait ends at once
        val done = WaitForControlReleaseTask().also { it.actor = actor }
        done.start()
        assertFalse(done.isRunning)
        assertEquals(before, listeners.size)
        // the flag held: the wait ends when it is released
        busy.value = true
        val wait = WaitForControlReleaseTask().also { it.actor = actor }
        wait.start()
        assertTrue(wait.isRunning)
        busy.value = false
        assertFalse(wait.isRunning)
        assertEquals(before, listeners.size)
    }
}
