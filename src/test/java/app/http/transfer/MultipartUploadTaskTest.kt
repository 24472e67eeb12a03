/*
 * Posts a multipart form to a local HttpServer, polls until the task's finish signal fires, and
 * checks what the task kept. The first test checks the form fields, headers, content type and body
 * that the server sent back. The second test has the server cut its answer short and checks that
 * the task still finishes, with an error.
 */
package app.http.transfer

import android.os.Looper
import app.util.AppContextHolder
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MultipartUploadTaskTest {
    @Test
    fun formIsPostedAndAnswerKept() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        var body = ""
        // Port 0 lets the system pick a free port; the URL reads the chosen port from
        // server.address.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/q_sky_mask") { exchange ->
            body = exchange.requestBody.readBytes().decodeToString()
            val answer = """{"status":"waiting"}""".toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.responseHeaders.add("X-Task-ID", "t1")
            // The exact length is announced, so the client can read the whole answer.
            exchange.sendResponseHeaders(200, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
        val task = CallbackRequestFactory.createUploadTask("http://localhost:" + server.address.port + "/q_sky_mask")
        task.formFields()["k_blur"] = "1"
        task.formFields()["file"] = MultipartUploadTask.FilePart("photo.jpg", "image/jpeg", byteArrayOf(1, 2, 3))
        var finished = false
        task.onFinishSignal.add { finished = true }
        task.start()
        // Waits up to 10 s, sleeping 10 ms and idling the main looper on each pass so that
        // anything the task posts there gets to run.
        val end = System.currentTimeMillis() + 10000
        while (!finished && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Stops at once, with no delay for open exchanges.
        server.stop(0)

        assertTrue(task.isSuccess())
        // Multipart parts carry name="…" for a plain field and filename="…" for a file part.
        assertTrue(body.contains("name=\"k_blur\"") && body.contains("filename=\"photo.jpg\""))
        assertEquals("t1", task.responseHeaders()!!["X-Task-ID"])
        assertTrue(task.contentType()!!.contains("json"))
        assertEquals("""{"status":"waiting"}""", task.responseBytes()!!.decodeToString())
    }

    @Test
    fun answerBrokenOffMidwayFailsTheTask() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication())
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/q_sky_mask") { exchange ->
            exchange.requestBody.readBytes()
            // Announces 100 bytes but writes only one and closes, so the answer ends short of its
            // stated length.
            exchange.sendResponseHeaders(200, 100)
            exchange.responseBody.write("{".toByteArray())
            exchange.close()
        }
        server.start()
        val task = CallbackRequestFactory.createUploadTask("http://localhost:" + server.address.port + "/q_sky_mask")
        task.formFields()["k_blur"] = "1"
        var finished = false
        task.onFinishSignal.add { finished = true }
        task.start()
        val end = System.currentTimeMillis() + 5000
        while (!finished && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        server.stop(0)

        // The finish signal has to fire even on a broken answer, and error must be set.
        assertTrue(finished)
        assertNotNull(task.error)
    }
}
