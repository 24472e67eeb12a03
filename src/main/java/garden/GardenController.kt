package garden

import app.arena.Arena
import app.arena.ArenaActor

/**
 * Stand-in: the village's pig (VillageArena.pig: grandpa's home-in pig scene and the wander's pig
 * chase check). Its skeleton is named nowhere, so it is never loaded and never plays.
 */
class GardenController(arena: Arena) : ArenaActor(arena) {
    init {
        name = "pig"
        isVisible = false
    }

    /** The pig plays while its skeleton is loaded and playing. */
    val isPlaying: Boolean
        get() = isLoaded && spineObject.isPlaying
}
