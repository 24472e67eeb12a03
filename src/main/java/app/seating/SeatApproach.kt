/*
 * A spawn behavior that places a man at his seat's x and his bench's z, then starts
 * SittingBehavior.
 */
package app.seating

import app.util.DeferredTask
import man.script.Man
import script2.Script
import script2.TaskScript
import galvira.SpawnBehavior
import galvira.Street

class SeatApproach(street: Street?,
           val seat: Seat) : SpawnBehavior() {

    init {
        road = street
        positionX = seat.worldX
        positionZ = seat.bench.worldZ
    }

    override fun createDialog(man: Man): Script {
        return TaskScript(DeferredTask { seat.bench.startSitting(seat) })
    }

    override fun enterMan(man: Man) {
        // Skips when this man already holds the seat as reserved, so sitting isn't started twice.
        if (seat.man === man && seat.reserved) return
        seat.bench.startSitting(seat)
    }
}
