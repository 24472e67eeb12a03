/*
 * Rectangular latitude/longitude box built from two corner points, with a membership test that
 * also handles boxes that wrap across the antimeridian.
 */
package app.map

class GeoBounds(
    val southwest: GeoPoint,
    val northeast: GeoPoint
) {
    fun contains(point: GeoPoint): Boolean {
        // Latitude is inclusive on both edges, so a point exactly on the south or north edge
        // counts as inside.
        if (!(this.southwest.latitude <= point.latitude && point.latitude <= this.northeast.latitude)) {
            return false
        }
        // Bounds crossing the antimeridian have southwest longitude greater than northeast longitude
        return if (this.southwest.longitude <= this.northeast.longitude) {
            point.longitude >= this.southwest.longitude && point.longitude <= this.northeast.longitude
        } else {
            // Wrapped case: with southwest longitude 170 and northeast -170, a longitude of 175
            // passes the first test and -175 passes the second, while 0 fails both.
            point.longitude >= this.southwest.longitude || point.longitude <= this.northeast.longitude
        }
    }
}
