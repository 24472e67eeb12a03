package app.radar.request

/** How the tile loader asks: with the cache on, a tile already in the TileStore is not fetched again. */
class RequestConfig {
    var isCacheEnabled = false
        private set

    fun setCacheEnabled(value: Boolean) {
        isCacheEnabled = value
    }
}
