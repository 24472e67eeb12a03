/*
 * Walks a creature off one end of the street. Side 1 sends it past `minX` and side 2 past `maxX`.
 * On a normal, uncancelled end it reports the exit.
 */
package app.street2

import app.creature.Creature
import app.creature.ZWalkScript
import galvira.Street

class StreetWalkScript(creature: Creature, private val street: Street) : ZWalkScript(creature) {
    private var exitSide = 0

    @JvmField
    var notifyExit = true

    fun setExitSide(exitSide: Int) {
        this.exitSide = exitSide
    }

    override fun onEnd() {
        super.onEnd()
        creature.setLockedAtEdge(true)
        // The creature is re-locked at the edge either way. `exited` is called only when the walk
        // was not cancelled, a side is set and `notifyExit` is true.
        if (!isCancelled && exitSide != 0 && notifyExit) {
            creature.exited()
        }
    }

    override fun onStart() {
        creature.setLockedAtEdge(false)
        if (exitSide == 0) {
            // An unset side (0) is taken from the creature's direction: direction 2 gives side 2,
            // anything else gives side 1.
            exitSide = if (creature.direction == 2) {
                2
            } else {
                1
            }
        }
        if (exitSide == 1) {
            // Half the creature's width beyond the street bound puts its centre just outside the
            // street.
            setTargetPosition(street.minX - creature.width / 2)
        } else if (exitSide == 2) {
            setTargetPosition(street.maxX + creature.width / 2)
        }
        super.onStart()
    }

}
