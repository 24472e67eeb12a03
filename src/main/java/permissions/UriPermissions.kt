/*
 * Takes, releases and checks persisted grants on a picked folder's URI through the content
 * resolver, always with read and write together, so a grant counts only when it holds both.
 */
package permissions

import android.content.Context
import android.content.Intent
import android.net.Uri

/** The read and write access to a folder the user picked, kept across restarts. */
object UriPermissions {
    private const val FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION

    /**
     * Throws SecurityException unless the URI was granted persistably with these flags.
     */
    fun takePermission(context: Context, uri: Uri) {
        context.contentResolver.takePersistableUriPermission(uri, FLAGS)
    }

    fun releasePermission(context: Context, uri: Uri) {
        context.contentResolver.releasePersistableUriPermission(uri, FLAGS)
    }

    fun hasPermission(context: Context, uri: Uri): Boolean =
        context.contentResolver.persistedUriPermissions.any { it.uri == uri && it.isReadPermission && it.isWritePermission }
}
