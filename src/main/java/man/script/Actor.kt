package man.script

import app.street2.StreetCreatureContext

/**
 * Stand-in: the base of the street's creature men (BoyCreature). Their head and body sizes and
 * their motion are shown nowhere: kept only; [onUpdate] runs on each tick.
 */
abstract class Actor(creatureContext: StreetCreatureContext) : Man(creatureContext) {
    var headSize = 0f
    var bodySize = 0f

    open fun onUpdate() {
    }

    /** The body's sway at [time] with [amplitude]; shown nowhere: the body does not move. */
    fun applyMotion(time: Float, amplitude: Float) {
    }

    override fun tick(frameDelta: Long) {
        super.tick(frameDelta)
        onUpdate()
    }
}
