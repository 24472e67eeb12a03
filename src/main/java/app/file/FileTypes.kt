package app.file

import java.util.Locale

/** The kinds of file a user can open as a landscape, told by their extension. */
object FileTypes {
    enum class FileType {
        LANDSCAPE_ARCHIVE, IMAGE;

        fun isLandscapeArchive(): Boolean = this == LANDSCAPE_ARCHIVE
    }

    private val imageExtensions = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif")

    /** The file's kind, or null for a file that is neither a landscape archive (.yla) nor an image. */
    @JvmStatic
    fun detect(path: String): FileType? {
        val extension = path.substringAfterLast('/').substringAfterLast('.', "").lowercase(Locale.ROOT)
        if (extension == "yla") return FileType.LANDSCAPE_ARCHIVE
        if (extension in imageExtensions) return FileType.IMAGE
        return null
    }
}
