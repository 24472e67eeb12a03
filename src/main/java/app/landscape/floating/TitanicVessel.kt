// Stand-in: the Titanic that OceanLifePart sends against an iceberg. Its sinking is shown nowhere
// in the project, so it crosses the water as the Vessel base does and keeps its iceberg.
package app.landscape.floating

import ocean.animal.OceanLifePart

class TitanicVessel(life: OceanLifePart, symbolName: String, info: Vessel.SpeedCalculator.VesselInfo) :
    Vessel(life, symbolName, info) {
    private var iceberg: Vessel? = null

    fun setIceberg(value: Vessel) {
        iceberg = value
    }
}
