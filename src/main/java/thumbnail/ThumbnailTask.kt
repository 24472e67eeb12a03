package thumbnail

import androidx.documentfile.provider.DocumentFile
import android.net.Uri
import rs.core.task.ReloadTask
import app.util.AppContextHolder
import app.util.Clock
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.storage.UrlContent
import java.io.File

class ThumbnailTask(
    private val uri: Uri,
    private val width: Int,
    private val height: Int,
    private val landscape: LandscapeInfo,
    private val thumbnailPath: String
) : ReloadTask(Clock.threadController()) {

    var resultUri: String? = null
        private set

    private fun createFileFromUri(uri: Uri): File? {
        val builder = ThumbnailFileBuilder()
        return builder.createFromImage(uri, landscape, width, height, thumbnailPath)
    }

    override fun doRun() {
        val scheme = uri.scheme
        if (scheme != null && scheme.startsWith("content")) {
            var documentFile = DocumentFile.fromSingleUri(AppContextHolder.getContext(), this.uri)
            // A content URI that gives no DocumentFile ends the task with no result.
            if (documentFile == null) {
                return
            }

            if (documentFile.isDirectory) {
                val fileUrl = UrlContent.findFileInContentUrl(this.uri, "photo.jpg") ?: return
                val uri = fileUrl.uri
                val file = createFileFromUri(uri) ?: return
                resultUri = "file://" + file.absolutePath
                return
            }
        } else {
            val scheme2 = uri.scheme
            if (scheme2 != null && scheme2.startsWith("file")) {
                val path = uri.toString().replace("file://", "")
                val documentFile2 = File(path)
                if (documentFile2.isDirectory) {
                    val uri = Uri.parse("file://" + File(documentFile2, "photo.jpg").absolutePath)
                    val file = createFileFromUri(uri) ?: return
                    resultUri = "file://" + file.absolutePath
                    return
                }
            }
        }

        val builder = ThumbnailFileBuilder()
        val file = builder.createFromLandscape(uri, landscape, width, height, thumbnailPath)
        // Here a null file leaves resultUri null instead of returning early.
        resultUri = file?.absolutePath?.let { "file://$it" }
    }
}
