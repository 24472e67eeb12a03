package app.radar.frames

/** A map tile: column [x], row [y] (growing southward) at [zoom]. */
data class TileCoord(val x: Int, val y: Int, val zoom: Int)
