package media

import android.net.Uri
import app.util.AppContextHolder

/**
 * What a content URI holds, read from the content resolver's MIME type.
 */
class ContentUriInfo(val mimeType: String) {
    val isImage: Boolean get() = mimeType.startsWith("image/")
    val isVideo: Boolean get() = mimeType.startsWith("video/")
}

object ContentUriResolver {
    /**
     * Null when the content resolver gives no type for the URI.
     */
    fun resolve(uri: String): ContentUriInfo? {
        val type = AppContextHolder.getContext().contentResolver.getType(Uri.parse(uri)) ?: return null
        return ContentUriInfo(type)
    }
}
