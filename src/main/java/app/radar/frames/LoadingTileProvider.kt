package app.radar.frames

import app.map.overlay.MapTileProvider

/** Gives the loading image for every tile, and tells when the map asks at another zoom. */
class LoadingTileProvider(private val image: ByteArray) : MapTileProvider {
    private var zoom = 0
    private var onZoomChanged: ((Int) -> Unit)? = null

    fun setOnZoomChanged(callback: (Int) -> Unit) {
        onZoomChanged = callback
    }

    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray {
        if (zoom != this.zoom) {
            this.zoom = zoom
            onZoomChanged?.invoke(zoom)
        }
        return image
    }

    override fun dispose() {
        onZoomChanged = null
    }
}
