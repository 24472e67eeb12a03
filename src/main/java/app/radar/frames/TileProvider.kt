package app.radar.frames

import app.map.overlay.MapTileProvider
import app.radar.tiles.TileLoader

/**
 * The map's tile source of one radar frame: a loaded tile gives its image, a failed one the
 * loader's error image; a missing one is asked of the loader (while the overlay shows, or always
 * where the map loads hidden overlays) and gives no image yet.
 */
class TileProvider(
    private val tileLoader: TileLoader,
    private val timeMoment: TimeMoment,
    private val layerId: RadarRequestApi,
    private val tileRegistry: TileStateRegistry,
) : MapTileProvider {
    private var invisibleTileLoadAllowed = false
    private var initialTiles = HashSet<TileCoord>()
    private var onInitialTilesLoaded: (() -> Unit)? = null
    private var onError: ((Throwable) -> Unit)? = null
    private var overlay: RadarOverlay? = null

    fun setInvisibleTileLoadAllowed(value: Boolean) {
        invisibleTileLoadAllowed = value
    }

    fun setInitialTiles(tiles: List<TileCoord>) {
        initialTiles = HashSet(tiles)
    }

    fun setOnInitialTilesLoaded(callback: () -> Unit) {
        onInitialTilesLoaded = callback
    }

    fun setOnError(callback: (Throwable) -> Unit) {
        onError = callback
    }

    fun setOverlay(overlay: RadarOverlay) {
        this.overlay = overlay
        overlay.setTileLoadedListener { onTileLoaded(it) }
    }

    /** Once each of the initial tiles has come (loaded or failed), the callback runs once. */
    private fun onTileLoaded(params: TileParams) {
        if (initialTiles.isEmpty()) return
        initialTiles.remove(TileCoord(params.x, params.y, params.zoom))
        if (initialTiles.isEmpty()) {
            val callback = onInitialTilesLoaded
            onInitialTilesLoaded = null
            callback?.invoke()
        }
    }

    override fun getTile(x: Int, y: Int, zoom: Int): ByteArray? {
        try {
            val params = TileParams(TileCoord(x, y, zoom), timeMoment, layerId)
            val tileData = tileLoader.getTileData(params)
            if (tileData != null && tileData.isLoaded) return tileData.data
            if (tileData != null && tileData.isError()) return tileLoader.errorTileImage
            val visible = overlay?.tileOverlay?.isVisible ?: false
            if ((visible || invisibleTileLoadAllowed) && tileRegistry.getState(params) != TileLoadState.LOADING) {
                tileLoader.load(params, tileLoader.listener ?: return null)
            }
            return null
        } catch (e: Throwable) {
            val callback = onError ?: throw e
            callback(e)
            return null
        }
    }

    override fun dispose() {
        overlay?.setTileLoadedListener(null)
        overlay = null
        onInitialTilesLoaded = null
        onError = null
    }
}
