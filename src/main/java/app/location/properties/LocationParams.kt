package app.location.properties

/**
 * Startup arguments for the screen; home decides whether the geolocation toggle and
 * current-location rules apply.
 */
class LocationParams(
    val locationId: String,
    val home: Boolean
)
