// Stand-in: the ocean's plain vessels (container ships, boats, ferries) that OceanLifePart spawns. Their own
// behaviour is shown nowhere in the project, so they cross the water as the Vessel base does.
package app.landscape.floating

import ocean.animal.OceanLifePart

open class DefaultVessel(life: OceanLifePart, symbolName: String, info: Vessel.SpeedCalculator.VesselInfo) :
    Vessel(life, symbolName, info)
