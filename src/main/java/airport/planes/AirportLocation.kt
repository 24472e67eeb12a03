/*
 * Builds a screen with a cars layer and then a planes layer, both moved down 425; getPlanes
 * returns the planes layer.
 */
package airport.planes

import app.landscape4.BaseScreen

class AirportLocation : BaseScreen() {
    private val planes: PlanesLocation

    init {
        val c: BaseScreen = CarsLocation(name = "cars", null)

        c.setOffsetY(425f)
        addChild(c)

        planes = PlanesLocation(name = "planes", path = null)
        planes.setOffsetY(425f)
        addChild(planes)
    }

    fun getPlanes(): PlanesLocation {
        return planes
    }

    companion object
}
