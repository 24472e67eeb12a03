package app.arena

import rs.lib.mp.gl.actor.Actor2dScript

/**
 * A script that an arena actor runs; [scriptId] names it.
 */
abstract class ScriptArenaActor(val scriptId: String) : Actor2dScript(null) {
    val arenaActor: ArenaActor
        get() = getActor() as ArenaActor
}
