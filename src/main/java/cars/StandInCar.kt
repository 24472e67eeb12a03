package cars

import app.street.actor.CarActor
import galvira.StreetLife
import rs.lib.mp.pixi.DisplayObjectContainer

/**
 * Stand-in: the cars whose sprite-tree symbols are named nowhere. Their content is an empty
 * container (they show nothing); while moving (state 0) they drive as the street's vehicles do
 * (VehicleSymbol), so each leaves the street and frees its place in the traffic count.
 */
abstract class StandInCar(welriVex: StreetLife) : CarActor(welriVex, DisplayObjectContainer(), 0.35f) {
    override fun tick(dt: Long) {
        super.tick(dt)
        if (state == 0) {
            approachVelocity(dt.toFloat(), depth, speedFactor)
            advance(dt.toFloat())
        }
    }
}
