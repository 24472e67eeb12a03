package app.radar.frames

import app.map.overlay.TileOverlay
import app.radar.tiles.TileStore
import rs.core.event.BooleanProperty

/**
 * The overlay of one radar frame: its map tile overlay (made when first shown) and the tiles
 * requested for it. It is [loaded] once no requested tile is still out.
 */
class RadarOverlay(private val name: String, loaded: Boolean) {
    @JvmField var tileOverlay: TileOverlay? = null
    @JvmField var isInvalidated = false
    val loaded = BooleanProperty(loaded)
    private val pending = HashMap<String, TileParams>()
    private var tileLoadedListener: ((TileParams) -> Unit)? = null

    fun isLoading(): Boolean = pending.isNotEmpty()

    /** Its tiles were loaded before the camera moved on. */
    fun isStale(): Boolean = loaded.value && isInvalidated

    fun isLoadedAtZoom(zoom: Int): Boolean = pending.values.none { it.zoom == zoom }

    fun onTileRequested(params: TileParams) {
        pending[TileStore.keyOf(params)] = params
        loaded.value = false
    }

    fun onTileLoaded(params: TileParams) {
        pending.remove(TileStore.keyOf(params))
        tileLoadedListener?.invoke(params)
        if (pending.isEmpty()) loaded.value = true
    }

    fun setTileLoadedListener(listener: ((TileParams) -> Unit)?) {
        tileLoadedListener = listener
    }

    /** Drops the map's cached tiles, so it asks its provider for them again. */
    fun reset() {
        isInvalidated = false
        tileOverlay?.clearTileCache()
    }

    fun show() {
        tileOverlay?.isVisible = true
    }

    fun hide() {
        tileOverlay?.isVisible = false
    }

    fun dispose() {
        tileLoadedListener = null
        tileOverlay?.remove()
        tileOverlay = null
        loaded.dispose()
    }

    override fun toString(): String = "RadarOverlay($name, loaded=${loaded.value}, pending=${pending.size})"
}
