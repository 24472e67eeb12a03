package village.moroz

import app.arena.ScriptArenaActor

/**
 * Base for scripts whose actor must be a MorozActorBase; the cast fails otherwise.
 */
abstract class DedActor(id: String) : ScriptArenaActor(id) {
    val morozActor: MorozActorBase
        get()= actor as MorozActorBase
}
