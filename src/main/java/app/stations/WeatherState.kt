package app.stations

/**
 * The weather a provider or station row shows: the temperature text and the weather icon, an
 * offset from WidgetIcons.defaultIconRes.
 */
class WeatherState {
    var temperature: String? = null
    var icon: Int = 0

    override fun toString(): String = "$temperature/$icon"
}
