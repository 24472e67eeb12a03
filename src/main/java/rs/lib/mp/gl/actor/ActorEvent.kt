package rs.lib.mp.gl.actor

import rs.core.event.DeltaEvent

/**
 * An event of an actor, such as its exit or its disposal; the actor is also the event's delta.
 */
open class ActorEvent(type: String, @JvmField val actor: PhysicsActor) : DeltaEvent(type, actor) {
    /** The actor taken out (a disposal's), as the airplane spawner names it. */
    val popped: PhysicsActor
        get() = actor
}
