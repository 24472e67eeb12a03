/*
 * Extends the landscape zip download so that, once its files are in place, a Spine object is
 * loaded from the target folder's atlas and skeleton files. The load runs inside a deferred task
 * on the landscape's thread controller, added as a child. spineObject is set only when that load
 * succeeds and was not cancelled, and stays null otherwise.
 */
package app.landscape4

import rs.core.task.DeferredTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.lib.mp.spine.RsSpineManager
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineObjectLoadTask

open class LandscapeSpineLoadTask(
    landscape: LandscapeView2,
    val spineManager: RsSpineManager,
    private val atlasPath: String,
    private val skelPaths: Array<String>, fileName: String,
    priority: Int
) : LandscapeZipDownloadTask(landscape, fileName, priority) {

    var spineObject: SpineObject? = null

    override fun onSuccess() {

        // the spine load task is built only when the deferred task runs
        val builder = object : TaskBuilder {
            override fun build(): Task2 {
                val task = SpineObjectLoadTask(spineManager, getTargetDir().path, atlasPath, skelPaths)
                task.setOnFinishCallbackFun { event ->
                    val loadTask = event.task as SpineObjectLoadTask
                    if (loadTask.isSuccess() && !loadTask.isCancelled) {
                        spineObject = loadTask.spineObject
                    }
                }
                return task
            }
        }
        val sequence = DeferredTask(landscape.threadController, builder)
        add(sequence)
    }
}
