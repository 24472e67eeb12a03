package app.arena

import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * A script that an arena actor lives through from its appearance to its end (a mouse's outing):
 * it puts its actor in the arena's container and at its start target itself.
 */
open class ArenaSession(name: String) : ScriptArenaActor(name) {
    /** Whether [setUp] runs when the session begins. */
    @JvmName("assignNeedsSetup")
    fun setNeedsSetup(value: Boolean) {
        needsSetup = value
    }

    /** The container of the arena's actors. */
    fun getContainer(): DisplayObjectContainer = spineRoot.getContainer()

    /** Places the actor at [target] (its level, position and facing). */
    fun applyTarget(target: ArenaTarget) = target.applyTo(arenaActor)
}
