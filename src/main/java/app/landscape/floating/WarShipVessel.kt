/*
 * Vessel that sinks with mode 5 and plays a fixed sound when touched.
 */
package app.landscape.floating

import ocean.animal.OceanLifePart

class WarShipVessel(life: OceanLifePart, symbolName: String, info: Vessel.SpeedCalculator.VesselInfo) :
    Vessel(life, symbolName, info) {

    init {
        mode = 5

        setAnimationName("yolib/duck-08")
    }
}
