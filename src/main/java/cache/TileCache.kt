package cache

/** The tiles a tile provider made, by key, kept in memory until it closes the cache. */
class TileCache {
    private val tiles = HashMap<String, Any>()

    @Synchronized
    fun get(key: String): Any? = tiles[key]

    @Synchronized
    fun put(key: String, value: Any) {
        tiles[key] = value
    }

    @Synchronized
    fun close() = tiles.clear()
}
