/*
 * Runs a local HTTP server that records the request path and answers with three bytes, points the
 * radar API client at it, and loads one tile through the TileLoader. The test then checks the tile
 * path built from the coordinates, time and layer, the bytes handed to the listener, and that the
 * loader returns the same TileData object when asked for those params again.
 */
package app.radar.tiles

import app.radar.frames.RadarFrame
import app.radar.frames.RadarRequestApi
import app.radar.frames.TileCoord
import app.radar.frames.TileParams
import app.radar.request.RequestConfig
import com.sun.net.httpserver.HttpServer
import forecast.ForecastRequestFactory
import java.net.InetSocketAddress
import net.bridatro.RadarApiClient
import net.bridatro.RadarProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class TileLoaderTest {
    @Test
    fun tileComesFromTheRadarServersTilePathAndIsKept() {
        // Port 0 lets the system choose a free port, which is read back through server.address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        var path: String? = null
        server.createContext("/") { exchange ->
            path = exchange.requestURI.path
            val body = byteArrayOf(1, 2, 3)
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val client = RadarApiClient("http://localhost:${server.address.port}")
            val loader = TileLoader(RequestConfig(), ForecastRequestFactory(RadarProvider(client), false))
            val time = 1_700_000_000_000L
            val params = TileParams(TileCoord(4, 5, 3), RadarFrame(time, RadarRequestApi.NWS_RADAR), RadarRequestApi.NWS_RADAR)
            var loaded: TileData? = null
            loader.load(params, object : TileListener {
                override fun onTileLoaded(tileData: TileData) {
                    loaded = tileData
                }

                override fun onTileRequested(tileParams: TileParams) {}
            })
            val deadline = System.currentTimeMillis() + 10_000
            // Polls until the tile arrives or ten seconds pass, idling Robolectric's main looper
            // on each round so that callbacks posted to it run.
            while (loaded == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(10)
                ShadowLooper.idleMainLooper()
            }
            // The third TileCoord value comes first in the path, followed by the first two.
            assertEquals("/api/v1/image/tile/3/4/5/" + TimeUtils.formatTime(time) + "Z/nws_radar", path)
            assertTrue(loaded!!.isLoaded)
            assertArrayEquals(byteArrayOf(1, 2, 3), loaded!!.data)
            assertSame(loaded, loader.getTileData(params))
        } finally {
            server.stop(0)
        }
    }
}
