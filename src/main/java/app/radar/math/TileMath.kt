package app.radar.math

import app.map.GeoBounds
import app.map.GeoPoint
import app.radar.frames.TileCoord
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.sinh
import kotlin.math.tan

/**
 * The map's tile grid (the z/x/y tiles of the radar server's tile path): at zoom z the Web
 * Mercator world is 2^z by 2^z tiles, x growing eastward from 180 W and y southward from the north.
 */
object TileMath {
    /** A tile's edges: [left]/[right] longitudes, [top]/[bottom] latitudes, in degrees. */
    class TileBounds(val left: Double, val top: Double, val right: Double, val bottom: Double)

    /** The tiles between two corners of an area. */
    class TileRange(val northEast: TileCoord, val southWest: TileCoord)

    /** The whole zoom level of the tiles that a camera zoom shows. */
    fun zoomOf(zoom: Float): Int = floor(zoom).toInt()

    fun tileOf(point: GeoPoint, zoom: Int): TileCoord {
        val n = 1 shl zoom
        val lat = Math.toRadians(point.latitude.coerceIn(-MAX_LATITUDE, MAX_LATITUDE))
        val x = floor((point.longitude + 180.0) / 360.0 * n).toInt()
        val y = floor((1.0 - ln(tan(lat) + 1.0 / cos(lat)) / PI) / 2.0 * n).toInt()
        return TileCoord(x.coerceIn(0, n - 1), y.coerceIn(0, n - 1), zoom)
    }

    /** The tile under [point], or null when the point lies outside [region]. */
    fun tileAt(point: GeoPoint, region: GeoBounds, zoom: Int): TileCoord? {
        if (!region.contains(point)) return null
        return tileOf(point, zoom)
    }

    fun tileRange(bounds: GeoBounds, zoom: Int): TileRange =
        TileRange(tileOf(bounds.northeast, zoom), tileOf(bounds.southwest, zoom))

    fun tileBounds(x: Int, y: Int, zoom: Int): TileBounds {
        val n = (1 shl zoom).toDouble()
        return TileBounds(x / n * 360.0 - 180.0, latitudeOf(y / n), (x + 1) / n * 360.0 - 180.0, latitudeOf((y + 1) / n))
    }

    private fun latitudeOf(fraction: Double): Double = Math.toDegrees(atan(sinh(PI * (1.0 - 2.0 * fraction))))

    /** The Web Mercator square's edge latitude. */
    private const val MAX_LATITUDE = 85.05112878
}
