/*
 * Projects a map tile's geographic corners to screen points and returns the tile's on-screen
 * rectangle, inset on every side.
 */
package app.map.tiles

import android.graphics.RectF
import app.map.GeoPoint
import app.map.MapProjection
import app.radar.frames.TileParams
import app.radar.math.TileMath

object TileScreenBounds {
    fun computeTileRect(mapProjection: MapProjection, tileParams: TileParams): RectF {
        val bounds = TileMath.tileBounds(tileParams.x, tileParams.y, tileParams.zoom)
        val p1 = mapProjection.toScreenLocation(GeoPoint(bounds.top, bounds.left))
        val p2 = mapProjection.toScreenLocation(GeoPoint(bounds.bottom, bounds.right))
        // Each edge moves 64 screen units inward, so a tile spanning fewer than 128 units across
        // comes out as an inverted rectangle.
        return RectF(p1.x + 64f, p1.y + 64f, p2.x - 64f, p2.y - 64f)
    }
}
