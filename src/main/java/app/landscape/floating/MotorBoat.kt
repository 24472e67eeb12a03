// Stand-in: the ocean's yachts and sailing ships that OceanLifePart spawns. Their own behaviour is
// shown nowhere in the project, so they cross the water as the Vessel base does.
package app.landscape.floating

import app.thunder.LandscapeContext
import ocean.animal.OceanLifePart

class MotorBoat(life: OceanLifePart, symbolName: String, info: Vessel.SpeedCalculator.VesselInfo) :
    Vessel(life, symbolName, info) {
    companion object {
        /** The spawn interval (s) of sailing boats in [context]'s weather: no rule shown, so it stays [interval]. */
        fun adjustInterval(context: LandscapeContext, interval: Float): Float = interval
    }
}
