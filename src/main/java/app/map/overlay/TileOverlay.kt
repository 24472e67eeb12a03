package app.map.overlay

/** An overlay of map tiles, added to the map by MapApi.addTileOverlay. */
interface TileOverlay : Overlay

/** Where a tile overlay's tiles come from. */
typealias TileOverlayProvider = TileSource
