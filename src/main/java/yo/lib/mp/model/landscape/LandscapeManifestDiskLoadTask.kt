package yo.lib.mp.model.landscape

import i18n.Localizer

import app.util.Clock
import app.zipdownload.ZipUtils

import rs.core.RsError
import rs.core.p
import rs.core.severe
import rs.core.file.FileLoader
import rs.core.file.LocalFile
import util.json.JsonUtils
import rs.core.task.ReloadTask

import yo.lib.mp.model.storage.UrlContent

/**
 * Runs as a ReloadTask on Clock's thread controller; result is set only when parsing succeeds.
 */
class LandscapeManifestDiskLoadTask(parentUrl: String) : ReloadTask(Clock.threadController()) {
    val parentUrl: String
    var result: LandscapeManifest? = null
        private set

    init {
        this.parentUrl = parentUrl
    }

    /**
     * Returns null when the text is not a JSON object; exceptions from LandscapeManifest.readJson
     * propagate to doRun.
     */
    private fun readJson(text: String): LandscapeManifest? {
        val json = JsonUtils.parseObject(text) ?: return null
        val manifest = LandscapeManifest()
        manifest.readJson(json)
        manifest.seal()
        return manifest
    }

    override fun doRun() {
        p("LandscapeManifestDiskLoadTask.doStart(), url=$parentUrl")
        val isLocal: Boolean = parentUrl.startsWith("file://")||parentUrl.startsWith("document://")
        val isContentPicker: Boolean = parentUrl.startsWith("content://")
        val isAssets: Boolean = parentUrl.startsWith("assets://")
        var text: String? = null
        var errorDetail: String? = null
        var errorState: String? = null
        if (isContentPicker) {
            // A content URL that is a directory is read as a folder; any other content URL is
            // opened as a zip.
            if (UrlContent.isDirectory(parentUrl)) {
               val result = UrlContent.loadTextFileAtContentUrl(parentUrl, "landscape.ywlj")
                text = result.getText()
                // On error, any text read above is discarded and the task ends.
                if (result.getError() != null) {
                    val errorMessage: String = result.getError().toString()
                    severe("LandscapeManifestDiskLoadTask, UrlContent.loadTextFileAtContentUrl error: " + errorMessage)
                    errorFinish(result.getError()!!)
                    return
                }
            } else {
                val result = ZipUtils.readEntryFromUri(parentUrl, "landscape.ywlj")
                if (result.getError() != null) {
                    severe("LandscapeManifestDiskLoadTask, Zip.loadTextFileAtContentUrl error")
                    errorFinish(result.getError()!!)
                    return
                }
                text = result.getText()
            }
        }
        else if (isAssets) text = FileLoader.readText(parentUrl + "/landscape.ywlj")
        else if (isLocal){
            // A file url names the file at its path (LocalFile reads a path).
            val path = parentUrl.removePrefix("file://")
            val dir: LocalFile = LocalFile(path)
            // A local path that is not a directory is opened as a zip file.
            if (dir.isDirectory()) {
                val file: LocalFile = LocalFile(path, "landscape.ywlj")
                // A missing manifest does not fail here: text stays null, so the null check below
                // fails with "fileNotFound" as the error id.
                if (!file.exists()) {
                    errorDetail = "File not found, path=" + file.getPath()
                    errorState = "fileNotFound"
                } else {
                    text = FileLoader.readText(file.getPath())
                }
            } else {
                val result  = ZipUtils.readEntryFromFile(dir, "landscape.ywlj")
                if (result.getError() != null) {
                    severe("LandscapeManifestDiskLoadTask, Zip.loadTextFile(file, LandscapeInfo.MANIFEST_FILE_NAME) error")
                    errorFinish(result.getError()!!)
                    return
                } else text = result.getText()
            }
        } else {
            val error: RsError = RsError(
                "error",
                """
 Unexpected scheme
 url: "$parentUrl"
 """.trimIndent()
            )
            severe("LandscapeManifestDiskLoadTask, unexpected scheme error")
            errorFinish(error)
            return
        }
        if (text == null) {
            severe("LandscapeManifestDiskLoadTask, text is null error")
            // errorState falls back to "error", and errorDetail is set only in the missing-file
            // case.
            val error = RsError(errorState ?: "error", Localizer.translate("Error"))
            error.setDetails("text is null, $errorDetail")
            errorFinish(error)
            return
        }
        try {
            // A null result means the text was not a JSON object, and the task ends with a plain
            // manifest JSON error.
            val result = readJson(text)
            result?.let { this.result = result }  ?: run {
                severe("LandscapeManifestDiskLoadTask, Manifest JSON error")
                val error = RsError("error", "Manifest JSON error")
                errorFinish(error)
                return
            }
        } catch (e: IllegalArgumentException) {
            // For a local folder the unreadable landscape.ywlj is deleted before the task fails.
            // For every source this exception ends the task with a manifest error.
            if (isLocal) {
                val dir: LocalFile = LocalFile(parentUrl.removePrefix("file://"))
                if (dir.isDirectory()) {
                    val file = LocalFile(dir.getPath(), "landscape.ywlj")
                    if (file.exists()) {
                        p("LandscapeManifestDiskLoadTask", "delete badFile: " + file.getPath())
                        file.delete()
                    }
                }
            }
            severe("LandscapeManifestDiskLoadTask, Manifest JSON error 2")
            val error = RsError("error", "Manifest JSON error: " + e.message)
            error.setLink("Verify Manifest text", "https://jsonformatter.curiousconcept.com")
            error.setDetails(e.message + ", url=" + parentUrl)
            errorFinish(error)
        }
    }
}
