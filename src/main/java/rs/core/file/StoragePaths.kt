package rs.core.file

import app.util.AppContextHolder
import java.io.File

/**
 * The app's storage folders and the URLs that name files in them: "file://" is a plain path,
 * "cache://" is under the cache folder, "document://" is under the documents folder, and a relative
 * path is under the files folder [root].
 */
object StoragePaths {
    private const val DOCUMENTS_DIR = "documents"

    @JvmStatic
    val root: String
        get() = AppContextHolder.getContext().filesDir.absolutePath

    /**
     * The external files folder, when the device has one.
     */
    @JvmStatic
    val altRoot: String?
        get() = AppContextHolder.getContext().getExternalFilesDir(null)?.absolutePath

    @JvmStatic
    fun cacheRoot(): String = AppContextHolder.getContext().cacheDir.absolutePath

    @JvmStatic
    fun getDocumentPath(id: String): String = root + "/" + DOCUMENTS_DIR + "/" + id.removePrefix("document://")

    @JvmStatic
    fun resolvePath(url: String): String {
        return when {
            url.startsWith("file://") -> url.removePrefix("file://")
            url.startsWith("cache://") -> cacheRoot() + "/" + url.removePrefix("cache://")
            url.startsWith("document://") -> getDocumentPath(url)
            url.startsWith("/") -> url
            else -> root + "/" + url.substringAfter("://")
        }
    }

    @JvmStatic
    fun exists(url: String): Boolean {
        if (url.startsWith(FileRef.ASSETS_PREFIX)) return FileRef(url).exists()
        return File(resolvePath(url)).exists()
    }
}
