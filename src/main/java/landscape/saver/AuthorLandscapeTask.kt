/*
 * Produces a landscape archive as a load task: doInit adds one child actor that runs
 * LandscapeArchiveSaver on the task's LandscapeInfo, and the child's finish signal copies the
 * saver's file into archiveFile. Save errors are logged and passed to severe rather than thrown.
 */
package landscape.saver

import rs.core.p
import rs.core.severe
import rs.core.task.Actor
import rs.core.task.LoadTask
import rs.core.task.TaskResult
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

class AuthorLandscapeTask(val landscapeInfo: LandscapeInfo) : LoadTask() {

    var archiveFile: File? = null
        private set

    override fun doInit() {
        val archiveSaveTask = SaveArchiveTask()
        archiveSaveTask.onFinishSignal.add {
            onArchiveSaved(this, archiveSaveTask, it)
        }
        add(archiveSaveTask)
    }

    private fun onArchiveSaved(task: AuthorLandscapeTask, saveTask: SaveArchiveTask, result: TaskResult) {
        task.archiveFile = saveTask.getArchiveFile()
        p("AuthorLandscape", "landscape archive saved to ${saveTask.getArchiveFile()}")
    }

    inner class SaveArchiveTask : Actor() {

        private var archiveFile: File? = null

        override fun doRun() {
            val saver = LandscapeArchiveSaver(landscapeInfo)
            try {
                saver.save()
            }
            catch (e: Exception) {
                p("AuthorLandscape", "save error!!!")
                severe(e)
            }
            // Runs after a caught error too, so archiveFile ends up null when save threw before
            // recording its file.
            setArchiveFile(saver.archiveFile)
        }

        fun getArchiveFile(): File? = archiveFile

        fun setArchiveFile(file: File?) {
            archiveFile = file
        }

    }
}
