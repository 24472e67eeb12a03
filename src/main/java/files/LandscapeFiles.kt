package files

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

/**
 * Hands a landscape file to other apps: a URI they may read, and the send intent that carries it.
 */
object LandscapeFiles {
    /**
     * A content landscape is shared under its own URI; a file landscape through the FileProvider of
     * the given authority.
     */
    fun getShareUri(context: Context, info: LandscapeInfo, authority: String): Uri {
        val id = checkNotNull(info.id)
        if (LandscapeInfo.isContentUrl(id)) return Uri.parse(id)
        return getFileUri(context, File(checkNotNull(Uri.parse(id).path)), authority)
    }

    fun getFileUri(context: Context, file: File, authority: String): Uri =
        FileProvider.getUriForFile(context, authority, file)

    fun createShareIntent(uri: Uri): Intent {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = LandscapeInfo.MIME_TYPE
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return intent
    }
}
