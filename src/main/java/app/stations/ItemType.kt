package app.stations

/**
 * Kind of a row in the weather-source list; StationListAdapter uses the ordinal as the view type.
 */
enum class ItemType {
    TYPE_PROVIDER,
    TYPE_STATION,
    TYPE_HEADER,
    TYPE_LOADING,
    TYPE_ERROR,
    TYPE_ADD_CUSTOM_WEATHER_STATION
}
