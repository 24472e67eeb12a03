package app.radar.debug

/** The debug menu's tile grid over the radar map: tiles.TileProvider, a tile per column, row and zoom. */
typealias DebugTileOverlay = tiles.TileProvider
