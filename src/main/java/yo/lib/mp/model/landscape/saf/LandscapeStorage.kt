/*
 * Turns a Storage Access Framework tree URI stored in AppOptions into a YoWindow folder with "my"
 * and "imported" subfolders, creating them when needed. initializeWithUri takes a URI permission,
 * stores the URI and builds the folders, and undoes both if the folders cannot be reached.
 * forgetCurrentStorageFolder clears the same state. initDirs caches the resolved folders in
 * storageFiles, which getDir reads, so findOrCreateDir runs initDirs before each lookup.
 * Successful storage changes are announced through LandscapeStorageNotifier.dispatchMajorChange.
 */
package yo.lib.mp.model.landscape.saf

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import documents.DocumentTreeHelper as ItemSource
import app.ui.intent.IntentHelper
import permissions.UriPermissions
import app.util.AppContextHolder
import report.ErrorReporter
import rs.core.p
import rs.core.severe
import app.init.AppInitializer
import yo.core.options.AppOptions
import yo.lib.mp.model.landscape.author.LandscapeStorageNotifier
import yo.lib.mp.model.storage.LandscapeStorageAccess
import yo.lib.mp.model.storage.YoStorage
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

class LandscapeStorage : LandscapeStorageAccess() {
  private val context: Context = AppContextHolder.getContext()
  /**
   * Only controls whether initDirs logs the URI. It becomes true after a complete initDirs run and
   * goes back to false when the URI is replaced or forgotten, so the next run logs the new URI.
   */
  private var isDirectoriesInitialized = false


  /**
   * Holds the three folders found by one initDirs run; a run whose fields stay null is discarded,
   * not cached.
   */
  private class StorageFiles {
    var yoWindowDir: DocumentFile? = null
    var importedDir: DocumentFile? = null
    var authorDir: DocumentFile? = null
  }

  /**
   * Each value is the folder name on disk. fromValue returns null for an unknown name, while the
   * companion fromString throws instead.
   */
  enum class StorageDirType(val value: String) {
    YOWINDOW("YoWindow"),
    MY("my"),
    IMPORTED("imported");

    companion object {
      fun fromValue(value: String): StorageDirType? = entries.find { it.value == value }
    }
  }

  /**
   * Set only by a successful initDirs; a failed run leaves the previous value in place.
   */
  private var storageFiles: StorageFiles? = null

  /**
   * Returns null when no URI is stored, the tree cannot be opened, or any folder cannot be
   * obtained. Each call reopens the tree and asks ItemSource.createDirectory for the folders
   * again.
   */
  private fun initDirs(): StorageFiles? {
    val result = StorageFiles()
    val uri = getStorageUri()
    if (uri == null) {
      return null
    }
    if (!isDirectoriesInitialized) {
      p(LOG_TAG, "initDirs: " + uri)
    }

    val build = Uri.parse(uri)
    val rootDir = DocumentFile.fromTreeUri(context, build)
    if (rootDir == null) {
      severe("Problem opening root dir document file")
      return null
    }

    // If the user picked a folder that is itself named YoWindow, it is used as is, so the result
    // is not YoWindow/YoWindow.
    if (rootDir.name == StorageDirType.YOWINDOW.value) {
      // the folder in storage points to yoWindow directly
      result.yoWindowDir = rootDir
      p(LOG_TAG, "initDirs: using root dir as YoWindow folder")
    } else {
      result.yoWindowDir = ItemSource.createDirectory(rootDir, StorageDirType.YOWINDOW.value)
      if (result.yoWindowDir == null) {
        severe("Error creating YoWindow dir (mkdir)")
        return null
      }
    }

    // The elvis returns never fire here, because both branches above leave yoWindowDir non-null or
    // return.
    result.authorDir = ItemSource.createDirectory(result.yoWindowDir ?: return null, StorageDirType.MY.value)
    result.importedDir = ItemSource.createDirectory(result.yoWindowDir ?: return null, StorageDirType.IMPORTED.value)
    // Both subfolders are required. A missing one is reported as the string "null", because
    // toString on a null receiver yields that text.
    if (result.authorDir == null || result.importedDir == null) {
      ErrorReporter.warn("my_dir", result.authorDir?.uri.toString())
      ErrorReporter.warn("imported_dir", result.importedDir?.uri.toString())
      severe("Failed to find or create a landscape dir")
      return null
    }
    isDirectoriesInitialized = true
    storageFiles = result
    return result
  }

  /**
   * True only when a URI with a held permission exists and a full initDirs run succeeds.
   */
  override fun isStorageDirAvailable(): Boolean {
    if (!isInitialized()) {
      return false
    }
    return findOrCreateDir(StorageDirType.YOWINDOW) != null
  }

  /**
   * Compares string prefixes: a document URI whose text starts with the cached IMPORTED folder's
   * URI counts as IMPORTED. A cached folder is used without re-running initDirs.
   */
  fun checkDirType(uri: String, type: StorageDirType): Boolean {
    if (AppOptions.storageUri() == null) {
      return false
    }
    var dir = getDir(type)
    if (dir == null) {
      dir = findOrCreateDir(type)
      if (dir == null) {
        return false
      }
    }
    return uri.startsWith(dir.uri.toString())
  }

  /**
   * The initDirs result is discarded; getDir then reads storageFiles, which that same call has
   * just set.
   */
  fun findOrCreateDir(dirType: StorageDirType): DocumentFile? {
    (initDirs() ?: return null)
    return getDir(dirType)
  }

  private fun getDir(type: StorageDirType): DocumentFile? {
    return when (type) {
      StorageDirType.YOWINDOW -> storageFiles?.yoWindowDir
      StorageDirType.IMPORTED -> storageFiles?.importedDir
      StorageDirType.MY -> storageFiles?.authorDir
    }
  }

  override fun getStorageUri(): String? {
    if (AppOptions.storageUri() == null) return null
    return AppOptions.storageUri()
  }

  @SuppressLint("NewApi")
  override fun initializeWithUri(uri: String) {
    // The permission is taken before the URI is stored. The flag is reset so that initDirs logs
    // the new URI.
    AppInitializer.ensureInitialized()
    val treeUri = Uri.parse(uri)
    UriPermissions.takePermission(context, treeUri)
    val documentFile = DocumentFile.fromTreeUri(context, treeUri)
    if (documentFile != null) AppOptions.setStorageUri(documentFile.uri.toString())
    isDirectoriesInitialized = false
    // On failure, both the stored URI and the permission are dropped, so isInitialized does not
    // report a folder whose subfolders are unusable.
    if (initDirs() == null) {
      severe("initializeWithUri: can not access storage dir")
      AppOptions.setStorageUri(null)
      UriPermissions.releasePermission(context, treeUri)
      return
    }
    LandscapeStorageNotifier.dispatchMajorChange()
  }

  override fun forgetCurrentStorageFolder() {
    // Does nothing when no URI is stored, so no event is dispatched in that case.
    val uri = getStorageUri() ?: return
    p(LOG_TAG, "forgetCurrentStorageFolder: " + uri)
    AppOptions.setStorageUri(null)
    isDirectoriesInitialized = false
    UriPermissions.releasePermission(context, Uri.parse(uri))
    LandscapeStorageNotifier.dispatchMajorChange()
  }

  /**
   * Checks SAF support, a stored URI and a held permission only; folders are not opened here.
   */
  override fun isInitialized(): Boolean {
    if (!YoStorage.isSafAvailable()) return false
    val treeUri = if (AppOptions.storageUri() != null) Uri.parse(AppOptions.storageUri()) else null
    return treeUri != null && UriPermissions.hasPermission(context, treeUri)
  }

  override fun isUsingPrimaryStorageRoot(): Boolean {
    if (AppOptions.storageUri() == null) return false
    val storageUri = checkNotNull(AppOptions.storageUri())
    // For example, the text "tree/primary%3A/document/primary%3A" decodes to
    // "tree/primary:/document/primary:" and becomes "root/primary". It is then compared with the
    // initial tree URI from IntentHelper.
    val uriString = decode(storageUri).replace("tree/primary:/document/primary:", "root/primary")
    val uri = Uri.parse(uriString)
    val rootUri = IntentHelper.getInitialTreeUri(AppContextHolder.getContext())
    return uri == rootUri
  }

  companion object {
    const val LOG_TAG = "AuthorLandscape.LandscapeStorage"

    /**
     * @param value Value to match to type
     * @return Matched type
     * @throws IllegalArgumentException if type is unknown
     */
    fun fromString(value: String): StorageDirType {
      for (type in StorageDirType.entries) {
        if (type.value == value) return type
      }
      throw IllegalArgumentException("Unknown value $value")
    }

    /**
     * Besides percent escapes, URLDecoder turns "+" into a space. UTF-8 is always supported on the
     * JVM, so the catch branch returns the input unchanged only in theory.
     */
    fun decode(str: String): String {
      return try {
        URLDecoder.decode(str, "utf-8")
      } catch (e: UnsupportedEncodingException) {
        str
      }
    }
  }
}
