package app.map.overlay

/** A tile source that the radar keeps per frame and disposes of with its overlay. */
interface MapTileProvider : TileSource
