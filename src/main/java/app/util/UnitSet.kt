package app.util

/**
 * A unit system: the unit of each aspect ("temperature", "pressure", "wind_speed", "distance",
 * "precipitation"), whether temperatures show a degree sign, and the level pressure is given for
 * ("sea" or "location").
 */
class UnitSet(private val id: String, private val name: String, units: Map<String, String>, private val degreeSign: Boolean = true) {
    private val units = LinkedHashMap(units)
    private var pressureLevel = "sea"

    /** Called by [commit]; the unit formatter listens here. */
    var onCommit: (() -> Unit)? = null

    fun getId(): String = id

    fun getName(): String = name

    fun getUnit(aspect: String): String? = units[aspect]

    fun setUnit(aspect: String, unit: String) {
        units[aspect] = unit
    }

    fun getPressureLevel(): String = pressureLevel

    fun setPressureLevel(value: String) {
        pressureLevel = value
    }

    fun hasDegreeSign(): Boolean = degreeSign

    /** The changes made with the setters take effect. */
    fun commit() {
        onCommit?.invoke()
    }
}
