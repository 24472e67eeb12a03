/*
 * Runs the men who come out of and go into a house door beside a bench, choosing at random between
 * sitting, standing and walking off, and builds the route script for each choice. attachListeners
 * hooks one listener onto the bench for seat assignments and one onto the door for spawns, and
 * getEntryScript chooses the script for an arriving man. A single busy flag goes up when a door
 * script starts and down when it finishes or is cancelled. That flag is copied onto the gate's
 * enabled flag and pushes later choices away from the door.
 */
package app.garden

import app.random.RandomSource
import app.seating.Bench
import app.seating.Seat
import app.seating.SeatApproach
import man.script.DoorPassage
import man.script.Man
import man.script.ManRouteScript
import rs.core.event.ChangeListener
import rs.core.severe
import script2.Script
import script2.ScriptQueue
import galvira.DoorSpawn
import galvira.SpawnBehavior
import galvira.Street
import galvira.StreetLocation

class DoorBenchController(
    private val street: Street,
    val bench: Bench,
    val doorLocation: DoorSpawn,
    private val gateLocation: SpawnBehavior,
    private val offsetX: Float
) {

    /**
     * True while a script that uses the door is running, and changed only through updateBusy.
     */
    private var busy = false

    private val seatListener = object : Bench.SeatListener {
        override fun onSeatAssigned(seat: Seat, man: Man) {
            // Half the time, and only while the door is free, the seated man walks back in through
            // the door; otherwise he stands and walks off. For example, a draw of 0.3 with the
            // door free picks the seat path, and 0.7 picks the stand path.
            val path = if (RandomSource.Default.nextFloat() < 0.5f && !busy) buildSeatPath(seat) else buildStandPath(seat)
            man.runScript(path)
        }
    }

    private val doorListener = object : DoorSpawn.SpawnHandler {
        override fun handleSpawn(location: DoorSpawn, man: Man) {
            if (busy) {
                // A spawn while busy is only logged; the man is still placed and still given a
                // script.
                severe("Door is busy")
            }
            doorLocation.door.placeMan(man)
            // All four checks must pass for sitting. A draw below 0.5 then sends the man out to
            // the bench, and any other case sends him out and on through walkToGate.
            val script = if (man.canSit && bench.isAvailableForSeating() && bench.hasOccupiedSeat() && RandomSource.Default.nextFloat() < 0.5f) {
                // checkNotNull throws IllegalStateException if the bench gives no seat despite the
                // checks above.
                val seat = checkNotNull(bench.assignSeat(man))
                buildEnterSequence(seat)
            } else {
                buildDoorScript(man)
            }
            // These listeners run alongside the ones the builders already add, and updateBusy
            // ignores the repeated value.
            script.startEvent.add(object : ChangeListener<Script> {
                override fun onEvent(value: Script) { updateBusy(true) }
            })
            // This listener clears busy even on cancel, while buildDoorScript's own finish
            // listener returns early on cancel.
            script.finishEvent.add(object : ChangeListener<Script> {
                override fun onEvent(value: Script) { updateBusy(false) }
            })
            man.runScript(script)
        }
    }

    /**
     * Walks the seated man to his seat's X at the bench's Z, then 2 lower in Z, then to the door's
     * entry X. The segment callback then runs a door passage in, unless the route was cancelled.
     */
    private fun buildSeatPath(seat: Seat): ManRouteScript {
        if (busy) {
            severe("Door is busy")
        }
        // The seat must already hold its man; a null throws IllegalStateException.
        val man = checkNotNull(seat.man)

        val steps = mutableListOf<ActorSlot>()
        steps += StreetLocation().apply { positionX = seat.worldX; positionZ = bench.worldZ }
        steps += StreetLocation().apply { positionX = seat.worldX; positionZ = bench.worldZ - 2 }
        val door = doorLocation.door
        steps += StreetLocation().apply {
            // nextFloat lies in [0,1), so the offset lies in (-spread, spread]. With a spread of 8
            // and a draw of 0.25, the offset is +4.
            positionX = (door.enterScreenPoint.x + door.spread * 2 * (0.5 - RandomSource.Default.nextFloat())).toFloat()
        }

        return ManRouteScript(man, steps).apply {
            segmentCallback = { script -> walkOutOfDoorCallback(man, this@DoorBenchController, script) }
            startEvent.add(object : ChangeListener<Script> {
                override fun onEvent(value: Script) { updateBusy(true) }
            })
            finishEvent.add(object : ChangeListener<Script> {
                // Busy goes up at the start but comes down here only on cancel. A finished walk
                // keeps the door busy until the passage started by walkOutOfDoorCallback finishes.
                override fun onEvent(value: Script) { if (value.isCancelled) updateBusy(false) }
            })
        }
    }

    /**
     * Uses the same first three stops as the seat path, then a stop at the street's centre Z, and
     * walkToGate follows unless the route is cancelled. It adds no busy listeners of its own.
     */
    private fun buildStandPath(seat: Seat): ManRouteScript {
        val man = checkNotNull(seat.man)

        val door = doorLocation.door

        val steps = mutableListOf<ActorSlot>()
        steps += StreetLocation().apply { positionX = seat.worldX; positionZ = bench.worldZ }
        steps += StreetLocation().apply { positionX = seat.worldX; positionZ = bench.worldZ - 2 }
        steps += StreetLocation().apply {
            positionX = door.enterScreenPoint.x + door.spread * 2 * (0.5f - RandomSource.Default.nextFloat())
        }
        steps += StreetLocation().apply {
            this.street = this@DoorBenchController.street
            positionZ = this@DoorBenchController.street.centerZ()
        }

        return ManRouteScript(man, steps).apply {
            segmentCallback = { script -> walkToGateCallback(this@DoorBenchController, man, script) }
        }
    }

    /**
     * Queues a door passage out that stops at the bench's Z, then an auto-advancing route to the
     * seat's X and into the seat. Only the passage toggles busy, clearing it on any finish.
     */
    private fun buildEnterSequence(seat: Seat): ScriptQueue {
        if (busy) {
            severe("Door is busy")
        }

        val man = checkNotNull(seat.man)
        val queue = ScriptQueue()
        val passage = DoorPassage(man, doorLocation).apply {
            mode = DoorPassage.MODE_OUT
            targetZ = bench.worldZ
        }
        passage.startEvent.add(object : ChangeListener<Script> {
            override fun onEvent(value: Script) { updateBusy(true) }
        })
        passage.finishEvent.add(object : ChangeListener<Script> {
            override fun onEvent(value: Script) { updateBusy(false) }
        })
        queue.add(passage)

        val steps = mutableListOf<ActorSlot>()
        steps += StreetLocation().apply { positionX = seat.worldX }
        steps += SeatApproach(null, seat)

        queue.add(ManRouteScript(man, steps).apply { autoAdvance = true })
        return queue
    }

    /**
     * A door passage out to Z = offsetX. On a normal finish it clears busy and calls walkToGate;
     * on a cancel it does neither.
     */
    private fun buildDoorScript(man: Man): DoorPassage {
        if (busy) {
            severe("Door is busy")
        }
        val passage = DoorPassage(man, doorLocation).apply {
            mode = DoorPassage.MODE_OUT
            targetZ = offsetX
        }
        passage.startEvent.add(object : ChangeListener<Script> {
            override fun onEvent(value: Script) { updateBusy(true) }
        })
        passage.finishEvent.add(object : ChangeListener<Script> {
            override fun onEvent(value: Script) {
                if (value.isCancelled) return
                updateBusy(false)
                walkToGate(man)
            }
        })
        return passage
    }

    /**
     * Builds a route from gateLocation to the location the populator's findStreetLocation returns,
     * then runs it. A finish equal to the gate is only logged, and the route is still built.
     */
    private fun walkToGate(man: Man) {
        val populator = man.landscape.manPopulator
        val finish = populator.findStreetLocation(man, gateLocation)
        if (finish === gateLocation) {
            severe("start == finish")
        }
        val path = mutableListOf<ActorSlot>()
        populator.router.buildRoute(gateLocation, finish, path)
        man.runScript(ManRouteScript(man, path))
    }

    /**
     * An entry route to a seat. It goes first to a Z between offsetX + 20 and offsetX + 40 (a draw
     * of 0.5 gives offsetX + 30), then to the seat's X, then to the bench's Z minus 1, and then
     * into the seat.
     */
    private fun buildWanderPath(seat: Seat): ManRouteScript {
        val man = checkNotNull(seat.man)

        val steps = mutableListOf<ActorSlot>()
        val distance = 20f
        steps += StreetLocation().apply { positionZ = offsetX + distance + distance * RandomSource.Default.nextFloat() }
        steps += StreetLocation().apply { positionX = seat.worldX }
        steps += StreetLocation().apply { positionZ = (bench.worldZ - 1) }
        steps += SeatApproach(null, seat)

        return ManRouteScript(man, steps).apply { autoAdvance = true }
    }

    /**
     * A door passage in that raises busy on start and lowers it on any finish, cancelled or not.
     */
    private fun buildDoorWalk(man: Man): DoorPassage {
        if (busy) {
            severe("Door is busy")
        }
        val passage = DoorPassage(man, doorLocation).apply { mode = DoorPassage.MODE_IN }
        passage.startEvent.add(object : ChangeListener<Script> {
            override fun onEvent(value: Script) { updateBusy(true) }
        })
        passage.finishEvent.add(object : ChangeListener<Script> {
            override fun onEvent(value: Script) { updateBusy(false) }
        })
        return passage
    }

    /**
     * Only builds and returns the script; nothing in this method runs it.
     */
    fun getEntryScript(man: Man): Script {
        // A busy door sends the man to the bench in place of the 50% draw, but only when the
        // bench checks pass, so assignSeat is expected to return a seat.
        return if (man.canSit && bench.isAvailableForSeating() && bench.hasOccupiedSeat() && (RandomSource.Default.nextFloat() < 0.5f || busy)) {
            val seat = checkNotNull(bench.assignSeat(man))
            buildWanderPath(seat)
        } else {
            buildDoorWalk(man)
        }
    }

    /**
     * Until this runs, seat assignments and door spawns do not reach this controller's listeners.
     */
    fun attachListeners() {
        bench.seatListener = seatListener
        doorLocation.spawnHandler = doorListener
    }

    /** Starts the controller, as the third area calls it: its listeners go on the bench and the door. */
    fun start() = attachListeners()

    companion object {

        // The seat path's segment callback calls this. On cancel it returns at once, leaving the
        // seat path's cancel listener to clear busy.
        private fun walkOutOfDoorCallback(man: Man, controller: DoorBenchController,
                                                                 script: Script) {
            if (script.isCancelled) return
            man.runScript(DoorPassage(man, controller.doorLocation).apply {
                mode = DoorPassage.MODE_IN
                finishEvent.add(object : ChangeListener<Script> {
                    override fun onEvent(value: Script) { controller.updateBusy(false) }
                })
            })
        }

        private fun walkToGateCallback(controller: DoorBenchController, man: Man, script: Script) {
            if (script.isCancelled) return
            controller.walkToGate(man)
        }
    }

    /**
     * Equal values are skipped, so the repeated start and finish events from stacked listeners
     * notify only once.
     */
    private fun updateBusy(value: Boolean) {
        if (busy == value) return
        busy = value
        notifyBusyChanged()
    }

    /**
     * The gate is enabled exactly while the door is busy.
     */
    private fun notifyBusyChanged() {
        gateLocation.enabled = busy
    }
}

// the areas' MenController is this class (street, bench, door, gate, base line); its scriptFor = getEntryScript, start = attachListeners.
typealias MenController = DoorBenchController
