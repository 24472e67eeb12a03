package seasons

import app.landscape4.BaseScreen

/**
 * Stand-in (start chain: VillageLandscape): the flying birds of a landscape. Their flight is shown
 * nowhere in the project, so it does nothing beyond [BaseScreen]: it keeps its span, layer names,
 * species and flight height.
 */
class BirdsPart(private val span: Float, name: String, private val groundName: String) : BaseScreen(name) {
    var species: String? = null
    private var flyHeight = Float.NaN
    private var minAltitude = Float.NaN
    private var maxAltitude = Float.NaN

    fun setFlyHeight(value: Float) {
        flyHeight = value
    }

    /** The lowest and highest altitude of the flight (OceanLandscape: -100 to 0). */
    fun setMinAltitude(value: Float) {
        minAltitude = value
    }

    fun setMaxAltitude(value: Float) {
        maxAltitude = value
    }
}
