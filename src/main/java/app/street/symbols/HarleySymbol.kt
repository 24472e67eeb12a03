/*
 * Sets up a motorcycle symbol: its size, its headlight, driver and passenger seats scaled by
 * landscapeVectorScale times 0.35, and its default names.
 */
package app.street.symbols

import app.geometry.Vec2
import galvira.StreetLife

class HarleySymbol(welriVex: StreetLife) : VehicleSymbol(welriVex, "HarleySymbol") {
    init {
        setBaseSize(204f)
        // For example, a landscapeVectorScale of 1 gives s = 0.35 and puts the driver at (-19.95,
        // -21).
        val s = landscapeVectorScale * 0.35f
        driverSitPoint = Vec2(-57 * s, -60 * s)

        passengerSitPoint = Vec2(-85 * s, -62 * s)

        setSize(0.06f, 0.15f)

        addHeadLight(48f, -83f)

        setHeadLightOffset(120f, 40f)

        defaultNames = arrayOf<String>("harley-01", "harley-02", "harley-03", "harley-04")
    }
}
