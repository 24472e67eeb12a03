/*
 * Downloads a versioned zip named fileName_versionIndex.zip from a server directory that
 * subclasses build, unpacks it into a folder fileName_versionIndex, and deletes other versions.
 * doInit creates a RadarRequestApi child whose builder makes the inner DownloadTask. That task
 * first looks for an unpacked copy in the main or the extra load directory; failing that it
 * downloads, extracts, checks the file count and purges. onSuccess runs when the child ends
 * successfully.
 */
package app.zipdownload

import app.http.transfer.UrlProvider
import i18n.Localizer
import rs.core.RsError
import rs.core.file.FsEntry
import rs.core.file.FileTaskRunner
import rs.core.file.RadarRequestApi
import rs.core.file.RecentItemSource
import rs.core.file.StoragePaths
import report.ErrorReporter
import rs.core.p
import rs.core.severe
import rs.core.task.LoadTask
import kotlin.jvm.internal.Ref

abstract class ZipDownloadTask : LoadTask {
    /**
     * The three-argument constructor leaves this unset, and reading it then throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var serverDirUrl: String

    val fileName: String

    /**
     * Names that must exist inside the unpacked folder for it to count as cached; null adds no
     * requirement.
     */
    var extraFiles: List<String>? = null

    private val versionIndex: Int

    private val localDirPath: String

    /**
     * Set in doInit, so getTargetDir throws before init.
     */
    private lateinit var zipDownloadTask: RadarRequestApi

    /**
     * Copied onto the child in doInit, so it must be set before init.
     */
    var manual: Boolean = false

    protected open fun onSuccess() {}

    constructor(fileName: String, versionIndex: Int, serverDirUrl: String, localDirPath: String) {
        name = "ZipDownloadTask()"
        // A pending purge task, if one exists, is added as a child ahead of the download child
        // that doInit adds.
        FileTaskRunner.findPurgeTask()?.let { add(it, false, "successive") }
        this.fileName = fileName
        this.versionIndex = versionIndex
        this.serverDirUrl = serverDirUrl
        this.localDirPath = localDirPath
    }

    constructor(fileName: String, versionIndex: Int, localDirPath: String) {
        name = "ZipDownloadTask()"
        FileTaskRunner.findPurgeTask()?.let { add(it, false, "successive") }
        this.fileName = fileName
        this.versionIndex = versionIndex
        this.localDirPath = localDirPath
    }

    private fun buildDomainUrl(scheme: String? = null): String {
        // For example, with server dir D, fileName "trees" and versionIndex 3, the URL is
        // "D/trees_3.zip".
        return buildServerDir(scheme) + "/" + fileName + "_" + this.versionIndex + ".zip"
    }

    protected abstract fun buildServerDir(scheme: String?): String

    override fun doInit() {
        val taskLocal = RadarRequestApi(FsEntry(StoragePaths.root, localDirPath))
        // The main URL uses a null scheme. The download task's URL provider passes a domain
        // through the same builder.
        taskLocal.setUrl(buildDomainUrl())
        taskLocal.manual = manual
        taskLocal.setBuilder({ createDownloadTask() })
        // When an alternate storage root exists, the same relative path under it becomes the extra
        // load directory.
        val extraLoadDir = StoragePaths.altRoot
        if (extraLoadDir != null) {
            taskLocal.extraLoadDir = FsEntry(extraLoadDir, localDirPath)
        }
        taskLocal.setOnFinishCallbackFun {
            if (taskLocal.isSuccess()) {
                onSuccess()
            }
        }
        zipDownloadTask = taskLocal
        add(taskLocal)
    }

    /**
     * Valid only after the master task has been built and isCached has set targetDir; otherwise
     * the cast or the lateinit read throws.
     */
    fun getTargetDir(): FsEntry = (zipDownloadTask.masterTask as DownloadTask).targetDir

    private fun createDownloadTask(): RecentItemSource {
        val downloadTask = DownloadTask()
        downloadTask.setDomainUrlProvider(object : UrlProvider() {
            override fun buildUrl(domain: String): String {
                return buildDomainUrl(domain)
            }
        })
        return downloadTask
    }

    override fun doStart() {
        FileTaskRunner.register(this)
        super.doStart()
    }

    private inner class DownloadTask : RecentItemSource() {
        lateinit var targetDir: FsEntry

        // An already unpacked, complete copy in the main or the extra load dir skips the download
        override fun isCached(): Boolean {
            // For example "trees_3", the same name that reportUnzipError deletes.
            val dirName = "" + fileName + "_" + this@ZipDownloadTask.versionIndex
            targetDir = FsEntry(getDir().getPath(), dirName)
            if (this.targetDir.exists()) {
                // The main folder counts only when it is not empty and holds every extra file.
                val names = checkNotNull(this.targetDir.listFiles())
                val listSize = names.size
                if (listSize != 0 && extraFilesExist(this.targetDir)) {
                    return true
                }
            }
            var storageNextDir = resolveExtraLoadDir()
            var dir = this.targetDir
            if (storageNextDir != null) {
                dir = FsEntry(storageNextDir.getPath(), dirName)
            }
            // Here the extra dir is not checked for emptiness. Without an extra dir, nothing more
            // is checked.
            if (storageNextDir != null && dir.exists() && this.extraFilesExist(dir)) {
                // Points targetDir, and so getTargetDir, at the copy in the extra directory.
                targetDir = dir
                return true
            }
            // On false, targetDir stays the main folder, and the download is unpacked there.
            return false
        }

        private fun extraFilesExist(dir: FsEntry): Boolean {
            extraFiles?.let {
                for (v in it) {
                    if (!FsEntry(dir.getPath(), v).exists()) {
                        return false
                    }
                }
            }
            return true
        }

        override fun onDownloadFinish() {
            var file = checkNotNull(getResultFile())
            p("SpriteTreeFileDownloadClientTask.onDownloadTaskFinish(), zipUrl: " + file)
            if (!this.targetDir.exists()) {
                this.targetDir.mkdirs()
            }
            this.extractZip(file)
        }

        private fun extractZip(zipFile: FsEntry) {
            var counter = Ref.IntRef()
            // Each entry name goes through checkOutputFile, which counts it or reports an error.
            var errorResult = ZipUtils.unzip(zipFile, this.targetDir, { outFileName: String ->
                this.checkOutputFile(counter, outFileName)
            })
            // The error path has already deleted the zip and the folder and finished the task with
            // an error.
            if (errorResult != null) {
                this.reportUnzipError(checkNotNull(errorResult.message), checkNotNull(errorResult.details))
                return
            }
            // For example, 5 accepted entries require exactly 5 listed files. A mismatch throws
            // and keeps the zip.
            if (checkNotNull(this.targetDir.listFiles()).size != counter.element) throw IllegalStateException("Check failed.")
            zipFile.delete()
            this.purgeOldFiles()
        }

        // Rejects a zip entry that would overwrite an existing file, counts the accepted ones
        private fun checkOutputFile(filesCount: Ref.IntRef, outFileName: String): String? {
            val outFile = FsEntry(this.targetDir.getPath(), outFileName)
            // An existing file aborts the whole unzip, deleting the zip and this version's folder
            // and failing the task.
            if (outFile.exists()) {
                this.reportUnzipError("file already exists", "outFileName=" + outFileName)
                return null
            }
            filesCount.element += 1
            return outFileName
        }

        private fun reportUnzipError(message: String, details: String) {
            severe("SpriteTreeServerLoadTask.unzipFiles(), " + message + ", zipUrl=" + getResultFile() + ", " + details)
            var zipFile = checkNotNull(getResultFile())
            zipFile.delete()
            var targetDir = FsEntry(getDir().getPath(), "" + fileName + "_" + versionIndex)
            if (targetDir.exists()) {
                targetDir.delete()
            }
            // The message shown to the user is localized. The technical details go only to the
            // severe log line.
            errorFinish(RsError("error", Localizer.translate("Landscape load error")))
        }

        private fun purgeOldFiles() {
            this.purgeOldVersions()
        }

        // Deletes entries named after this file but carrying another version index
        private fun purgeOldVersions() {
            var fNames = getDir().listFiles() ?: return
            for (f in fNames) {
                var name = f.getName()
                val s = name
                p("file: " + f.getName())
                // Only names starting with fileName are checked. With fileName "trees" and
                // versionIndex 3, "trees_2.zip" gives "2" and is deleted, "trees_3" is kept, and
                // "trees_x" is reported.
                if (s.indexOf(this@ZipDownloadTask.fileName) != 0) {
                    continue
                }
                // Skips fileName plus the single separator character.
                var length = this@ZipDownloadTask.fileName.length + 1
                val versionIndexString = s.substring(length)
                length = versionIndexString.indexOf(".")
                var value = if (length != -1) {
                    versionIndexString.substring(0, length)
                } else {
                    versionIndexString
                }
                try {
                    var versionIndex = value.toInt()
                    if (this@ZipDownloadTask.versionIndex != versionIndex) {
                        p("old version file detected, name=" + s + ", purging...")
                        f.delete()
                    }
                } catch (e: NumberFormatException) {
                    ErrorReporter.report(IllegalStateException("Unexpected versionIndex, name=" + s + ", versionIndexString=" + value))
                }
            }
        }
    }
}
