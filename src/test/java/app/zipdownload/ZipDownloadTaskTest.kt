/*
 * Serves an in-memory zip holding one entry from a local HTTP server on a free port, and checks
 * that ZipDownloadTask fetches it, unpacks it into a versioned folder and leaves that folder as
 * the only entry of its parent. The load helper subclasses the task so it points at the test
 * server. It then starts the task and pumps the Robolectric main looper until the finish signal
 * fires. A second load after the server has stopped must still succeed.
 */
package app.zipdownload

import android.os.Looper
import app.util.AppContextHolder
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.core.file.StoragePaths

@RunWith(RobolectricTestRunner::class)
class ZipDownloadTaskTest {
    private fun load(serverDir: String): ZipDownloadTask {
        // The test expects name sky and version 3 to lead to the folder sky_3 under appdata/water
        // and to the request path /sky_3.zip that the server answers.
        val task = object : ZipDownloadTask("sky", 3, "appdata/water") {
            override fun buildServerDir(scheme: String?) = serverDir
        }
        var finished = false
        task.onFinishSignal.add { finished = true }
        task.start()
        val end = System.currentTimeMillis() + 10000
        // Polls every 10 ms for at most 10 s, idling the main looper so work posted to it can run;
        // a timeout fails the assert below.
        while (!finished && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(finished)
        return task
    }

    @Test
    fun zipIsUnpackedOnceAndOtherVersionsPurged() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use {
            it.putNextEntry(ZipEntry("sky.png"))
            it.write("png".toByteArray())
        }
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/sky_3.zip") { exchange ->
            exchange.sendResponseHeaders(200, zip.size().toLong())
            exchange.responseBody.use { it.write(zip.toByteArray()) }
        }
        server.start()
        val dir = File(StoragePaths.root, "appdata/water")
        // An older version's folder that the load is expected to remove.
        File(dir, "sky_2").mkdirs()
        File(dir, "sky_2/sky.png").writeText("old")

        val task = load("http://localhost:" + server.address.port)
        server.stop(0)
        assertTrue(task.isSuccess())
        assertEquals("png", File(task.getTargetDir().path, "sky.png").readText())
        // The parent holds only sky_3, so the sky_2 folder is gone and no sky_3.zip is left beside
        // it.
        assertEquals(listOf("sky_3"), dir.list()!!.toList())

        // The server is gone: the unpacked copy is taken as it is.
        assertTrue(load("http://localhost:" + server.address.port).isSuccess())
        assertFalse(File(dir, "sky_3.zip").exists())
    }
}
