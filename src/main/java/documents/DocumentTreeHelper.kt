package documents

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import app.util.AppContextHolder

/**
 * Opens a folder the user granted through the storage access framework, finds its files and makes
 * its folders.
 */
object DocumentTreeHelper {
    /** The folder of a tree uri; null when the uri is no tree the app can open. */
    fun getTreeFile(uri: Uri): DocumentFile? =
        try {
            DocumentFile.fromTreeUri(AppContextHolder.getContext(), uri)
        } catch (e: IllegalArgumentException) {
            null
        }

    fun findFile(tree: DocumentFile, fileName: String): DocumentFile? = tree.findFile(fileName)

    fun findChild(dir: DocumentFile, name: String): DocumentFile? = dir.findFile(name)

    /** The folder [name] in [parent], created when it is missing; null when it can't be made. */
    fun createDirectory(parent: DocumentFile, name: String): DocumentFile? =
        parent.findFile(name)?.takeIf { it.isDirectory } ?: parent.createDirectory(name)
}
