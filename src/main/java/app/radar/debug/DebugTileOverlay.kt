package app.radar.debug

import app.map.overlay.MapTileProvider
import overlay.OverlayStyles

/** The debug menu's tile grid: one outlined tile image for every tile, over all frames. */
class DebugTileOverlay : MapTileProvider {
    private var image: ByteArray? = null

    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray {
        return image ?: OverlayStyles.outlinedTile().also { image = it }
    }

    override fun dispose() {
        image = null
    }
}
