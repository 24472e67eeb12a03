package app.util

object UnitLabels {
    private val labels = mapOf(
        "c" to "°C", "f" to "°F",
        "mbar" to "mbar", "hpa" to "hPa", "mmhg" to "mmHg", "inhg" to "inHg",
        "mps" to "m/s", "kph" to "km/h", "mph" to "mph", "knot" to "kn",
        "km" to "km", "mile" to "mi", "mm" to "mm", "in" to "in"
    )

    /** The short label of a unit id, or the id itself for one it doesn't know. */
    @JvmStatic
    fun getLabel(unit: String?): String = labels[unit] ?: unit ?: ""
}
