/*
 * Builds the file name of a landscape's thumbnail, always ending in ".thumb_new2". Landscapes with
 * no local path and a content URL id get a hex-encoded name; all others reuse the file name of
 * their local path, and a missing local path on a non-content id throws.
 */
package app.thumbnail

import android.net.Uri
import app.content.ContentSources
import rs.core.file.FilePath
import yo.lib.mp.model.landscape.LandscapeInfo

object ThumbnailNames {
    fun thumbnailFileName(info: LandscapeInfo): String {
        val localPath = info.localPath
        if (localPath == null && LandscapeInfo.Companion.isContentUrl(info.id)) {
            val uri = Uri.parse(info.id)
            val builder = StringBuilder()
            val uriString = uri.toString()
            val photoExtension = ContentSources.find(uriString)
            // Without a known content source the hex of the URI's last path segment is used; with
            // one, its key plus the hex of the URI's hash code.
            if (photoExtension == null) {
                val lastPathSegment = uri.lastPathSegment ?: error("Required value was null.")
                builder.append(toHex(lastPathSegment))
            } else {
                builder.append(photoExtension.key())
                builder.append("_")
                builder.append(toHex(uri.hashCode().toString()))
            }
            return builder.append(".thumb_new2").toString()
        }
        val fileName = (localPath ?: error("Required value was null."))
        val r = FilePath(fileName)
        return r.getName() + ".thumb_new2"
    }

    fun toHex(source: String): String {
        val sb = StringBuilder()
        // Each byte is written with "%x" and no padding, so "ab" gives "6162" while a byte below
        // 0x10 yields a single digit.
        for (b in source.toByteArray()) sb.append(String.format("%x", b))
        return sb.toString()
    }
}
