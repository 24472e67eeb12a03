/*
 * String helpers that take the extension, last segment and parent directory out of file paths and
 * URLs, plus normalization and a URL test. getFileExtension builds on getFileName, and
 * requireParentPath builds on getParentPath. getFileName and getParentPath first cut off
 * everything from the first "?" and accept both "/" and "\" as separators. getBaseName looks only
 * at "/" and keeps any query.
 */
package rs.core.file

object PathUtils {
    @JvmStatic
    fun getFileExtension(path: String?): String? {
        if (path == null) return null
        val fileName = getFileName(path) ?: return null
        // Example: "a/b.tar.gz?x=1" gives the file name "b.tar.gz" and the extension "gz"; a name
        // starting with a dot, such as ".bashrc", gives "bashrc".
        val pos = fileName.lastIndexOf(".")
        if (pos == -1) return null
        return fileName.substring(pos + 1)
    }

    @JvmStatic
    fun getBaseName(path: String?): String? {
        if (path == null) return null
        val pos = path.lastIndexOf("/")
        if (pos == -1) return path
        return path.substring(pos + 1)
    }

    @JvmStatic
    fun getParentPath(path: String?): String? {
        if (path == null) return null
        var noParams: String = path
        val posParams = noParams.indexOf("?")
        if (posParams != -1) {
            noParams = noParams.substring(0, posParams)
        }
        val pos = maxOf(
            noParams.lastIndexOf("/"),
            noParams.lastIndexOf("\\")
        )
        // завершающий разделитель отбрасывается, родитель ищется заново
        if (pos != -1 && pos == noParams.length - 1) {
            noParams = noParams.substring(0, pos)
            val pos2 = maxOf(
                noParams.lastIndexOf("/"),
                noParams.lastIndexOf("\\")
            )
            // Example: "a/b/" gives "a", while "a/" gives null; "/x" skips this branch with pos 0
            // and yields an empty string.
            if (pos2 == -1) return null
            return noParams.substring(0, pos2)
        }
        if (pos == -1) return null
        return noParams.substring(0, pos)
    }

    /**
     * The path with "." and ".." segments and doubled separators taken out, "/" as separator.
     */
    @JvmStatic
    fun normalize(path: String): String {
        return java.io.File(path).normalize().path.replace('\\', '/')
    }

    @JvmStatic
    fun isUrl(path: String?): Boolean {
        return path != null && path.indexOf("://") != -1
    }

    @JvmStatic
    fun requireParentPath(path: String): String {
        // checkNotNull throws IllegalStateException when getParentPath finds no usable separator,
        // e.g. for "file.txt".
        return checkNotNull(getParentPath(path))
    }

    fun getFileName(pathIn: String?): String? {
        if (pathIn == null) return null
        var noParams: String = pathIn
        val posParams = noParams.indexOf("?")
        if (posParams != -1) {
            noParams = noParams.substring(0, posParams)
        }
        val pos = noParams.lastIndexOf("/").coerceAtLeast(
            noParams.lastIndexOf("\\")
        )
        if (pos != -1) {
            return noParams.substring(pos + 1)
        }
        return noParams
    }
}
