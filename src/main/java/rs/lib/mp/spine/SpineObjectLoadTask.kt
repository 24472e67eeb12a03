/*
 * Loads the atlas, skeleton files and texture for one Spine object and turns them into native
 * skeleton handles, sharing the work between tasks that ask for the same data. doInit runs on the
 * renderer thread and registers the task in the manager's SpineObjectRepo under its hash. The
 * first live task for a hash starts child read tasks, while later tasks either reuse the finished
 * owner's data or wait on its finish signal. Once the data arrives, spineObjectDataReady fills the
 * SpineObject and adds a BuildSkeletonInstanceTask whose result supplies the skeleton, state and
 * state data pointers.
 */
package rs.lib.mp.spine

import app.util.Clock
import app.zipdownload.BinaryReadTask as BinaryFileLoadTask
import app.zipdownload.FileTaskFactory
import rs.core.p
import rs.core.severe
import rs.core.task.LoadTask
import rs.core.task.SignalTask
import rs.lib.mp.pixi.Stage2
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureLoadTask
import report.ErrorReporter

class SpineObjectLoadTask(private val spineManager: RsSpineManager, var folder: String, var atlasPath: String, var skelPaths: Array<String>): LoadTask() {
    /**
     * Defaults to the atlas name, so atlas "hero" loads "hero.atlas" and "hero.png" from the same
     * folder unless this is changed before doInit runs.
     */
    var texturePath = atlasPath
    lateinit var atlasData: kotlin.ByteArray
    lateinit var skeletonsData: Array<kotlin.ByteArray>
    /**
     * Repo key built from the manager pointer, the atlas path and the skeleton paths; tasks with
     * matching values register under the same entry.
     */
    val hash = SpineObject.getHash(spineManager.pointer, atlasPath, skelPaths.toList())
    var spineObject: SpineObject? = null
    lateinit var textureTask: TextureLoadTask

    /**
     * Lets a caller supply the SpineObject to fill, instead of having spineObjectDataReady create
     * one.
     */
    constructor(spineManager: RsSpineManager, folder: String, atlasPath: String, skelPaths: Array<String>, spineObject: SpineObject): this(spineManager, folder, atlasPath, skelPaths) {
        this.spineObject = spineObject
    }

    val renderer: Stage2
        get() = spineManager.renderer

    override fun doAfterFinish() {
        super.doAfterFinish()
        p("[${renderer.name}] SpineLoadTask.doFinish(), skel=${skelPaths[0]}")
        // Releases the SpineObject reference after the finish handling has run.
        spineObject = null
    }

    override fun doInit() {
        // Repo lookup, registration and child task setup run inside the renderer thread's queue
        // rather than on the calling thread.
        renderer.threadController.post {
            p("[${renderer.name}] SpineLoadTask.doInit(folder=$folder) skel=${skelPaths[0]}, texturePath=$texturePath")
            // The lookup must come before addTask, because afterwards findTask returns this task
            // or an earlier owner and no longer tells whether an entry existed.
            val task = spineManager.spineObjectRepo.findTask(hash)
            spineManager.spineObjectRepo.addTask(hash, this)
            // A cancelled earlier task is ignored and its data reloaded; the repo makes this task
            // the entry in its place.
            if (task == null || task.isCancelled) {
                // Zip archives address their entries with ":" instead of "/"
                val ending = if (folder.endsWith(".zip")) ":" else "/"
                // With folder "pack.zip" and atlasPath "hero", the reads below target
                // "pack.zip:hero.atlas" and the texture "pack.zip:hero.png"; a plain folder uses
                // "/" instead.
                val folderSlash = "$folder$ending"

                val loadTask = LoadTask()

                val atlasPath = folderSlash + atlasPath + ".atlas"
                // Child order matters: onLoadFinished reads the atlas from child 0 and the
                // skeletons from child 1 onward in skelPaths order, and the texture is added last.
                loadTask.add(FileTaskFactory.instance.createReadTask(atlasPath))

                for (path in skelPaths) {
                    loadTask.add(FileTaskFactory.instance.createReadTask(folderSlash + path))
                }
                textureTask = renderer.textureManager.load(renderer, folderSlash + texturePath + ".png", 12)
                loadTask.add(textureTask)
                loadTask.onFinishCallbackFun = { result -> onLoadFinished(loadTask) }
                this.add(loadTask)
                loadTask.start()
            }
            else {
                // A finished owner that failed cancels this task; a successful one hands over its
                // data at once, so the texture is shared with that owner.
                if (task.isFinished) {
                    if (!task.isSuccess()) {
                        this.cancel()
                    }
                    else {
                        spineObjectDataReady(task.skeletonsData, task.atlasData, task.textureTask.requireTexture())
                    }
                }
                else {
                    // Wait for the task that is already loading the same data
                    val signal = SignalTask()
                    this.add(signal)
                    // The signal child stays open until done() is called below, after the owner
                    // succeeds.
                    signal.start()
                    // When the shared task is cancelled or fails this task is cancelled too instead
                    // of loading on its own.
                    task.onFinishSignal.add { result ->
                        if (!task.isSuccess()) {
                            this.cancel()
                        }
                        else {
                            spineObjectDataReady(task.skeletonsData, task.atlasData, task.textureTask.requireTexture())
                            signal.done()
                        }
                    }

                }
            }
        }
    }

    /**
     * Handles the shared child load: cancellation drops this task's repo registration and cancels,
     * an unsuccessful load only drops the registration, and otherwise the read bytes are checked
     * and passed on.
     */
    private fun onLoadFinished(loadTask: LoadTask) {
        if (loadTask.isCancelled) {
            spineManager.spineObjectRepo.removeTask(hash)
            this.cancel()
            return
        }
        if (!loadTask.isSuccess()) {
            spineManager.spineObjectRepo.removeTask(hash)
            return
        }
        if (!loadTask.isFinished) {
            ErrorReporter.logException(IllegalStateException("Spine task is not finished"))
            this.cancel()
            return
        }
        // Bails out if the renderer's thread controller was disposed while the reads were running.
        if (renderer.threadController.isDisposed) {
            ErrorReporter.logException(IllegalStateException("Renderer disposed already unexpectedly"))
            this.cancel()
            return
        }
        val atlasData = (loadTask.children[0] as BinaryFileLoadTask).data()
        val skeletons = ArrayList<kotlin.ByteArray>()
        // Child i maps to skelPaths[i - 1] because child 0 is the atlas; the loop stops at the
        // first child that is not a BinaryFileLoadTask.
        for (i in 1 until loadTask.children.size) {
            val skelLoadTask = loadTask.children[i] as? BinaryFileLoadTask ?: break
            val data = skelLoadTask.data()
            // On a skeleton that could not be read or is too short, the already loaded texture is
            // disposed and the registration dropped before cancelling.
            if (data == null) {
                severe("[${renderer.name}] SpineLoadTask.doInit() Data read failed for: ${skelPaths[i - 1]}")
                textureTask.requireTexture().dispose()
                spineManager.spineObjectRepo.removeTask(hash)
                this.cancel()
                return
            }

            // Payloads of 16 bytes or fewer are rejected, e.g. a 16 byte file fails while 17 bytes
            // passes this check.
            if (data.size <= 16) {
                severe("[${renderer.name}] SpineLoadTask.doInit() Data is too small for: ${skelPaths[i - 1]}")
                textureTask.requireTexture().dispose()
                spineManager.spineObjectRepo.removeTask(hash)
                this.cancel()
                return
            }
            skeletons.add(data)
        }
        // These fields are set only on success, and they are what waiting tasks read through
        // task.atlasData and task.skeletonsData.
        this.atlasData = checkNotNull(atlasData)
        skeletonsData = skeletons.toTypedArray()
        spineObjectDataReady(skeletonsData, this.atlasData, this.textureTask.requireTexture())
    }

    /**
     * Called both for freshly loaded data and for data borrowed from an owner task.
     */
    private fun spineObjectDataReady(skeletonsData: Array<kotlin.ByteArray>, atlasData: kotlin.ByteArray, texture: Texture) {
        // Reuses a SpineObject given to the secondary constructor, otherwise creates one and keeps
        // it.
        val spineObject = this.spineObject ?: SpineObject(spineManager).also {
            this.spineObject = it
        }

        spineObject.atlasPath = atlasPath
        spineObject.skeletonPaths = skelPaths.toList()
        spineObject.texture = texture

        var i = 0
        for (path in skelPaths) {
            // Logs each skeleton size in decimal megabytes, e.g. 2,500,000 bytes gives "2.5 MB";
            // skeletonsData is indexed in skelPaths order.
            p("SpineObjectLoadTask skeleton $path size=" + Clock.format(skeletonsData[i].size / 1000f / 1000f, "%.1f MB"))
            i++
        }

        val buildTask = BuildSkeletonInstanceTask(spineManager, atlasPath, skelPaths, atlasData, skeletonsData)
        // The build result's cptr array is read by position: index 0 for the skeleton, 1 for the
        // state and 2 for the state data.
        buildTask.onFinishCallbackFun = { result ->
            val task = (result.task as BuildSkeletonInstanceTask)
            spineObject.skeletonHandle = task.skeletonHandle
            spineObject.skeleton.cptr = task.cptr[0]
            spineObject.state.cptr = task.cptr[1]
            spineObject.stateData.cptr = task.cptr[2]
        }
        // Added as a child after the paths and texture are stored on the SpineObject, so the
        // native pointers arrive only when the build finishes.
        this.add(buildTask)
    }

    companion object {
        var skeletonLoadCounter = 0L
        var skeletonLoadTotalMs = 0L
    }
}
