package yo.lib.mp.model.landscape

import app.zipdownload.FileTaskFactory
import rs.core.log
import rs.core.task.Task2

class LandscapeFileRepository : LandscapeDiskRepository("AuthorLandscape.LandscapeFileRepository") {
    fun dirPath(landscapeId: String): String {
        return landscapeId.replace("file://", "")
    }

    override fun saveFile(id: String, fileName: String, text: String): Task2 {
        log("AuthorLandscape.LandscapeFileRepository", "saving " + fileName + " for " + id)
        return FileTaskFactory.createWriteTask(dirPath(id) + "/" + fileName, text)
    }

    /**
     * Writes the bytes to the same path form as the text variant.
     */
    override fun saveFile(id: String, data: ByteArray, fileName: String, mimeType: String): Task2 {
        log("AuthorLandscape.LandscapeFileRepository", "saving " + fileName + " for " + id)
        return FileTaskFactory.createWriteTask(dirPath(id) + "/" + fileName, data)
    }

    override fun acquireNewId(): AcquireNewLandscapeIdTask {
        return AcquireNewFileLandscapeIdTask()
    }

    override fun deleteLandscape(landscapeId: String): Task2 {
        return LandscapeDiskRepository.AsyncDeleteFileStorageLandscapeTask(landscapeId)
    }
}
