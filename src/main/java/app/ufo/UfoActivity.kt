package app.ufo

import app.arena.ScriptArenaActor
import app.village.VillageArena

abstract class UfoActivity(id: String): ScriptArenaActor(id) {

    init {
        // Saucer scripts cannot be skipped, so abduction motion always plays out.
        scriptCommands.isSkippable = false
    }

    val arena: VillageArena get() = spineRoot as VillageArena
    /**
     * Cast fails if the activity is run by anything but a Ufo.
     */
    val ufo: Ufo get() = actor as Ufo

    /** The scene's next steps, asked each time its queue has run out (the chase launches its next attack). */
    protected open fun onUpdate() {
    }

    override fun onThink() = onUpdate()

    companion object
}
