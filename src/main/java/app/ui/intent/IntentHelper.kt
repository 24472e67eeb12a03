/*
 * Builds intents for the storage access framework, for choosing a file or a directory tree, and
 * for speech recognition. It also copies the main fields between intents and finds a starting tree
 * URI for the primary volume. isSpeechAvailable checks whether any activity can handle a speech
 * request.
 */
package app.ui.intent

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.storage.StorageManager
import android.provider.DocumentsContract
import android.speech.RecognizerIntent

object IntentHelper {
  @JvmStatic
  @Suppress("DEPRECATION")
  fun createOpenDocumentIntent(): Intent {
    val openApkIntent = Intent(Intent.ACTION_OPEN_DOCUMENT)
    openApkIntent.addCategory(Intent.CATEGORY_OPENABLE)
    // The type accepts all files, and EXTRA_MIME_TYPES then narrows the picker to application and
    // image types.
    openApkIntent.type = "*/*"
    val itemNames = Bundle()
    itemNames.putStringArray(Intent.EXTRA_MIME_TYPES, arrayOf("application/*", "image/*"))
    openApkIntent.putExtras(itemNames)

    return openApkIntent
  }

  @JvmStatic
  fun createOpenTreeIntent(): Intent {
    val openDirectoryIntent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
    // EXTRA_INITIAL_URI exists only from API 26, so older devices open the picker at its default
    // location.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      openDirectoryIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse("content://com.android.externalstorage.documents/root/primary"))
    }
    // Asks for write access and for a grant that can be persisted for the chosen tree.
    openDirectoryIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    openDirectoryIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
    return openDirectoryIntent
  }

  /**
   * Copies action, extras, categories, type and data, each only when present in the source; flags
   * and component are not copied.
   */
  fun copyIntent(from: Intent, to: Intent) {
    from.action?.run { to.action = this }
    from.extras?.run { to.putExtras(from) }
    from.categories?.run { forEach { to.addCategory(it) } }
    from.type?.run { to.type = this }
    from.data?.run { to.data = this }
  }

  fun getInitialTreeUri(ctx: Context): Uri? {
    val defaultUri = Uri.parse("content://com.android.externalstorage.documents/root/primary")
    // From API 29 the primary volume's own tree intent supplies the initial URI; otherwise, or
    // when it has none, the fixed primary root is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val sm = ctx.getSystemService(Context.STORAGE_SERVICE) as StorageManager
      val volume = sm.primaryStorageVolume

      val intent = volume.createOpenDocumentTreeIntent()
      if (intent.hasExtra(DocumentsContract.EXTRA_INITIAL_URI)) {
        return intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)
      }
    }

    return defaultUri
  }

  fun createSpeechIntent(): Intent {
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
    return intent
  }

  fun isSpeechAvailable(ctx: Context): Boolean {
    val speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
    // A null result means no installed activity handles speech recognition.
    val resolveInfo = ctx.packageManager.resolveActivity(speechIntent, 0)
    return resolveInfo != null
  }
}
