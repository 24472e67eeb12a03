package app.provider

import android.content.Intent
import android.webkit.MimeTypeMap
import app.util.AppContextHolder
import files.LandscapeFiles
import rs.core.file.FileRef

/**
 * Opens the files handed to it (MediaFiles: a landscape's thumbnail or info file) in the app that
 * views their type, through the app's FileProvider.
 */
object TaskQueue {
    @JvmStatic
    fun add(file: FileRef) {
        val context = AppContextHolder.getContext()
        val uri = LandscapeFiles.getFileUri(context, file.file, "yo.app.fileprovider")
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.file.extension) ?: "*/*"
        val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
