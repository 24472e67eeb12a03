package app.http.transfer

import rs.core.net.Location2
import rs.core.task.Task2

/**
 * Makes the HTTP tasks of the server jobs (the sky mask inference, the comments' sign-in):
 * downloads, plain posts, multipart uploads and callbacks.
 */
object CallbackRequestFactory {
    fun createDownloadTask(url: String): Location2 = Location2(url)

    /** A POST of [body] as plain text. */
    fun createPostTask(url: String, body: String): Task2 = Location2(url, body)

    fun createUploadTask(url: String): MultipartUploadTask = MultipartUploadTask(url)

    /** A callback to a server: a GET of [url] whose answer only succeeds or fails. */
    fun create(url: String): GoogleCallbackTask = createDownloadTask(url)
}
