package units

import app.util.UnitLabels

/**
 * The units each aspect can be shown in (those UnitFormatter converts to), by id, with their labels.
 */
class UnitRegistry {
    private val units = mapOf(
        "temperature" to listOf("c", "f"),
        "pressure" to listOf("mbar", "hpa", "mmhg", "inhg"),
        "wind_speed" to listOf("mps", "kph", "mph", "knot"),
        "distance" to listOf("km", "mile"),
        "precipitation" to listOf("mm", "in")
    )

    /** Unit id to label, in listing order; empty for an aspect it doesn't know. */
    fun getUnits(aspect: String): Map<String, String> =
        (units[aspect] ?: emptyList()).associateWith { UnitLabels.getLabel(it) }

    companion object {
        @JvmField
        val instance = UnitRegistry()
    }
}
