package app.location.properties

/**
 * Startup arguments for the screen; home decides whether the geolocation toggle and
 * current-location rules apply.
 */
class LocationParams(
    val locationId: String,
    val home: Boolean
) {
    companion object {
        /** The screen's arguments: "extra_location_id"; home is the "#home" id (README). */
        @JvmStatic
        fun fromBundle(args: android.os.Bundle): LocationParams {
            val locationId = checkNotNull(args.getString("extra_location_id"))
            return LocationParams(locationId, locationId == "#home")
        }
    }
}
