package app.map.tiles

import android.graphics.RectF
import app.map.GeoPoint
import app.map.MapProjection
import app.radar.frames.TileParams
import geo.TileMath

object TileScreenBounds {
    fun computeTileRect(mapProjection: MapProjection, tileParams: TileParams): RectF {
        val bounds = TileMath.tileBounds(tileParams.x, tileParams.y, tileParams.zoom)
        val p1 = mapProjection.toScreenLocation(GeoPoint(bounds.left, bounds.top))
        val p2 = mapProjection.toScreenLocation(GeoPoint(bounds.right, bounds.bottom))
        // Shrinks the tile's screen rect by 64 px on each side, so the rect is 128 px smaller in
        // each dimension; a tile under 128 px wide gives an inverted rect.
        return RectF(p1.x + 64, p1.y + 64, p2.x - 64, p2.y - 64)
    }
}
