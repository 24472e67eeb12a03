/*
 * Obtains one bitmap from BitmapManager, keyed either by a file path or by a resource id, and
 * completes as a task once the bitmap is available. doStart moves to the Clock thread and
 * registers the request. It then joins a load already running for the same key, takes a bitmap
 * BitmapManager already holds, or starts a new BitmapLoadTask. loadListener hears that load finish
 * and copies its bitmap, wallpaper colors and error into this task before finishing. Cancelling
 * detaches the listener and releases the request.
 */
package app.bitmap2

import android.app.WallpaperColors
import android.content.Context
import app.debug.DebugUtil
import app.util.Clock
import image.bitmap2.PixelBitmap
import rs.core.RsError
import rs.core.event.ChangeListener
import rs.core.log
import rs.core.task.Task2
import rs.core.task.TaskResult

open class BitmapRequestLoadTask : Task2 {
    private val context: Context?
    private var path: String? = null
    /**
     * -1 means the task is keyed by path; every BitmapManager call here branches on it.
     */
    private var resourceId = -1
    /**
     * The load being listened to, whether created here or shared with another request; cleared
     * when it reports or when the task is cancelled.
     */
    private var loadTask: BitmapLoadTask? = null
    var bitmap: PixelBitmap? = null
        private set
    /**
     * Becomes wallpaperColorsEnabled on a load this task creates.
     */
    private var preprocessed = false
    /**
     * Handed to a new BitmapLoadTask as backgroundColor; a load joined from BitmapManager keeps
     * whatever it was started with.
     */
    private var tint = 0xffffff
    var wallpaperColors: WallpaperColors? = null
        private set

    constructor(context: Context?, path: String, name: String) : super() {
        this.context = context
        this.path = path
        // For example, name "sky" and path "a.png" give the task name "sky-path=a.png".
        setName(name + "-path=" + path)
    }

    constructor(context: Context?, resourceId: Int, name: String) : super() {
        this.context = context
        this.resourceId = resourceId
        setName(name + "-resourceId=" + resourceId)
    }

    private fun prepareLoad() {
        // Runs inside blocks posted to the Clock thread controller, and assertThread checks that.
        Clock.threadController().assertThread()
        if (resourceId != -1) {
            BitmapManager.requestBitmapByResource(resourceId)
        } else {
            BitmapManager.requestBitmapByPath(checkNotNull(path))
        }
    }

    private fun findLoadedTask(): BitmapLoadTask? {
        Clock.threadController().assertThread()
        return if (resourceId != -1) {
            BitmapManager.getTaskByResource(resourceId)
        } else {
            BitmapManager.getTaskByPath(checkNotNull(path))
        }
    }

    fun setTint(tint: Int) {
        this.tint = tint
    }

    fun setPreprocessed(value: Boolean) {
        preprocessed = value
    }

    protected override fun doCancel() {
        if (BitmapManager.debugEnabled) log("BitmapRequestLoadTask.doCancel(), $name")
        // The cleanup touches state owned by the Clock thread, so it is posted there rather than
        // run on the caller's thread.
        Clock.threadController().post {
            loadTask?.let {
                it.onFinishSignal.removeListener(loadListener)
                loadTask = null
            }
            releaseBitmap()
        }
    }

    protected override fun doFinish(e: TaskResult) {
        if (BitmapManager.debugEnabled) log("BitmapRequestLoadTask.doFinish(), $name")
    }

    override fun doStart() {
        if (BitmapManager.debugEnabled) log("BitmapRequestLoadTask.doStart(), $name")
        Clock.threadController().post {
            prepareLoad()
            // If the task was cancelled meanwhile, it stops after registering, and no load is
            // attached.
            if (isCancelled) {
                return@post
            }
            // Another request for the same key may already have a load running; joining it avoids
            // starting a second one.
            val activeTask = findLoadedTask()
            if (activeTask == null) {
                bitmap = null
                val path = path
                bitmap =
                    if (path != null) BitmapManager.getBitmapByPath(path) else BitmapManager.getBitmapByResource(
                        resourceId
                    )
                if (bitmap != null) {
                    // Finishing is posted to the task's own thread controller rather than called
                    // inline, and it is skipped if the task was cancelled before it runs.
                    threadController.post { finishIfActive() }
                } else {
                    // A path wins over a resource id. A resource load needs a context, so a null
                    // context with no path is an error.
                    val loadTask = if (path != null) {
                        BitmapLoadTask(context, path)
                    } else if (context != null) {
                        BitmapLoadTask(context, resourceId)
                    } else {
                        throw IllegalStateException("Unexpected input, path=$path, context=$context")
                    }
                    loadTask.wallpaperColorsEnabled = preprocessed
                    loadTask.backgroundColor = tint
                    loadTask.onFinishSignal.addListener(loadListener)
                    this.loadTask = loadTask
                    loadTask.start()
                }
            } else {
                // Only the listener is attached here; tint and preprocessed are not applied to a
                // shared load.
                activeTask.onFinishSignal.addListener(loadListener)
                loadTask = activeTask
            }
        }
    }

    override fun toString(): String {
        return super.toString() + ", path=" + path
    }

    private fun finishIfActive() {
        if (!isCancelled) {
            done()
        }
    }

    /**
     * It removes itself from the load that fired, so each load reports to it at most once.
     */
    private val loadListener = object : ChangeListener<Any> {
        private fun onLoadFinished(value: TaskResult) {
            // An event reaching a cancelled task is ignored.
            if (isCancelled) {
                return
            }
            val finishedTask = value.task as BitmapLoadTask
            if (BitmapManager.debugEnabled) log("BitmapRequestLoadTask, LoadTask.onLoadFinish(), $name, cancelled=${finishedTask.isCancelled}, task=${DebugUtil.formatId(finishedTask.hashCode())}")
            finishedTask.onFinishSignal.removeListener(this)
            if (finishedTask.isCancelled) {
                // A cancelled load fails this task with a "Cancelled" error.
                errorFinish(RsError("error", "Cancelled"))
                return
            }
            val loadedBitmap = finishedTask.bitmap
            val error = finishedTask.error
            // A load must end with a bitmap or an error; if both are null, this throws
            // IllegalStateException.
            check(error != null || loadedBitmap != null) { "bitmap is null with no error, path=$path" }
            val colors = finishedTask.wallpaperColors
            // The values are captured now and applied later on the task's thread controller.
            threadController.post { finishLoad(loadedBitmap, colors, error) }
        }

        private fun finishLoad(loadedBitmap: PixelBitmap?, colors: WallpaperColors?, e: RsError?) {
            loadTask = null
            bitmap = loadedBitmap
            wallpaperColors = colors
            // An error wins over a bitmap. A success after cancellation still stores the bitmap
            // but does not call done().
            if (e != null) {
                errorFinish(e)
            } else if (!isCancelled) {
                done()
            }
        }

        override fun onEvent(value: Any) {
            onLoadFinished(value as TaskResult)
        }
    }

    /**
     * Posts the release to the Clock thread but clears bitmap at once on the calling thread.
     */
    fun releaseBitmap() {
        Clock.threadController().post {
            if (resourceId != -1) {
                BitmapManager.releaseBitmapByResource(resourceId)
            } else {
                BitmapManager.releaseBitmapByPath(checkNotNull(path))
            }
        }
        bitmap = null
    }
}
