package galvira

import app.landscape4.BaseScreen

/**
 * Stand-in: the street's parking cars (arrivals at and departures from parking spots). Which cars
 * park, where the spots lie and how a car pulls in or out is shown nowhere, so it spawns no car;
 * it keeps the chances and the active flag its callers set.
 */
open class ParkingController(protected val owner: BaseScreen) {
    companion object {
        const val ARRIVAL = 0
        const val DEPARTURE = 1
    }

    /** The chance of an arrival and of a departure, indexed by [ARRIVAL] and [DEPARTURE]. */
    @JvmField
    val chances = FloatArray(2)

    var isActive = false

    fun start() {
        isActive = true
    }

    fun stop() {
        isActive = false
    }

    /** Spawns a parking car, at the street's edge when [atEdge]; see the class comment. */
    fun spawn(@Suppress("UNUSED_PARAMETER") atEdge: Boolean) {
    }
}
