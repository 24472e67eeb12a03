/*
 * Builds and sends a share intent for a landscape, attaching a JPEG cover when one can be
 * produced. share launches a coroutine in a scope built with the Main dispatcher and reports
 * progress while it resolves a cover file on the IO dispatcher. It then turns that file into a
 * FileProvider URI and picks a link, which is a created source link unless the store is HUAWEI.
 * Finally it hands a chooser intent to onChooserCallback. A cover comes from a remote landscape's
 * stored photo, a high-res download, or a bundled low-res asset. dispose drops every callback and
 * cancels the running job.
 */
package app.cover

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.core.content.FileProvider
import app.coroutines.CoroutineContexts
import app.provider.MapFactories
import app.settings.LandscapeViewItem
import app.store.CoreModel
import app.store.StoreType
import app.ui.dialog.loadBitmap
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import i18n.Localizer
import report.ErrorReporter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import rs.core.file.FileUtils
import rs.core.p
import rs.core.severe
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import kotlin.math.roundToInt

internal class LandscapeShareController(private val context: Context) {
    private val scope = CoroutineScope(CoroutineContexts.withDispatcher(Dispatchers.Main))
    @JvmField
    var onErrorCallback: ((String?) -> Unit)? = null
    @JvmField
    var onProgressCallback: ((Boolean) -> Unit)? = null
    @JvmField
    var onChooserCallback: ((Intent) -> Unit)? = null
    /**
     * Set by share and cleared when that coroutine finishes or on dispose; a second share
     * overwrites it without cancelling the first.
     */
    private var job: Job? = null

    /**
     * Compresses the bitmap to JPEG at quality 60 in memory, then writes the bytes into
     * coverFile's parent folder under coverFile's name. The bitmap is recycled here, so callers
     * must not use it afterwards. Returns false if either compression or the write fails.
     */
    private fun saveJpeg(bitmap: Bitmap, coverFile: File): Boolean {
        getShareDir().mkdirs()
        val oos = ByteArrayOutputStream()
        var success: Boolean = bitmap.compress(Bitmap.CompressFormat.JPEG, 60, oos)
        bitmap.recycle()
        oos.flush()
        if (!success) {
            return false
        }
        val inputStream: InputStream = ByteArrayInputStream(oos.toByteArray())
        success = FileUtils.writeStream(inputStream, checkNotNull(coverFile.parentFile), coverFile.name)
        inputStream.close()
        oos.close()
        return success
    }

    /**
     * Empties the whole share folder only once it holds three or more files. For example, two
     * cached covers are kept, but a third triggers deletion of all of them, including one that may
     * then be created again.
     */
    private fun deleteOldCovers() {
        val dir: File = getShareDir()
        if (dir.exists()) {
            val files: Array<File>? = dir.listFiles()
            if (files != null && files.size >= 3) {
                for (file in files) {
                    file.delete()
                }
            }
        }
    }


    /**
     * Remote landscapes go through remoteCoverFile. Native ones try the high-res file first and
     * fall back to the bundled low-res asset when it yields null. For native landscapes the
     * cleanup runs on the caller's dispatcher, outside the IO block.
     */
    private suspend fun resolveCoverFile(landscapeItem: LandscapeViewItem): File? {
        if (!LandscapeInfo.isNative(landscapeItem.landscapeId)) {
            return withContext(Dispatchers.IO) {
                deleteOldCovers()
                remoteCoverFile(landscapeItem)
            }
        }

        deleteOldCovers()
        // try the hi-res cover first
        val premium: File? = withContext(Dispatchers.IO) { highResCoverFile(landscapeItem) }
        if (premium != null) return premium
        // try get lo-res
        return withContext(Dispatchers.IO) { lowResCoverFile(landscapeItem) }
    }

    /**
     * Puts downloaded data into it.
     * Returns true if succeeded.
     */
    private fun downloadCover(url: String, coverFile: File): Boolean {
        // NetworkPolicy.OFFLINE makes Picasso serve the request only from its disk cache, with no
        // network fetch; a null bitmap ends with false.
        val creator = Picasso.get().load(url)
            .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)

        val bitmap = creator.loadBitmap() ?: return false
        val success: Boolean = saveJpeg(bitmap, coverFile)
        if (!success) {
            p("LandscapeCoverShareController", "problem saving file " + coverFile.name)
            return false
        }
        return success
    }

    private fun getShareDir(): File {
        // Every cover written here must fall under a root configured for the FileProvider
        // authority, or getUriForFile throws.
        return File(context.externalCacheDir, "share")
    }

    private fun getRepository() = MapFactories.getSourceProvider()

    /**
     * Sends the cover image of this landscape with the share intent.
     */
    fun share(landscapeItem: LandscapeViewItem) {
        job =
            scope.launch {
                // Progress is switched on before resolving and off right after, whether or not a
                // file was found.
                onProgressCallback?.invoke(true)
                val coverFile = resolveCoverFile(landscapeItem)
                onProgressCallback?.invoke(false)
                var photoUri: Uri?
                if (coverFile != null) {
                    // getUriForFile throws when the file lies outside the provider's roots. The
                    // error callback fires only if the file exists; otherwise a missing-file
                    // exception is reported. Either way photoUri stays null, and the final branch
                    // then sends nothing.
                    try {
                        val context = context
                        val authority = MapFactories.authority
                        photoUri = FileProvider.getUriForFile(context, authority, coverFile)
                    } catch (t: Throwable) {
                        t.printStackTrace()
                        p("LandscapeCoverShareController", "shareAsync: error getting uri from FileProvider")
                        severe(t)
                        if (!coverFile.exists()) {
                            ErrorReporter.setCustomKey("cover_file", coverFile.absolutePath)
                            ErrorReporter.reportException(RuntimeException("Cover file does NOT exist"))
                        } else {
                            onErrorCallback?.invoke("Failed to find configured root")
                        }
                        photoUri = null
                    }
                } else {
                    photoUri = null
                }
                // The short download URL is the default link. For stores other than HUAWEI it is
                // replaced by the awaited source URI when that URI is not null.
                var url = StoreUtil.getShortDownloadFreeUrl()
                if (CoreModel.store != StoreType.HUAWEI) {
                    val sourceId = getRepository().createSource(landscapeItem.landscapeId)
                    val uri = sourceId.await()
                    if (uri != null) {
                        url = uri.toString()
                    } else {
                        p("LandscapeCoverShareController", "problem preparing a dynamic link")
                    }
                }

                // A null cover reports an error with no message. A cover without a URI shares
                // nothing. Only a resolved URI leads to the chooser.
                if (coverFile == null) {
                    // something went wrong
                    onErrorCallback?.invoke(null)
                } else if (photoUri != null) {
                    p("LandscapeCoverShareController", "shareAsync: sending url=" + url + ", cover=" + photoUri)
                    // Throws if the landscape id is missing from the collection.
                    val item = checkNotNull(LandscapeInfoCollection.get(landscapeItem.landscapeId))
                    launchShareIntent(item, photoUri, url)
                }

                job = null
            }
    }

    /**
     * Returns the cover file of a high res native landscape
     */
private fun highResCoverFile(landscapeItem: LandscapeViewItem): File? {
        // An existing high-res file is reused. Otherwise the cover is fetched through
        // downloadCover from the native landscape URI, and null is returned if that fails.
        val shortId = NativeLandscapeIds.findShortId(landscapeItem.landscapeId)
        val coverFile = File(getShareDir(), "${shortId}_cover.jpg")
        if (!coverFile.exists()) {
            // prepare file
            val uri = LandscapeServer.createNativeLandscapeCoverDownloadUri(landscapeItem.shortId)
            p("LandscapeCoverShareController", "prepareHighResCoverFile: uri=$uri")
            val cached = downloadCover(uri, coverFile)
            if (!cached) return null
        }

        return coverFile
    }

    /**
     * Returns the cover file of a low res native landscape
     */
    private fun lowResCoverFile(landscapeItem: LandscapeViewItem): File? {
        val shortId = NativeLandscapeIds.findShortId(landscapeItem.landscapeId)
        // The asset stream is opened even when the cached copy exists, and is closed when done.
        val sourceStream = context.assets.open("landscape/cover/$shortId.jpg")
        // The _cover_lr suffix keeps the low-res copy apart from the high-res file of the same
        // landscape; it is copied once, then reused.
        val coverFile = File(getShareDir(), "${shortId}_cover_lr.jpg")
        sourceStream.use {
            if (!coverFile.exists()) {
                val succeed = FileUtils.writeStream(sourceStream, getShareDir(), coverFile.name)
                if (!succeed) {
                    p("LandscapeCoverShareController", "problem saving file " + coverFile.name)
                    // Returning from inside use still closes the asset stream.
                    return null
                }
            }
        }
        return coverFile
    }


    /**
     * Returns the cover file of a remote landscape.
     * Uses the photo.jpg cached on disk.
     */
    private fun remoteCoverFile(landscapeItem: LandscapeViewItem): File? {
        val id = landscapeItem.landscapeId
        val shortId = LandscapeServer.parseShortId(id)
        val coverFile = File(getShareDir(), "${shortId}_cover.jpg")
        // A cover file already in the share folder is reused without checking the photo again.
        if (coverFile.exists()) return coverFile
        // copy photo file to cache Uri
        val landscapeDir = LandscapeServer.getLandscapeDirForRemoteLandscape(id)
        val photoFile = File(File(landscapeDir.path), "photo.jpg")
        if (!photoFile.exists()) {
            // couldn't open original cover
            return null
        }

        val options = BitmapFactory.Options()
        // With inJustDecodeBounds only the dimensions are read; outWidth and outHeight stay
        // negative when the file cannot be decoded.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(photoFile.absolutePath, options)
        if (options.outWidth < 0 || options.outHeight < 0) {
            // failed to decode photo file
            return null
        }

        // Photos at most 760 px tall are returned from the landscape folder itself, without being
        // copied into the share folder.
        if (options.outHeight <= 760) return photoFile

        // image is too big, scale it
        val w = (760f / options.outHeight * options.outWidth).roundToInt()
        val creator = Picasso.get().load("file://" + photoFile.absolutePath)
            .networkPolicy(NetworkPolicy.OFFLINE, NetworkPolicy.OFFLINE)
            .resize(w, 760)

        val bitmap = creator.loadBitmap() ?: return null
        val success = saveJpeg(bitmap, coverFile)
        if (success) {
            return coverFile
        }
        return null
    }

    /**
     * Launches the share intent
     */
    private fun launchShareIntent(info: LandscapeInfo, uri: Uri?, url: String) {
        // The subject joins three translated parts with " | ". The plain and HTML texts both carry
        // the translated landscape name and the link.
        val subject = Localizer.translate("YoWindow Weather") + " | " + Localizer.translate("Landscape") + " | " + Localizer.translate(checkNotNull(info.manifest.name))
        val text = (Localizer.translate("Landscape") + " \"" + Localizer.translate(checkNotNull(info.manifest.name)) + "\" " + url + "\n#" + Localizer.translate("YoWindow Weather") + "\n")
        // trimIndent drops the blank first and last lines of this template.
        val htmlText =
            ("\n            <a href=\"" + url + "\">" + Localizer.translate("Landscape") + " \"" + Localizer.translate(checkNotNull(info.manifest.name)) +
                "\"</a>\n#" + Localizer.translate("YoWindow Weather") + "\n            <br/>\n            ").trimIndent()

        val intent = Intent()
        intent.setAction(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlText)
        // The uri parameter can be null, but share only calls this method after getting a non-null
        // URI.
        if (uri != null) {
            // Uses a JPEG image MIME type when an image is attached and text/html when there is only
            // text.
            intent.setType("image/jpeg")
            intent.putExtra(Intent.EXTRA_STREAM, uri)
        } else {
            intent.setType("text/html")
        }
        // The flag goes on the inner send intent, not on the chooser that the callback receives.
        intent.setFlags(intent.getFlags() or Intent.FLAG_ACTIVITY_NEW_TASK)

        val chooser = Intent.createChooser(intent, Localizer.translate("Share"))
        onChooserCallback?.invoke(chooser)
    }

    /**
     * Callbacks are cleared before cancelling, so any part of the cancelled job that still runs
     * finds nothing to call.
     */
    fun dispose() {
        onErrorCallback = null
        onProgressCallback = null
        onChooserCallback = null
        job?.cancel()
        job = null
    }
}
