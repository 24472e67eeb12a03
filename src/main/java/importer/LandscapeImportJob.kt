package importer

import android.net.Uri
import app.bitmap.BitmapHelper
import app.documents.DocumentInfoResolver
import app.file.FileTypes
import app.util.AppContextHolder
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
        val read = ReadTask(uri)
        add(read)
        read.onFinishSignal.once { if (read.isSuccess()) write(read) }
    }

    private fun write(read: ReadTask) {
        val repo = YoModel.landscapeManager.diskRepo
        val idTask = repo.acquireNewId()
        add(idTask)
        idTask.onFinishSignal.once {
            val id = idTask.getId()
            if (id == null) {
                errorFinish(RsError("error", "acquireNewId() failed"))
                return@once
            }
            val info = LandscapeInfo(id)
            info.setManifest(read.manifest)
            val writes = LoadTask()
            for ((name, bytes) in read.files) {
                writes.add(repo.saveFile(id, bytes, name, URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"))
            }
            writes.add(repo.saveFile(id, LandscapeInfo.MANIFEST_FILE_NAME, info.manifest.serializeToString()))
            writes.onFinishSignal.once {
                if (!writes.isSuccess()) return@once
                LandscapeInfoCollection.getOrNull(id)?.setManifest(info.manifest) ?: LandscapeInfoCollection.put(info)
                landscapeId = id
                log("LandscapeImportJob", "imported $uri as $id")
            }
            add(writes)
        }
    }

    /** Reads the document: its landscape files and its manifest. */
    private class ReadTask(private val uri: String) : Actor() {
        val files = LinkedHashMap<String, ByteArray>()
        var manifest = LandscapeManifest()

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
            manifest.type = LandscapeInfo.TYPE_PICTURE
            manifest.defaultView.isOutlineBlurRequired = true
            val photoData = PhotoData(LandscapeInfo("#temp").also { it.setManifest(manifest) })
            photoData.uri = Uri.parse(uri)
            photoData.isFullSize = true
            PhotoLandscapeHelper(AppContextHolder.getContext()).loadPhoto(photoData)
            manifest = checkNotNull(photoData.landscapeInfo).manifest
            files[LandscapeInfo.PHOTO_FILE_NAME] = checkNotNull(photoData.sourceBytes)
            photoData.mask?.let { files[LandscapeInfo.MASK_FILE_NAME] = BitmapHelper.compressToPng(it) }
            photoData.bitmap?.recycle()
        }
    }
}
