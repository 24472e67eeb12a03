/*
 * Serves tile bytes by x, y, z coordinates, reading the cache first and generating and storing a
 * tile on a miss; dispose closes that cache.
 */
package tiles

import cache.TileCache
import generator.TileGenerator
import app.map.overlay.TileSource

class TileProvider : TileSource {
    private val cache = TileCache()
    override fun dispose() {
        cache.close()
    }

    override fun getTile(x: Int, y: Int, z: Int): ByteArray {
        val id = keyOf(x, y, z)
        val bytes: ByteArray = cache.get(id) as ByteArray? ?: run {
            val bytes = TileGenerator.createTile(x, y, z)
            cache.put(id, bytes)
            // This return leaves getTile itself with the freshly generated bytes, skipping the
            // outer assignment.
            return bytes
        }
        return bytes
    }

    companion object {
        private fun keyOf(x: Int, y: Int, z: Int): String {
            // Coordinates joined as text form the cache key, so each distinct triple gets its own
            // entry.
            return "$x, $y, $z"
        }
    }
}
