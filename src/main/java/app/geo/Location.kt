package app.geo

/**
 * One position fix of the device: degrees, metres above sea level, accuracy radius in metres and
 * the fix time in milliseconds.
 */
class Location(
    val latitude: Double,
    val longitude: Double,
    val altitude: Double = Double.NaN,
    val accuracy: Float = Float.NaN,
    val time: Long = System.currentTimeMillis(),
    /** The platform's provider of the fix ("gps", "network", ...), when it came from the platform. */
    val provider: String? = null,
) {
    constructor(l: android.location.Location) : this(
        l.latitude, l.longitude, if (l.hasAltitude()) l.altitude else Double.NaN,
        if (l.hasAccuracy()) l.accuracy else Float.NaN, l.time, l.provider
    )

    override fun toString(): String = "($latitude, $longitude), alt=$altitude, accuracy=$accuracy"
}
