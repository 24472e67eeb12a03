/*
 * Serves as the base for dragonfly scripts, with script commands switched off. Its accessors cast
 * spineRoot and arenaActor with Kotlin's as, so they throw if the script runs outside a
 * VillageArena or on a non-Dragonfly actor.
 */
package app.dragonfly

import app.arena.ScriptArenaActor
import app.village.VillageArena

abstract class DragonflyBase() : ScriptArenaActor("Dragonfly") {
    init {
        scriptCommands.setEnabled(false)
    }

    val arena: VillageArena
        get() = spineRoot as VillageArena

    val dragonfly: Dragonfly
        get() = arenaActor as Dragonfly

    companion object {
    }
}
