package app.radar.tiles

import app.radar.frames.TileParams
import app.util.Clock

/**
 * The tiles that came, shared by the radar screens of the app's run and kept in memory. A tile
 * older than [staleTime] is dropped by [flush]; so is one that came before [eraseTime].
 */
object TileStore {
    interface Filter {
        fun accept(tileData: TileData): Boolean
    }

    private val tiles = HashMap<String, TileData>()

    @JvmField var staleTime = 0L
    @JvmField var eraseTime = 0L

    fun init() {
        flush()
    }

    /** A high-res tile takes the place of the low-res one at the same tile. */
    fun keyOf(params: TileParams): String = "${params.zoom}/${params.x}/${params.y}/${params.time}/${params.layer.id}"

    @Synchronized
    operator fun get(key: String): TileData? = tiles[key]

    @Synchronized
    fun put(tileData: TileData) {
        tiles[keyOf(tileData.params)] = tileData
    }

    @Synchronized
    fun remove(key: String) {
        tiles.remove(key)
    }

    /** Removes each tile that [filter] accepts. */
    @Synchronized
    fun removeIf(filter: Filter) {
        tiles.values.removeAll { filter.accept(it) }
    }

    @Synchronized
    fun flush() {
        val now = Clock.now()
        tiles.values.removeAll { (staleTime > 0 && now - it.loadTime > staleTime) || it.loadTime < eraseTime }
    }
}
