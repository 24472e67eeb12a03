/*
 * Checks JsonTask on stored and served JSON, FileDownloadTask on a plain file, and how
 * StoragePaths maps its URL schemes to folders. Stored files are written straight to the resolved
 * path, and JsonTask is expected to finish within start itself. Tasks that talk to the local
 * server instead poll the main looper until their finish signal fires.
 */
package rs.core.json

import android.os.Looper
import app.util.AppContextHolder
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rs.core.file.FileDownloadTask
import rs.core.file.FileRef
import rs.core.file.StoragePaths
import rs.core.task.Task2

@RunWith(RobolectricTestRunner::class)
class JsonTaskTest {
    @Before
    fun setUp() {
        // StoragePaths resolves cache and document URLs against the application's folders, so the
        // context is set before each test.
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
    }

    private fun load(url: String, text: String?): JsonTask {
        val file = File(StoragePaths.resolvePath(url))
        file.parentFile!!.mkdirs()
        // A null text deletes any file left by an earlier run, so the missing-file case really
        // finds nothing.
        if (text != null) file.writeText(text) else file.delete()
        val task = JsonTask(url)
        var finished = false
        task.onFinishSignal.add { finished = true }
        task.start()
        // Checked right after start, because loading a stored file is expected to finish
        // synchronously.
        assertTrue(finished)
        return task
    }

    @Test
    fun storedJsonLoadsAndBadTextFails() {
        val task = load("cache://weather/a.json", """{"temperature":{"value":3}}""")
        assertTrue(task.isSuccess())
        // The parsed object holds nested JSON elements, so the inner value is read through the Map
        // view.
        assertEquals(JsonPrimitive(3), task.jsonObject!!["temperature"].let { (it as Map<*, *>)["value"] })
        assertEquals("parseError", load("cache://weather/b.json", "{oops").error!!.id)
        assertEquals("fileNotFound", load("document://missing.json", null).error!!.id)
        // A top-level array is not an object, so jsonObject stays null.
        assertNull(load("c.json", "[1]").jsonObject)
    }

    @Test
    fun urlsResolveUnderTheirFolders() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(context.cacheDir.absolutePath + "/weather/a.json", StoragePaths.resolvePath("cache://weather/a.json"))
        assertEquals(context.filesDir.absolutePath + "/documents/x.yla", StoragePaths.resolvePath("document://x.yla"))
        assertEquals("/sdcard/x", StoragePaths.resolvePath("file:///sdcard/x"))
        assertEquals(context.filesDir.absolutePath + "/landscape/my", StoragePaths.resolvePath("landscape/my"))
    }

    /**
     * Same wait as in RadarRequestApiTest: up to ten seconds of short sleeps, with the main looper
     * run each time.
     */
    private fun runUntilFinished(task: Task2) {
        var finished = false
        task.onFinishSignal.add { finished = true }
        task.start()
        val end = System.currentTimeMillis() + 10000
        while (!finished && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(finished)
    }

    @Test
    fun serverJsonIsPostedAndFilesDownload() {
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        // For /echo the handler sends back the method, the JSON body and the X-Key header. It
        // serves fixed bytes for /photo.jpg and answers 404 for anything else.
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            val answer = when (exchange.requestURI.path) {
                "/echo" -> """{"method":"${exchange.requestMethod}","body":$body,"key":"${exchange.requestHeaders.getFirst("X-Key")}"}"""
                "/photo.jpg" -> "jpeg bytes"
                else -> null
            }
            val bytes = (answer ?: "missing").toByteArray()
            exchange.sendResponseHeaders(if (answer == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val base = "http://localhost:" + server.address.port
            // Giving a JSON body makes the task send a POST, as the echoed method confirms.
            val post = JsonTask("$base/echo", kotlinx.serialization.json.JsonObject(mapOf("a" to JsonPrimitive(1))))
            post.headers = mapOf("X-Key" to "k1")
            runUntilFinished(post)
            // The body arrives unchanged, and the headers map is sent as request headers.
            assertEquals("""{"method":"POST","body":{"a":1},"key":"k1"}""", post.responseBody)

            val missing = JsonTask("$base/nothing")
            runUntilFinished(missing)
            // A 404 status comes back as httpError.
            assertEquals("httpError", missing.error!!.id)

            val folder = FileRef(RuntimeEnvironment.getApplication().cacheDir.path + "/download")
            val download = FileDownloadTask("$base/photo.jpg?v=2", folder)
            runUntilFinished(download)
            assertTrue(download.isSuccess())
            // The file is named after the URL path alone; the ?v=2 query is not part of the name.
            assertEquals("jpeg bytes", File(folder.path, "photo.jpg").readText())
        } finally {
            server.stop(0)
        }
    }
}
