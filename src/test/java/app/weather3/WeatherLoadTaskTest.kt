/*
 * Runs a weather load against a local HTTP server and checks that the first load downloads and
 * caches the record while the second is answered from the cache. Robolectric's network shadows
 * make the device look online. The JVM's HTTP proxy settings send the app's requests to the
 * server, which records each query and returns a fixed current-weather body.
 */
package app.weather3

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import app.store.CoreModel
import app.util.AppContextHolder
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class WeatherLoadTaskTest {
    /**
     * Port 0 lets the system pick a free port, which the test reads back from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)

    /**
     * Starts a task and polls for up to ten seconds, idling the main looper and sleeping 5 ms in
     * turn. This lets both the work on other threads and the main-thread callbacks progress. A
     * failed task fails the test with its error as the message.
     */
    private fun load(request: WeatherRequest): WeatherLoadTask {
        val task = WeatherLoadTask(request)
        task.start()
        val end = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        assertTrue(task.error.toString(), task.isSuccess())
        return task
    }

    @After
    fun tearDown() {
        // The proxy properties are process-wide, so they are cleared along with stopping the
        // server and emptying the cache.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.stop(0)
        WeatherManager.getWeatherCache().clear()
    }

    @Test
    fun weatherIsDownloadedOnceThenServedFromTheCache() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        CoreModel.configure()
        // The device is online.
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Gives the active network the internet capability so the device counts as online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, online)
        val queries = ArrayList<String>()
        server.createContext("/cgi-bin/wimo/server/index.pl") { exchange ->
            queries.add(exchange.requestURI.query)
            val body = """{"weather":{"updateTime":{"value":"2026-01-01T00:00:00Z"},"temperature":{"value":-2},
                "provider":{"id":"metar"}},"httpHeaders":{"maxAge":"600"}}""".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        // The app's server host is reached through this machine: the JVM's proxy setting.
        System.setProperty("http.proxyHost", "localhost")
        System.setProperty("http.proxyPort", server.address.port.toString())
        val request = WeatherRequest("gn:5128581", "current", "metar")
        request.clientItem = "test"

        assertTrue(load(request).updated)
        // The query starts with the request id, location and provider in that order, and it
        // carries the client and version fields.
        assertTrue(queries[0], queries[0].startsWith("request=current&location=gn:5128581&provider=metar&"))
        assertTrue(queries[0], queries[0].contains("&client=android&") && queries[0].contains("&version=4"))
        // The downloaded temperature is now in the cache's record for this request.
        val record = WeatherManager.getWeatherCache().getOrCreateRecord(request, false) as weather.CurrentWeatherRecord
        assertEquals(-2f, record.weather.temperature.value, 0f)

        // The second load reports no update, and the server still saw only one query.
        assertFalse(load(request).updated)
        assertEquals(1, queries.size)
    }
}
