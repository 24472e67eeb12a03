package app.radar.tiles

import app.radar.frames.TileParams

/** Hears of the tiles that a [TileLoader] asks for and of each one that comes (or fails). */
interface TileListener {
    fun onTileLoaded(tileData: TileData)

    fun onTileRequested(tileParams: TileParams)
}
