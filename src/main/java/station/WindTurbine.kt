// Stand-in: a wind turbine of StationLandscape. Its look and rotor are shown nowhere in the
// project, so it draws nothing.
package station

import app.landscape4.BaseScreen

class WindTurbine(name: String, private val size: Float) : BaseScreen(name)
