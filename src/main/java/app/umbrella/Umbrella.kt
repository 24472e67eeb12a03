package app.umbrella

import app.arena.Arena
import app.arena.ArenaActor

/**
 * Grandpa's umbrella prop (GrandpaBase, the pig scenes): a skeleton of the grandpa atlas, like the
 * stick and water props, played by its "animation".
 */
class Umbrella(arena: Arena) : ArenaActor(arena) {
    /** Set by the actions that use the umbrella, replaced with a no-op when they end; what fires it is shown nowhere. */
    private var callback: () -> Unit = {}

    fun setCallback(callback: () -> Unit) {
        this.callback = callback
    }

    init {
        name = "umbrella"
        assetName = "grandpa"
        atlasName = "grandpa"
        extraAtlases = arrayOf("umbrella.skel")
        boundsAnimation = "animation"
        // The grandpa atlas's props share this scale (StickActor, WaterPluhActor).
        scale = 0.78124994f
    }
}
