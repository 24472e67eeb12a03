/*
 * Checks that one exited call on a physics actor fires its exit event and then its disposed event,
 * in that order. Each event carries the actor itself, and both are collected by listeners
 * registered before the call.
 */
package rs.lib.mp.gl.actor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer

@RunWith(RobolectricTestRunner::class)
class ActorEventTest {
    @Test
    fun exitAndDisposeHandTheActorToListeners() {
        val actor = PhysicsActor(DisplayObjectContainer())
        val events = ArrayList<ActorEvent>()
        actor.onExit.add { events.add(it as ActorEvent) }
        actor.onDisposed.add { events.add(it as ActorEvent) }
        actor.exited()
        assertEquals(listOf(PhysicsActor.EVENT_EXIT, "disposed"), events.map { it.type })
        events.forEach { assertSame(actor, it.actor) }
    }
}
