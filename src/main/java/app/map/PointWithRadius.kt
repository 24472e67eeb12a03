/*
 * Pairs a target point with a radius, both held as read-only values.
 */
package app.map

class PointWithRadius(
    val target: GeoPoint,
    val radius: Float
)
