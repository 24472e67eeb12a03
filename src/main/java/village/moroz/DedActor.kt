package village.moroz

import app.arena.ScriptArenaActor
import rs.lib.mp.gl.actor.PhysicsActor

/**
 * Base for scripts whose actor must be a MorozActorBase; the cast fails otherwise.
 */
abstract class DedActor(id: String) : ScriptArenaActor(id) {
    val morozActor: MorozActorBase
        get()= actor as MorozActorBase

    /** Plays beside the rider's own scene: on [actor], ticked by the actor's frames. */
    fun attachTo(actor: PhysicsActor) {
        setActor(actor)
        ticker = actor.ticker
    }

    /** Starts the greeting. */
    fun initialize() = start()
}
