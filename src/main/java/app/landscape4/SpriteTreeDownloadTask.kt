/*
 * Downloads and loads a sprite tree for a landscape. doInit, and doRetry on a retry, wrap a
 * LoadTask in a MainThreadTask on the Clock thread. LoadTask first waits for any running file
 * purge, then downloads the zip together with its png and bin files, and on success loads the tree
 * from disk on the renderer thread. When LoadTask succeeds, the disk task's spriteTree is copied
 * into this task. While a banner is shown, tasks are tracked by zip URL so that loading the same
 * file twice in parallel can be reported.
 */
package app.landscape4

import report.ErrorReporter
import app.util.AdsState
import app.util.Clock
import rs.core.RsError
import rs.core.event.EventDispatcher
import rs.core.file.DirFile
import rs.core.file.FileTaskRunner
import rs.core.file.StoragePaths
import rs.core.formatStackTrace
import rs.core.log
import rs.core.task.CompositeTask
import rs.core.task.MainThreadTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskResult
import rs.lib.mp.pixi.SpriteTreeDiskLoadTask
import rs.lib.mp.pixi.SpriteTreeTask
import java.util.concurrent.ConcurrentHashMap

class SpriteTreeDownloadTask(
    val landscape: LandscapeView2,
    fileName: String,
    private val fileIndex: Int,
    dirUrl: String,
    dirPath: String
) : SpriteTreeTask(landscape.getRenderer()) {
    private val dirFile: DirFile
    var cacheVersion: Int = 0
    /**
     * Built on first read (doInit's setName), so cacheVersion must be set before then. For
     * example, dirUrl "d", fileName "f", fileIndex 3 and cacheVersion 5 give "d/f_3.zip?5"; with
     * cacheVersion 0 the result is "d/f_3.zip".
     */
    private val zipUrl by lazy { "${dirUrl}/${fileName}_${fileIndex}.zip" + if (cacheVersion != 0) "?$cacheVersion" else "" }
    private var altDirFile: DirFile?
    val fileName = fileName
    private var mainThreadTask: MainThreadTask? = null
    private var stageName: String? = null
    @JvmField
    var changeEvent = EventDispatcher<Any?>()
    /**
     * Passed as-is to SpriteTreeDiskLoadTask when the disk load is built.
     */
    var progress = 2

    /**
     * A distinct JVM name keeps this function from clashing with the setter generated for the
     * progress property.
     */
    @JvmName("assignProgress")
    fun setProgress(value: Int) {
        progress = value
    }

    /** The lowest and highest texture level the pack is taken for (OceanLifePart: 2 to 12); nothing shown reads them. */
    private var minLevel = 0
    private var maxLevel = 0

    fun setMinLevel(value: Int) {
        minLevel = value
    }

    fun setMaxLevel(value: Int) {
        maxLevel = value
    }

    /**
     * Captures the stack at creation so that a later parallel-load report can include it.
     */
    private var creationStack: RuntimeException? = null

    companion object {
        // Running downloads by zip URL, used to report the same file being loaded twice in parallel
        private val pendingTasks: MutableMap<String, SpriteTreeDownloadTask> = ConcurrentHashMap()
    }

    init {
        // The task must be constructed on the renderer's thread.
        renderer.threadController.checkThread()
        val storagePaths = StoragePaths
        dirFile = DirFile(storagePaths.root, dirPath)
        val altRoot = storagePaths.altRoot
        // Without an alternative storage root, altDirFile is null.
        altDirFile = if (altRoot != null) DirFile(altRoot, dirPath) else null
        if (AdsState.bannerShown) {
            creationStack = RuntimeException()
            stageName = checkNotNull(renderer.stage).name
        }
        // Marks an error of this task as one the user may retry.
        userCanRetryAfterError = true;
    }

    override fun doFinish(e: TaskResult) {
        super.doFinish(e)
        if (AdsState.bannerShown) {
            pendingTasks.remove(zipUrl)
        }
        if (isCancelled) {
            val mainThreadTask = mainThreadTask
            // Only a main-thread task that is still running is cancelled.
            if (mainThreadTask != null && mainThreadTask!!.isRunning) {
                log("Before mainThreadTask.cancel()")
                mainThreadTask!!.cancel()
            }
        }
        // Cleared so that a later doRetry does not see a finished task as running.
        mainThreadTask = null
    }

    override fun doInit() {
        setName("SpriteTreeDownloadTask(), " + zipUrl)
        val stage = checkNotNull(renderer.stage)
        if (AdsState.bannerShown) {
            creationStack = RuntimeException()
            stageName = stage.name
            pendingTasks[zipUrl]?.let {
                // A pending task with the same URL counts as a duplicate only when its renderer
                // has the same hash code.
                if (it.renderer.hashCode() == renderer.hashCode()) {
                    val log = ErrorReporter
                    log.put("stageName", stageName)
                    log.put("zipUrl", zipUrl)
                    log.put("pending.finished", it.isFinished)
                    log.put("pending.cancelled()", it.isCancelled)
                    log.put("pending.error", "" + it.error)
                    log.put("renderer.hash", renderer.hashCode())
                    log.put("pending.renderer.hash", it.renderer.hashCode())
                    val stack = it.creationStack
                    if (stack != null) {
                        log.put("pending.stack", formatStackTrace(stack, true))
                    }
                    log.report(IllegalStateException("BETA SpriteTreeDownloadTask launched for the same file in parallel"))
                }
            }
            // Replaces any earlier entry for the same URL.
            pendingTasks[zipUrl] = this
        }
        val task = MainThreadTask(Clock.threadController, LoadTaskBuilder())
        task.name = "SpriteTreeDownloadTask.mainThreadTask, zipUrl=$zipUrl"
        // Cancellation of the inner task spreads to this task, unless this task is already
        // cancelled.
        task.onFinishCallback = Task2.OnFinishCallback {
            if (!isCancelled && task.isCancelled) {
                cancel()
            }
        }
        add(task)
        mainThreadTask = task
    }

    override fun doRetry(manual: Boolean) {
        // Retrying while the previous main-thread task still runs throws instead of starting a
        // second one.
        error = null
        if (mainThreadTask != null && mainThreadTask!!.isRunning) {
            throw IllegalStateException("mainThreadTask is running.")
        }
        // The manual flag reaches the zip download through the new LoadTask.
        val builder = LoadTaskBuilder().apply { setManual(manual) }
        val task = MainThreadTask(Clock.threadController, builder)
        task.name = "SpriteTreeDownloadTask.doRetry().mainThreadTask, zipUrl=$zipUrl"
        task.onFinishCallback = Task2.OnFinishCallback {
            if (!isCancelled && task.isCancelled) {
                cancel()
            }
        }
        add(task)
        mainThreadTask = task
    }

    override fun toString(): String {
        return super.toString() + ", zipUrl=" + zipUrl

    }

    private inner class LoadTaskBuilder : TaskBuilder {
        private var manual = false

        fun setManual(value: Boolean) {
            manual = value
        }

        override fun build(): Task2 {
            return LoadTask(manual)
        }
    }

    /**
     * Runs on the Clock thread. It optionally waits for a purge, downloads the zip and loads the
     * sprite tree from disk.
     */
    private inner class LoadTask(private val manual: Boolean) : CompositeTask() {
        private var pendingTask: MainThreadTask? = null

        private fun setPendingTask(task: MainThreadTask) {
            pendingTask = task
        }

        private fun addDiskLoadTask() {
            FileTaskRunner.register(this)
            val zipDownloadTask = LandscapeZipDownloadTask(landscape, fileName, fileIndex)
            // Besides the zip, the download is given fileName.png and fileName.bin as extra files.
            zipDownloadTask.extraFiles = listOf(fileName + ".png", fileName + ".bin")
            zipDownloadTask.manual = manual
            zipDownloadTask.onFinishCallback = Task2.OnFinishCallback { event ->
                val zipDownloadTask = event.task as LandscapeZipDownloadTask
                // A failed download adds no disk load, so pendingTask stays null.
                if (!zipDownloadTask.isSuccess()) return@OnFinishCallback
                // Once the renderer is disposed the load task ends with an error rather than
                // building a tree.
                if (renderer.disposed) {
                    errorFinish(RsError("error", "Error"))
                    return@OnFinishCallback
                }
                val builder: TaskBuilder = object : TaskBuilder {
                    override fun build(): Task2 {
                        // The tree is read from the download's target directory joined with "/"
                        // and its file name.
                        return SpriteTreeDiskLoadTask(renderer, zipDownloadTask.getTargetDir().path + "/" + zipDownloadTask.fileName, progress)
                    }
                }
                // The disk load runs on the renderer's thread.
                val task = MainThreadTask(renderer.threadController, builder)
                add(task)
                setPendingTask(task)
            }
            add(zipDownloadTask)
        }

        private fun onPurgeFinished() {
            startLoad()
        }

        private fun logWaitPurgeStart(event: TaskResult) {
            log("waitPurgeTask.onStart()")
        }

        private fun startLoad() {
            addDiskLoadTask()
        }

        /**
         * Returns null when no purge is running. Otherwise the load starts from the purge's single
         * finish callback, not from doInit.
         */
        private fun waitPurgeTask(): Task2? {
            val task = FileTaskRunner.findPurgeTask()
            task ?: return null
            task.onStartSignal.add { logWaitPurgeStart(it) }
            task.onFinishSignal.addOnce {
                log("waitPurgeTask.onFinish()")
                onPurgeFinished()
            }
            return task
        }

        override fun doInit() {
            setName("LoadTask(), fileName=$fileName")
            val waitPurgeTask = waitPurgeTask()
            // With a purge running, only the purge task is added here, and the download is added
            // after it finishes.
            if (waitPurgeTask != null) {
                this.add(waitPurgeTask)
                return
            }
            addDiskLoadTask()
        }

        override fun doStart() {
            super.doStart()
            // Listeners on changeEvent are notified with null when loading starts.
            changeEvent.dispatch(null)
        }

        override fun doFinish(e: TaskResult) {
            super.doFinish(e)
            if (isSuccess()) {
                // Success means the download succeeded and a disk load was added, so pendingTask
                // is set at this point.
                val task = checkNotNull(pendingTask).getTarget()
                spriteTree = (task as SpriteTreeDiskLoadTask).spriteTree
                // A null tree despite success is reported along with the disk task's error and
                // state.
                if (spriteTree == null) {
                    val log = ErrorReporter
                    log.put("diskLoadTask.error", task.error?.toString())
                    log.put("diskLoadTask.isSuccess", task.isSuccess())
                    log.put("diskLoadTask.isStarted", task.isStarted)
                    log.report(java.lang.IllegalStateException("spriteTree is null, while isSuccess"))
                }
            }
            // Cleared whatever the outcome, so the finished disk task is no longer held.
            pendingTask = null
        }
    }
}
