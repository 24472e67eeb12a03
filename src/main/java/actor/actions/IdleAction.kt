/*
 * Finishes on the first update in which the village arena's snowfall reports idle complete; start
 * does nothing.
 */
package actor.actions

import app.physics2.Command
import app.village.VillageArena

class IdleAction : Command() {
    private val name = "waitDoor"

    override fun start() {
    }

    override fun update(dt: Float) {
        if ((this.script.spineRoot as VillageArena).snowfall.isIdleComplete()) {
            finish()
        }
    }

    override fun getName(): String = name
}
