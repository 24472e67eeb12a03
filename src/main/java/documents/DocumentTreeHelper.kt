package documents

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.util.AppContextHolder

/** Opens a folder the user granted through the storage access framework and finds its files. */
object DocumentTreeHelper {
    /** The folder of a tree uri; null when the uri is no tree the app can open. */
    fun getTreeFile(uri: Uri): DocumentFile? =
        try {
            DocumentFile.fromTreeUri(AppContextHolder.getContext(), uri)
        } catch (e: IllegalArgumentException) {
            null
        }

    fun findFile(tree: DocumentFile, fileName: String): DocumentFile? = tree.findFile(fileName)
}
