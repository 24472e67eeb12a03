package app.map

/** Where the map camera looks: the point at the centre and the zoom level. */
data class CameraPosition(val target: GeoPoint, val zoom: Float)
