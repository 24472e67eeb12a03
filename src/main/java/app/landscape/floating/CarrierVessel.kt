// Stand-in: the ocean's speedboats that OceanLifePart spawns. Their own
// behaviour is shown nowhere in the project, so they cross the water as the Vessel base does.
package app.landscape.floating

import ocean.animal.OceanLifePart

class CarrierVessel(life: OceanLifePart, symbolName: String, info: Vessel.SpeedCalculator.VesselInfo) :
    Vessel(life, symbolName, info)
