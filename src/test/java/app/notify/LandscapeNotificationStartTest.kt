package app.notify

import android.app.NotificationManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import app.background.AppHost
import app.location.LocationRepository
import yo.activity.MainActivity
import yo.activity.StartTest
import yo.host.YoWindowApplication
import yo.host.worker.DownloadLocationInfoWorker
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.notification.StartInput
import java.io.File
import java.net.InetSocketAddress

/**
 * The home's location info is downloaded again (the worker the app enqueues when a location's info is due) and now
 * names a landscape more than before: at the home's next change the new-landscapes notification is posted with the
 * new landscape's thumbnail.
 * The servers are this test's, reached through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = YoWindowApplication::class)
class LandscapeNotificationStartTest {
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)

    @After
    fun tearDown() {
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.stop(0)
    }

    @Test
    fun aNewLandscapeAtHomeIsPosted() {
        var landscapes = """[{"id":"oxford_1"}]"""
        val thumbnails = ArrayList<String>()
        server.createContext("/") { exchange ->
            val uri = exchange.requestURI.toString()
            val body = when {
                "request=world" in uri -> """{"l":{"id":"gn:2640729","name":"Oxford","path":"2635167/6269131/2640729","latitude":"51.75",
                    "longitude":"-1.26","e_time_zone":"00:00","landscapes":{"l":$landscapes}}}""".toByteArray()
                uri.endsWith("/thumb.jpg") -> File("src/main/res/drawable/ic_tem_rise.png").readBytes().also { thumbnails.add(uri) }
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (body != null) it.write(body) }
        }
        server.start()
        System.setProperty("http.proxyHost", "localhost")
        System.setProperty("http.proxyPort", server.address.port.toString())
        StartInput.workInProcess()
        StartInput.online()
        StartTest.prepare()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        StartTest.runUntil { AppHost.isLoadFinished }
        val manager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

        // the start asked the location server where the device is: Oxford, with one landscape
        StartTest.runUntil { LocationRepository.findById("gn:2640729")?.getServer()?.landscapes != null }
        landscapes = """[{"id":"oxford_1"},{"id":"oxford_2"}]"""
        DownloadLocationInfoWorker.enqueue("gn:2640729", "test")
        StartTest.runUntil { LandscapeInfoCollection.getOrNull(LandscapeServer.resolvePhotoLandscapeId("oxford_2")) != null }
        // the home's next change (its weather arrives) tells of it
        StartInput.weather("gn:2640729", "current", """"temperature":{"value":7},"sky":{"clouds":{"value":"overcast"}}""")
        StartTest.runUntil { manager.getNotification(31) != null }
        assertEquals("New landscapes added", manager.getNotification(31).extras.getCharSequence("android.title").toString())
        assertEquals(listOf("oxford_2"), thumbnails.map { it.substringAfter("/l/").substringBefore("/") })
    }
}
