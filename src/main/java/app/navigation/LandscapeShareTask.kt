/*
 * Produces a share Intent for a landscape as a LoadTask built from chained child tasks. A child
 * Actor first checks whether the landscape id names a directory. A directory is packed by
 * AuthorLandscapeTask and its archive is shared through a FileProvider URI. Otherwise
 * LandscapeShareController builds the intent from the landscape info. shareIntent stays null when
 * the archive task yields no file.
 */
package app.navigation

import android.content.Intent
import app.util.AppContextHolder
import files.LandscapeFiles as FileShareHelper
import landscape.saver.AuthorLandscapeTask
import photo2.PhotoLandscapeHelper
import rs.core.p
import rs.core.task.Actor
import rs.core.task.LoadTask
import yo.lib.mp.model.landscape.LandscapeInfo
import java.io.File

class LandscapeShareTask(val landscapeInfo: LandscapeInfo) : LoadTask() {

    var shareIntent: Intent? = null
        private set


    override fun doInit() {
        val task = createShareCheckTask()
        // The finish handler reads the Actor's Boolean result and may add a second child to this
        // task.
        task.onFinishSignal.add { this.onSharingTypeResolved(task.getResult() as Boolean) }
        add(task)
    }

    private fun createShareCheckTask(): Actor {
        return object : Actor() {

            private var result: Boolean = false

            override fun getResult(): Any? = result

            override fun doRun() {
                // The landscape must have an id, or checkNotNull throws. result stays false until
                // this runs.
                result = PhotoLandscapeHelper.isLandscapeDirectory(checkNotNull(landscapeInfo.id))
            }
        }
    }

    private fun buildLandscapeIntent() {
        this.shareIntent = LandscapeShareController.buildFileUriIntent(AppContextHolder.getContext(), landscapeInfo)
    }

    private fun onSharingTypeResolved(isDir: Boolean) {
        p("AuthorLandscape", "sharing landscape type isDir=$isDir")
        if (isDir) {
            val task = AuthorLandscapeTask(landscapeInfo)
            task.onFinishSignal.add { onEvent2 ->
                val archiveFile = task.archiveFile
                // A null archive leaves shareIntent null without raising an error here.
                if (archiveFile != null) {
                    buildFileIntent(archiveFile)
                }
            }
            this.add(task)
        } else {
            buildLandscapeIntent()
        }
    }

    private fun buildFileIntent(file: File) {
        this.shareIntent = FileShareHelper.createShareIntent(
            FileShareHelper.getFileUri(AppContextHolder.getContext(), file, "yo.app.fileprovider")
        )
    }
}
