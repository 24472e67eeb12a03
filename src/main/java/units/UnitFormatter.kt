package units

import app.util.TemperatureConverter
import app.util.UnitLabels
import app.util.UnitSet
import rs.core.event.EventDispatcher2
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Writes measures in the selected unit system. The weather model holds them in the "metric" units
 * ([getDefaultUnits]): degrees Celsius, millibars, metres per second, metres and millimetres.
 */
object UnitFormatter {
    private fun set(id: String, name: String, t: String, p: String, w: String, d: String, r: String) =
        UnitSet(id, name, mapOf("temperature" to t, "pressure" to p, "wind_speed" to w, "distance" to d, "precipitation" to r))

    private val systems = linkedMapOf(
        "us" to set("us", "USA", "f", "inhg", "mph", "mile", "in"),
        "metric" to set("metric", "Metric", "c", "mbar", "mps", "km", "mm"),
        "uk" to set("uk", "UK", "c", "mbar", "mph", "mile", "mm"),
        "finland" to set("finland", "Finland", "c", "hpa", "mps", "km", "mm"),
        "russia" to set("russia", "Russia", "c", "mmhg", "mps", "km", "mm"),
        "custom" to set("custom", "Custom", "c", "mbar", "mps", "km", "mm")
    )

    private var current: UnitSet = systems.getValue("metric")

    @JvmField
    val onChange = EventDispatcher2()

    init {
        for (s in systems.values) s.onCommit = { if (s === current) onChange.dispatch() }
    }

    @JvmStatic
    fun getUnitSystem(): UnitSet = current

    /** The unit system of that id; an id it doesn't know gives the metric one. */
    @JvmStatic
    fun getUnitSystem(id: String): UnitSet = systems[id] ?: systems.getValue("metric")

    @JvmStatic
    fun getDefaultUnits(): UnitSet = systems.getValue("metric")

    @JvmStatic
    fun selectUnitSystem(id: String) {
        setUnits(getUnitSystem(id))
    }

    @JvmStatic
    fun setUnits(units: UnitSet) {
        if (units === current) return
        current = units
        onChange.dispatch()
    }

    /** The labels of the current units, as "°C, mbar, m/s, km, mm". */
    @JvmStatic
    fun formatCurrentUnits(): String =
        listOf("temperature", "pressure", "wind_speed", "distance", "precipitation").joinToString(", ") { UnitLabels.getLabel(current.getUnit(it)) }

    @JvmStatic
    fun formatTemperature(value: Float): String = format("temperature", value, true)

    /**
     * [value] (in the metric unit of [aspect]) in [unit], by default the current unit of the
     * aspect, with the unit's label when [withUnit]; NaN gives "?".
     */
    @JvmStatic
    @JvmOverloads
    fun format(aspect: String, value: Float, withUnit: Boolean, unit: String? = current.getUnit(aspect)): String {
        if (value.isNaN()) return "?"
        val v = convert(unit, value)
        val decimals = when (unit) {
            "inhg", "in" -> 2
            "km", "mile" -> if (abs(v) < 10) 1 else 0
            "mm" -> 1
            else -> 0
        }
        var text = if (decimals == 0) v.roundToInt().toString() else String.format(java.util.Locale.US, "%.${decimals}f", v)
        if (withUnit) text += (if (aspect == "temperature") "" else " ") + UnitLabels.getLabel(unit)
        return text
    }

    private fun convert(unit: String?, value: Float): Float = when (unit) {
        "f" -> TemperatureConverter.convert("f", "c", value)
        "inhg" -> value * 0.02953f
        "mmhg" -> value * 0.75006f
        "kph" -> value * 3.6f
        "mph" -> value * 2.236936f
        "knot" -> value * 1.943844f
        "km" -> value / 1000f
        "mile" -> value / 1609.344f
        "in" -> value / 25.4f
        else -> value
    }
}
