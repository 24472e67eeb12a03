package importer

import android.net.Uri
import app.bitmap.BitmapHelper
import app.documents.DocumentInfoResolver
import app.file.FileTypes
import app.util.AppContextHolder
import app.util.Clock
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.URLConnection
import java.util.zip.ZipInputStream
import photo2.PhotoData
import photo2.PhotoLandscapeHelper
import rs.core.RsError
import rs.core.log
import rs.core.task.Actor
import rs.core.task.LoadTask
import rs.core.task.ReloadTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest
import yo.lib.mp.model.landscape.LandscapeManifestIo

/**
 * Imports the landscape file at [uri] into the authored landscapes (the disk repository, "my")
 * and names the landscape it became ([landscapeId]). A landscape archive (.yla: a zip holding its
 * landscape.ywlj manifest) is unpacked into a new landscape folder; a photo becomes a new photo
 * landscape, its photo.jpg the file's bytes as they are and, for a PNG, its sky mask the photo's
 * transparent part (PhotoLandscapeHelper's rule for a picked PNG). Anything else fails the job.
 */
class LandscapeImportJob(val uri: String) : LoadTask() {
    var landscapeId: String? = null
        private set

    init {
        name = "LandscapeImportJob, $uri"
    }

    override fun doInit() {
        // a child added while this task runs may start, and end, at once: its listener comes first
        val read = ReadTask(uri)
        read.onFinishSignal.once { if (read.isSuccess()) write(read) }
        add(read)
    }

    private fun write(read: ReadTask) {
        val repo = YoModel.landscapeManager.diskRepo
        val idTask = repo.acquireNewId()
        idTask.onFinishSignal.once {
            val id = idTask.getId()
            if (id == null) {
                errorFinish(RsError("error", "acquireNewId() failed"))
                return@once
            }
            val manifest = read.manifest
            for ((name, bytes) in read.files) {
                add(repo.saveFile(id, bytes, name, URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"))
            }
            add(repo.saveFile(id, LandscapeInfo.MANIFEST_FILE_NAME, manifest.serializeToString()))
            // the landscape infos live on the main thread
            val register = object : ReloadTask(Clock.mainThread()) {
                override fun doRun() {
                    val info = LandscapeInfoCollection.getOrNull(id) ?: LandscapeInfo(id).also { LandscapeInfoCollection.put(it) }
                    info.setManifest(manifest)
                }
            }
            register.onFinishSignal.once {
                landscapeId = id
                log("LandscapeImportJob", "imported $uri as $id")
            }
            add(register, false, SUCCESSIVE)
        }
        add(idTask)
    }

    /** Reads the document: its landscape files and its manifest. */
    private class ReadTask(private val uri: String) : Actor() {
        val files = LinkedHashMap<String, ByteArray>()
        lateinit var manifest: LandscapeManifest

        override fun doRun() {
            try {
                val name = DocumentInfoResolver.getInfoSafe(uri)?.let { if (it.yla) "x.yla" else if (it.image) "x.png" else null } ?: uri
                when (FileTypes.detect(name)) {
                    FileTypes.FileType.LANDSCAPE_ARCHIVE -> readArchive()
                    FileTypes.FileType.IMAGE -> readPhoto()
                    null -> throw IOException("Not a landscape file, $uri")
                }
            } catch (e: Exception) {
                errorFinish(RsError("error", "Landscape import error", e.toString()))
            }
        }

        private fun open() = AppContextHolder.getContext().contentResolver.openInputStream(Uri.parse(uri))
            ?: throw IOException("Can't open $uri")

        private fun readArchive() {
            ZipInputStream(open()).use { zip ->
                var entry = zip.nextEntry
                while (entry != null) {
                    if (!entry.isDirectory) files[entry.name] = zip.readBytes()
                    entry = zip.nextEntry
                }
            }
            val manifestBytes = files.remove(LandscapeInfo.MANIFEST_FILE_NAME) ?: throw IOException("No landscape manifest in $uri")
            manifest = LandscapeManifestIo.loadJson(ByteArrayInputStream(manifestBytes))
            if (manifest.views.isEmpty()) throw IOException("Landscape manifest not read, $uri")
        }

        private fun readPhoto() {
            manifest = LandscapeManifest()
            manifest.type = LandscapeInfo.TYPE_PICTURE
            manifest.defaultView.isOutlineBlurRequired = true
            val photoData = PhotoData(LandscapeInfo("#temp").also { it.setManifest(manifest) })
            photoData.uri = Uri.parse(uri)
            photoData.isFullSize = true
            PhotoLandscapeHelper(AppContextHolder.getContext()).loadPhoto(photoData)
            manifest = checkNotNull(photoData.landscapeInfo).manifest
            // read on the other threads, as a loaded manifest is
            manifest.seal()
            files[LandscapeInfo.PHOTO_FILE_NAME] = checkNotNull(photoData.sourceBytes)
            photoData.mask?.let { files[LandscapeInfo.MASK_FILE_NAME] = BitmapHelper.compressToPng(it) }
            photoData.bitmap?.recycle()
        }
    }
}
