package seasons

import app.landscape4.BaseScreen

/**
 * Stand-in (start chain: VillageLandscape): the foreground plants before the camera. How they are
 * drawn and moved (texture, speed, distances) is shown nowhere in the project, so it does nothing
 * beyond [BaseScreen]: it keeps the settings it is given and shows or hides its display object.
 */
class ForegroundPart(name: String) : BaseScreen(name) {
    /** A foreground part [distanceMeters] away, drawn [scale] times; the scale is kept only. */
    constructor(name: String, scale: Float, distanceMeters: Float) : this(name) {
        this.scale = scale
        setDistance(distanceMeters)
    }

    private var scale = 1f

    /** Whether it stands before the landscape's other parts; kept only. */
    var foreground = false

    /** The part's place in depth: its distance. */
    fun setY(value: Float) = setDistance(value)

    var texturePath: String? = null
    private var alpha = 1f
    private var speed = 0f
    private var minDistance = Float.NaN
    private var maxDistance = Float.NaN
    private var groupName: String? = null

    fun setAlpha(value: Float) {
        alpha = value
    }

    fun setSpeed(value: Float) {
        speed = value
    }

    fun setMinDistance(value: Float) {
        minDistance = value
    }

    fun setMaxDistance(value: Float) {
        maxDistance = value
    }

    private var height = Float.NaN

    /** How high the plants stand (a staged shot's): kept, as the other settings. */
    fun setHeight(value: Float) {
        height = value
    }

    fun setGroupName(value: String?) {
        groupName = value
    }

    fun setShown(value: Boolean) = setVisible2(value)
}
