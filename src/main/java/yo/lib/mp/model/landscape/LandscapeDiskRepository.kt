package yo.lib.mp.model.landscape

import app.util.Clock
import rs.core.task.ReloadTask
import rs.core.task.Task2
import java.io.File

/**
 * Where authored landscapes keep their files: it saves a landscape's files, gives new landscape
 * ids and deletes landscapes.
 */
abstract class LandscapeDiskRepository(val name: String) {
    abstract fun saveFile(id: String, fileName: String, text: String): Task2

    abstract fun saveFile(id: String, data: ByteArray, fileName: String, mimeType: String): Task2

    abstract fun acquireNewId(): AcquireNewLandscapeIdTask

    abstract fun deleteLandscape(landscapeId: String): Task2

    /** Deletes the folder of a "file://" landscape with all its files. */
    class AsyncDeleteFileStorageLandscapeTask(val landscapeId: String) : ReloadTask(Clock.threadController()) {
        override fun doRun() {
            val dir = File(landscapeId.removePrefix("file://"))
            if (dir.exists() && !dir.deleteRecursively()) {
                throw IllegalStateException("delete failed, $landscapeId")
            }
        }
    }
}

/** Finds an id for a new landscape; getId() is null when none could be made. */
abstract class AcquireNewLandscapeIdTask : ReloadTask(Clock.threadController()) {
    private var id: String? = null

    fun getId(): String? = id

    protected fun setId(value: String?) {
        id = value
    }
}

/** Makes a new, empty folder among the authored landscapes; the landscape id is its file URL. */
class AcquireNewFileLandscapeIdTask : AcquireNewLandscapeIdTask() {
    override fun doRun() {
        val root = File(LandscapeUtils.getAuthoredLandscapesDir().getAbsolutePath())
        root.mkdirs()
        var dir = File(root, "landscape_" + Clock.now())
        var i = 1
        while (dir.exists()) dir = File(root, "landscape_" + Clock.now() + "_" + i++)
        if (!dir.mkdirs()) return
        setId(LandscapeInfo.buildLandscapeIdForLocalAbsolutePath(dir.absolutePath))
    }
}
