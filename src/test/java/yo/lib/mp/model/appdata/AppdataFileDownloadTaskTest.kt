/*
 * Checks that `AppdataFileDownloadTask` fetches a file over HTTP, stores it under the appdata
 * folder and records its usage with an expiry. A local `HttpServer` answers every path with four
 * bytes and records the paths it is asked for. The JVM's HTTP proxy properties point at it, and
 * the loop drives the main looper until the task finishes.
 */
package yo.lib.mp.model.appdata

import android.os.Looper
import app.database.DbProvider
import app.util.AppContextHolder
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.core.file.StoragePaths
import time.TimeUtils

@RunWith(RobolectricTestRunner::class)
class AppdataFileDownloadTaskTest {
    /**
     * Port 0 takes a free port, which is read back from `server.address.port`.
     */
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)

    @After
    fun tearDown() {
        // The proxy properties are JVM-wide, so they are cleared before the next test.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
        server.stop(0)
    }

    @Test
    fun theFileIsDownloadedIntoTheAppdataFolderAndItsUsageRecorded() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val paths = ArrayList<String>()
        server.createContext("/") { exchange ->
            paths.add(exchange.requestURI.path)
            val bytes = "foam".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        // The appdata server is reached through this machine: the JVM's proxy setting.
        System.setProperty("http.proxyHost", "localhost")
        System.setProperty("http.proxyPort", server.address.port.toString())

        val task = AppdataFileDownloadTask("water/foam_0.jpg", 86400000L)
        task.start()
        // The wait gives up after 10000 ms, and the assertions below then report the failure.
        val end = System.currentTimeMillis() + 10000
        while (!task.isFinished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        // The task's error is the assertion message, so a failed download shows its cause.
        assertTrue(task.error.toString(), task.isSuccess())
        // Exactly one request, for the relative file path with a leading slash.
        assertEquals(listOf("/water/foam_0.jpg"), paths)
        assertEquals(StoragePaths.root + "/appdata/water/foam_0.jpg", task.resultFile!!.path)
        assertEquals("foam", task.resultFile!!.file.readText())
        val row = DbProvider.database().statement.getAllFiles().executeAsList().single { it.file_path == "water/foam_0.jpg" }
        // A lifetime of 86400000 ms must put the expiry past now plus 86000000 ms, which leaves
        // 400000 ms for the test to run.
        assertTrue(TimeUtils.parseTime(row.expiration_gmt) > TimeUtils.now() + 86000000L)
    }
}
