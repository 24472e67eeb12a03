/*
 * Runs RadarRequestApi against a local HTTP server. The first load downloads and stores the file,
 * and later loads fall back to that stored copy once the server is gone. The load helper starts a
 * task and keeps running the main looper until the task's finish signal fires.
 */
package rs.core.file

import android.os.Looper
import app.util.AppContextHolder
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RadarRequestApiTest {
    private fun load(dir: String, url: String, build: (() -> RecentItemSource)? = null): RadarRequestApi {
        val task = RadarRequestApi(FileRef(StoragePaths.root, dir))
        task.setUrl(url)
        if (build != null) task.setBuilder(build)
        var finished = false
        task.onFinishSignal.add { finished = true }
        task.start()
        // Waits up to ten seconds, running the main looper between short sleeps so that anything
        // posted to it is delivered.
        val end = System.currentTimeMillis() + 10000
        while (!finished && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(finished)
        return task
    }

    @Test
    fun downloadsOnceThenFallsBackToTheStoredCopy() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        // Port 0 lets the system pick a free port, which is read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { exchange ->
            val bytes = "sound".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        val url = "http://localhost:" + server.address.port + "/water/foam_0.jpg"
        assertEquals("sound", load("appdata/water", url).resultFile!!.file.readText())
        server.stop(0)

        // The server is gone: a task that asks for a fresh download gets the copy it left.
        val fresh = load("appdata/water", url) { object : RecentItemSource() { override fun isCached() = false } }
        assertTrue(fresh.isSuccess())
        // The stored copy lies under StoragePaths.root, in the given folder, named after the last
        // path segment of the URL.
        assertEquals(StoragePaths.root + "/appdata/water/foam_0.jpg", fresh.resultFile!!.path)
        // A folder with no stored copy has nothing to fall back on, so the failed download comes
        // back as noConnection.
        assertEquals("noConnection", load("appdata/other", url).error!!.id)
    }
}
