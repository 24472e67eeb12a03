/*
 * A bench on a street whose seatListener, when a sit ends uncancelled, routes the man from his x
 * on the street's center line to a finish that the populator randomises for him and the seat's
 * SeatApproach.
 */
package app.seating

import man.script.Man
import man.script.ManRouteScript
import galvira.Street
import galvira.StreetLife
import galvira.StreetLocation

class StreetBench(private val welriVex: StreetLife,
                  private val street: Street, name: String, scale: Float,
                  count: Int) : Bench(name, scale, count) {

    init {
        seatListener = object: SeatListener {
            override fun onSeatAssigned(seat: Seat, man: Man) {
                seatManOnStreet(seat, man)
            }
        }
    }

    private fun seatManOnStreet(seat: Seat, man: Man) {
        val populator = welriVex.menController

        man.worldY = 0f
        val approach = SeatApproach(street, seat)
        val finish = populator.randomiseRouteFinish(man, approach)
        val start = StreetLocation()
        start.road = street
        start.positionX = man.x
        start.positionZ = street.centerZ()
        val list = populator.router.findRoute(start, finish)
        // Puts the seat approach at the head of the route, before the legs the router found.
        list.add(0, approach)
        man.runScript(ManRouteScript(man, list))
    }

    fun createApproachFor(man: Man): SeatApproach? {
        val seat = assignSeat(man)
        // Returns null when assignSeat finds no seat for the man.
        return seat?.let { SeatApproach(street, it) }
    }
}
