package camera

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException

/** Where a camera capture for the landscape wizard is written: a file in the app's cache, shared through the app's file provider. */
object CameraUriFactory {
    /** Null when the file can't be made or shared. */
    fun create(context: Context): Uri? {
        return try {
            val dir = File(context.cacheDir, "camera")
            dir.mkdirs()
            val file = File.createTempFile("capture", ".jpg", dir)
            FileProvider.getUriForFile(context, "yo.app.fileprovider", file)
        } catch (e: IOException) {
            null
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}
