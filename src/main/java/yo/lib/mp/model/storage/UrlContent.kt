/*
 * Opens and reads documents behind content URIs through the Android content resolver, turning the
 * exceptions it catches into error results instead of throwing. openStream is the only method here
 * that calls the resolver. The content-URL helpers first resolve the tree document of a URI, then
 * find a named child in it, and pass that child's URI to openStream. loadBytes and
 * loadTextFileAtContentUrl build on those results: when no stream was obtained, they return null
 * or a ShotCatalog that carries the error.
 */
package yo.lib.mp.model.storage

import androidx.documentfile.provider.DocumentFile

import app.util.AppContextHolder

import i18n.Localizer

import report.ErrorReporter

import android.net.Uri

import documents.DocumentTreeHelper

import java.io.IOException
import java.io.InputStream

import app.ui.intent.IoUtils

import rs.core.RsError
import rs.core.file.FileUtils
import rs.core.file.ShotCatalog

object UrlContent {
    /**
     * Opens an input stream for the URI. On failure the result carries an error instead of a stream.
     */
    private fun openStream(uri: Uri): StreamResult {
        val context = AppContextHolder.getContext()
        var stream: InputStream? = null
        var error: RsError? = null
        try {
            stream = context.contentResolver.openInputStream(uri)
        } catch (e: IllegalArgumentException) {
            // Only the IllegalArgumentException path reports to ErrorReporter, and it attaches the
            // URI as an extra before the report.
            ErrorReporter.setExtra("url", uri.toString())
            ErrorReporter.report(e)
            error = RsError("error", Localizer.translate("Error"), e.message)
        } catch (e: SecurityException) {
            val details = e.message
            // A SecurityException whose message contains "Permission Denial" gets its own
            // "storageAccessDenied" id, with the message kept as details; any other
            // SecurityException falls back to the generic "error" id.
            if (details != null && details.contains("Permission Denial")) {
                error = RsError("storageAccessDenied", Localizer.translate("Storage access denied"))
                error.setDetails(details)
            } else {
                error = RsError("error", Localizer.translate("Error"), details)
            }
        } catch (e: IOException) {
            error = RsError("error", Localizer.translate("Error"), e.message)
        } catch (e: IllegalStateException) {
            error = RsError("error", Localizer.translate("Error"), e.message)
        }
        // openInputStream can return null without throwing, so a result can hold neither a stream
        // nor an error.
        return StreamResult(stream, error)
    }

    /**
     * Returns null when the tree document can't be resolved or the name isn't found in it.
     */
    fun findFileInContentUrl(uri: Uri, fileName: String): DocumentFile? {
        val treeUri = DocumentTreeHelper.getTreeFile(uri) ?: return null
        return DocumentTreeHelper.findFile(treeUri, fileName)
    }

    /**
     * Resolves the tree document of [url], looks up [fileName] inside it and opens that file.
     *
     * If either document can't be found, an error result is returned.
     */
    fun openStreamForFileAtContentUrl(url: String, fileName: String): StreamResult {
        val uri: Uri = Uri.parse(url)
        return openStreamForFileAtContentUrl(uri, fileName)
    }

    fun openStreamForFileAtContentUrl(uri: Uri, fileName: String): StreamResult {
        val treeUri = DocumentTreeHelper.getTreeFile(uri) ?: return StreamResult.error("Can't open tree uri")
        val fileUri =
            DocumentTreeHelper.findFile(treeUri, fileName) ?: return StreamResult.error("Can't open file $fileName")
        return openStream(fileUri.uri)
    }

    fun loadBytes(url: Uri): ByteArray? {
        // A failed open or a null stream both yield null here; the error from the result is
        // dropped.
        val stream = openStream(url).stream as? InputStream ?: return null
        return FileUtils.readBytes(stream)
    }

    fun loadTextFileAtContentUrl(url: String, fileName: String): ShotCatalog {
        val streamResult = openStreamForFileAtContentUrl(url, fileName)
        val stream = streamResult.stream as? InputStream ?: return ShotCatalog(
            null, streamResult.error
        )
        val text = FileUtils.readText(stream)
        // Closed quietly so that a failure while closing doesn't replace the text already read.
        IoUtils.closeQuietly(stream)
        return ShotCatalog(text, null)
    }

    fun isDirectory(url: String): Boolean {
        val uri = Uri.parse(url)
        val documentFile = DocumentFile.fromSingleUri(AppContextHolder.getContext(), uri)
        // fromSingleUri may return null, and null counts as not a directory.
        return documentFile?.isDirectory == true
    }
}
