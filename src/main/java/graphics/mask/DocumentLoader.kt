package graphics.mask

import android.content.Context
import android.net.Uri
import java.io.InputStream

/**
 * Opens the landscape documents of the storage folder through the content resolver.
 */
class DocumentLoader(private val context: Context) {
    /**
     * Null when the document can't be opened.
     */
    fun openStream(uri: Uri): InputStream? = context.contentResolver.openInputStream(uri)
}
