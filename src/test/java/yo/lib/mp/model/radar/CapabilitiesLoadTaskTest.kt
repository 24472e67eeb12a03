/*
 * Runs CapabilitiesLoadTask against a local HttpServer. The JVM's http proxy properties point at
 * that server, so the task's request to the radar host arrives at the server's handler. The
 * handler records the query string and answers with fixed capabilities JSON. The test pumps the
 * main looper until the task finishes or 10 seconds pass. It then checks the query parameters, the
 * parsed token and expiry, one image's extent and current time, and that an image absent from the
 * answer gives null. tearDown clears the proxy properties and stops the server.
 */
package yo.lib.mp.model.radar

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CapabilitiesLoadTaskTest {
    /**
     * Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.stop(0)
    }

    @Test
    fun capabilitiesAreDownloadedAndParsed() {
        val queries = ArrayList<String>()
        server.createContext("/api/v1/capabilities") { exchange ->
            queries.add(exchange.requestURI.query)
            val body = """{"authentication":{"access_token":"t1","expires_in":3600},
                "images":[{"id":"foreca_eu_radar","extent":{"minZoom":3,"maxZoom":7},
                "times":{"available":["2026-01-01T00:00:00Z","2026-01-01T00:15:00Z"],"current":1}}]}""".toByteArray()
            // A status of 200 with a content length equal to the body's byte count.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The radar server's host is reached through this machine: the JVM's proxy setting.
        System.setProperty("http.proxyHost", "localhost")
        System.setProperty("http.proxyPort", server.address.port.toString())

        val task = CapabilitiesLoadTask("http://radar.example", "net1", "cp1")
        task.start()
        // Polls with a 10-second limit; each idle runs the task's work posted to the main thread,
        // and the short sleep keeps the loop from spinning.
        val end = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }

        // On failure, the task's error text becomes the assertion message.
        assertTrue(task.error.toString(), task.isSuccess())
        assertEquals("network_id=net1&content_provider_id=cp1", queries[0])
        val result = task.result!!
        assertEquals("t1", result.authenticationData!!.accessToken)
        assertEquals(3600, result.authenticationData!!.expiresIn)
        val image = result.capabilities!!.capabilitiesData.getImageData("foreca_eu_radar")!!
        assertEquals(7, image.extent.maxZoom)
        // current is an index into available: 1 picks the second listed time.
        assertEquals("2026-01-01T00:15:00Z", image.times.available[image.times.current])
        assertNull(result.capabilities!!.capabilitiesData.getImageData("foreca_na_radar"))
    }
}
