package net.bridatro

import app.radar.frames.RadarRequestApi
import java.io.IOException

/** Radar tiles from the radar server: a failed download gives no data. */
class RadarProvider(private val client: RadarApiClient) {
    fun getTileData(x: Int, y: Int, zoom: Int, layer: RadarRequestApi, time: String): ByteArray? {
        return try {
            client.loadTile(zoom, x, y, time, layer.id)
        } catch (e: IOException) {
            null
        } catch (e: RuntimeException) {
            null
        }
    }
}
