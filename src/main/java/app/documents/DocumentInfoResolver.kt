/*
 * Classifies a content URI as a directory, a `.yla` file or an image, and gives back its name and
 * MIME type. `getInfoSafe` is the entry point. It sends document URIs to `getInfoFromDocument` and
 * all other URIs to a content-resolver query. Unsupported kinds and some failures come back as
 * null.
 */
package app.documents

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.documentfile.provider.DocumentFile
import app.ui.intent.CursorUtils
import app.util.AppContextHolder
import java.util.Locale
import rs.core.file.FileUtils
import rs.core.p

object DocumentInfoResolver {
    private val context: Context
        get() = AppContextHolder.getContext()

    /**
     * Returns null unless the display name's extension or the MIME type marks the row as yla or
     * image. Both flags can end up set. A null cursor or an empty result also gives null.
     */
    private fun queryCursorInfo(context: Context, uri: Uri): DocumentInfo? {
        var isCached = false
        val info = DocumentInfo()
        var name: String? = ""
        var mimeType: String? = null
        val cursor: Cursor? = context.contentResolver.query(uri, null, null, null, null)
        cursor?.let {
            if (cursor.moveToFirst()) {
                name = CursorUtils.getStringByColumn(cursor, MediaStore.MediaColumns.DISPLAY_NAME)
                mimeType = CursorUtils.getStringByColumn(cursor, MediaStore.MediaColumns.MIME_TYPE)
                val displayName = name
                if (!displayName.isNullOrEmpty()) {
                    // Lowercasing makes the check case-insensitive, so "photo.JPG" becomes
                    // "photo.jpg" and sets image.
                    val lowerName = displayName.lowercase(Locale.getDefault())
                    if (lowerName.endsWith(".yla")) {
                        info.yla = true
                        isCached = true
                    } else if (lowerName.endsWith(".jpeg") || lowerName.endsWith(".jpg") || lowerName.endsWith(".png")) {
                        info.image = true
                        isCached = true
                    }
                }
                // A matching MIME type marks yla even when the name has no `.yla` extension.
                if ("application/yowindow" == mimeType) {
                    isCached = true
                    info.yla = true
                }
                if (FileUtils.isImageMimeType(mimeType)) {
                    isCached = true
                    info.image = true
                }
            }
            cursor.close()
        }
        if (!isCached) return null
        // A row that matched only by MIME type may have a null name, which is stored as "".
        info.name = name ?: ""
        info.mimeType = mimeType
        return info
    }

    /**
     * Returns null when the DocumentFile lookup or its exists() check fails, or when the name is null.
     */
    private fun getInfoFromDocument(context: Context, uri: Uri): DocumentInfo? {
        val documentFile = DocumentFile.fromSingleUri(context, uri)
        if (documentFile == null || !documentFile.exists()) return null
        val info = DocumentInfo()
        info.directory = documentFile.isDirectory
        info.name = documentFile.name ?: return null
        info.mimeType = documentFile.type
        // Directories are returned whatever their name, before any extension check.
        if (documentFile.isDirectory) return info
        val name = info.name.lowercase(Locale.getDefault())
        if(name.endsWith(".yla") ) {
            info.yla = true
            return info
        }
        if (name.endsWith(".jpeg") || name.endsWith(".jpg") || name.endsWith(".png")) {
            info.image = true
            return info
        }
        // Any other file extension is treated as unsupported.
        return null
    }


    @JvmStatic
    fun getInfoSafe(uriString: String): DocumentInfo? {
        val uri = Uri.parse(uriString)
        try {
            // On a SecurityException or IllegalStateException the error is logged or printed and
            // null is returned.
            return if (DocumentFile.isDocumentUri(context, uri)) getInfoFromDocument(context, uri) else queryCursorInfo(context, uri)
        } catch (e: SecurityException) {
            e.printStackTrace()
            p("DocumentsApiUtils", "getInfoSafe: error opening $uri")
            p("DocumentsApiUtils", "getInfoSafe: error $e")
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            // An IllegalArgumentException gives null on Android Q and later, but is rethrown on
            // older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return null
            throw e
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        return null
    }
}
