package actor.actions

import app.physics2.Command
import app.village.VillageArena

class IdleAction : Command() {
    private val name = "waitDoor"

    override fun start() {
    }

    /**
     * Finishes once the arena's snowfall is done; spineRoot must be a VillageArena.
     */
    override fun update2(dt: Float) {
        if ((this.actor.spineRoot as VillageArena).snowfall.isDone()) {
            finish()
        }
    }

    override val name2: String
        get() = name
}
