package app.navigation

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import app.store.CoreModel

/**
 * The debug menu's "Root domain" item: puts the root domain the app talks to on the clipboard.
 */
object ClipboardHelper {
    fun copyToClipboard(context: Context) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("rootDomain", CoreModel.getCurrentHost()))
    }
}
