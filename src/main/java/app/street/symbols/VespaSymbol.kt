/*
 * Sets up a scooter symbol whose seat scale and speedFactor both grow with the street's
 * crowdLevel.
 */
package app.street.symbols

import app.geometry.Vec2
import galvira.StreetLife

class VespaSymbol(welriVex: StreetLife) : VehicleSymbol(welriVex, "VespaSymbol") {
    init {
        val density = welriVex.crowdLevel
        // For example, a crowdLevel of 2 gives s = 0.7, which puts the driver at (-21, -50.4).
        var s = 0.35f * density
        setBaseSize(160f)
        setSize(0.06f, 0.15f)
        addHeadLight(42f, -91f)
        setHeadLightOffset(140f, 50f)
        driverSitPoint = Vec2(-30 * s, -72 * s)

        passengerSitPoint = Vec2(-60 * s, -72 * s)

        // The same crowdLevel of 2 gives a speedFactor of 0.0002.
        speedFactor = density * 0.0001f

        defaultNames = arrayOf<String>("vespa-01", "vespa-02", "vespa-03", "vespa-04")
    }

    companion object VespaSymbolCompanion {
    }
}
