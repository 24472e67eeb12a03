package app.util

object TemperatureConverter {
    /** A temperature in the unit [from] ("c" or "f") given in the unit [to]. */
    fun convert(to: String?, from: String?, value: Float): Float = when {
        from == to -> value
        from == "c" && to == "f" -> value * 9f / 5f + 32f
        from == "f" && to == "c" -> (value - 32f) * 5f / 9f
        else -> value
    }
}
