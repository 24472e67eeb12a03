package app.seating

import app.util.DeferredTask
import man.script.Man
import script2.Script
import script2.TaskScript
import galvira.SpawnBehavior
import galvira.Street

class SeatApproach(street: Street,
           val seat: Seat) : SpawnBehavior() {

    init {
        this.street = street
        // The target is the seat's own x, set when the seat is occupied, at the depth of the
        // bench.
        x = seat.worldX
        z = seat.bench.worldZ
    }

    override fun createSeatHandle(man: Man): Script {
        return TaskScript(DeferredTask { seat.bench.startSitting(seat) })
    }

    override fun onArrive(man: Man) {
        if (seat.man === man && seat.reserved) return
        seat.bench.startSitting(seat)
    }
}
