package app.map

/**
 * A place on the earth, latitude and longitude in degrees.
 */
data class GeoPoint(val latitude: Double, val longitude: Double)
