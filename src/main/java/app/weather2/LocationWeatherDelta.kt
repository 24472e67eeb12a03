package app.weather2

/**
 * A change of a location's weather ([ForecastState]). [cleared]: the changes were not kept apart,
 * and all of the weather is to be read again.
 */
class LocationWeatherDelta {
    @JvmField
    var cleared = false

    override fun toString(): String = "LocationWeatherDelta(cleared=$cleared)"
}
