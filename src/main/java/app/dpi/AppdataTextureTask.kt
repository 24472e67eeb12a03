/*
 * Loads a texture whose bitmap comes from an appdata file on a server, identified by a server path
 * and a file id. Starting or retrying builds an outer LoadTask that holds a LazyTask. The
 * LazyTask's chain runs an optional purge task and then the file download, one after the other,
 * and neither is allowed to fail. When the download ends cleanly, DownloadFinishListener records
 * the local file path. When the whole chain succeeds, MainTaskFinishListener adds a bitmap load
 * from that path to the outer task, and the loaded texture gets a Factory so an identical task can
 * be made again for it.
 */
package app.dpi

import app.util.Clock
import rs.core.file.FileTaskRunner
import rs.core.file.RadarRequestApi
import rs.core.log
import rs.core.task.LazyTask
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskResult
import rs.lib.mp.pixi.BitmapTextureLoadTaskFactory
import rs.lib.mp.pixi.MpBitmapTextureLoadTask
import rs.lib.mp.pixi.Stage2
import rs.lib.mp.pixi.Texture
import rs.lib.mp.pixi.TextureLoadTask
import yo.lib.mp.model.appdata.AppdataFileDownloadTask

class AppdataTextureTask(
        private val renderer: Stage2,
        private val serverPath:String,
        private val fileId: Long

):TextureLoadTask(){
    /**
     * Outer task of the current attempt: set by startLoadTask and cleared when it finishes or is
     * cancelled, so it is non-null only while an attempt is running.
     */
    private var loadTask:LoadTask?=null
    /**
     * Set from the download's result file before the bitmap load is queued; reading it earlier
     * throws.
     */
    private lateinit var bitmapPath:String

    init {
        // Lets doRetry be called after errorFinish, and each retry starts a fresh chain through
        // startLoadTask.
        userCanRetryAfterError = true
    }
    override fun doCancel() {
        loadTask?.let {
            // Only a running task is cancelled, but the reference is dropped either way.
            if(it.isRunning){
                it.cancel()
            }
            loadTask = null
        }
    }

    override fun doInit() {
        startLoadTask()
    }

    override fun doRetry(retry: Boolean) {
        startLoadTask()
    }

    private fun loadBitmapTexture(){
        // Passes the current texture, which Factory.create sets when this task is made for a
        // reload.
        val task = BitmapTextureLoadTaskFactory.createFromPath(renderer, bitmapPath, texture)
        task.setTextureQuality(getTextureQuality())
        task.setOnFinishCallbackFun { event ->
            onBitmapLoaded(event)
        }
        // Added as a child of the outer task, which must still be set here; if it was already
        // cleared, checkNotNull throws.
        checkNotNull(loadTask).add(task)
    }

    private fun onBitmapLoaded(event: TaskResult){
        val task = event.task as MpBitmapTextureLoadTask
        log("task.isSuccess=${task.isSuccess()}, task.error=${task.error}")
        // On failure nothing is assigned, so texture changes only after a successful bitmap load.
        if(task.isSuccess()) {
            val out = task.requireTexture()
            // Lets the texture be rebuilt later through a new AppdataTextureTask with the same
            // server path, file id and quality.
            out.setLoadRequest(Factory(out, renderer, serverPath, fileId, getTextureQuality()))
            texture = out
        }
    }

    private fun setBitmapPath(downloadTask:RadarRequestApi) {
        // Throws if the download finished without a result file.
        bitmapPath = checkNotNull(downloadTask.getResultFile()).path
    }


    private fun createDownloadTask():RadarRequestApi{
        val task = AppdataFileDownloadTask(serverPath, fileId)
        task.onFinishCallback = DownloadFinishListener(task, this)
        return task
    }


    private fun startLoadTask(){
        val task = LoadTask()
        loadTask = task
        task.setName("AppdataTextureDownloadTask.loadTask")
        task.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskResult) {
                loadTask = null
                val error = task.error
                log("loadTask.error=${task.error}, serverPath=${serverPath}, isCancelled=${task.isCancelled}")
                // A cancelled attempt is not reported, so cancelling never reaches errorFinish.
                if(task.isCancelled) return
                if(error != null){
                    errorFinish(error)
                }
            }
        }
        val mainTask = LazyTask(Clock.threadController(), object : TaskBuilder{
            override fun build(): Task2 {
                val task = LoadTask()
                task.setName("AppdataTextureDownloadTask.c")
                // The platform task, if any, runs before the file download
                val platformTask = FileTaskRunner.findPurgeTask()
                // The lookup may return null, and then the chain holds only the download.
                if(platformTask != null) {
                    task.add(platformTask, canFail = false, mode = "successive")
                }
                // Successive mode keeps the download after the purge task, and canFail = false
                // makes a failure of either step fail the chain.
                task.add(createDownloadTask(), canFail = false, mode = "successive")
                return task
            }
        })
        // This listener, not the outer task's callback, decides whether the bitmap load is queued.
        mainTask.onFinishCallback = MainTaskFinishListener(mainTask, this)
        task.add(mainTask)
        add(task)
        task.start()
    }


    class DownloadFinishListener(
            private val downloadTask:AppdataFileDownloadTask,
            private val owner:AppdataTextureTask

    ):Task2.OnFinishCallback{
        override fun onFinish(event: TaskResult) {
            // On cancel or error the path is left unset.
            if(downloadTask.isCancelled||downloadTask.error!=null) return
            owner.setBitmapPath(downloadTask)
        }
    }

    class MainTaskFinishListener(
            private val mainTask:LazyTask,
            private val owner: AppdataTextureTask
    ):Task2.OnFinishCallback{
        override fun onFinish(event: TaskResult) {
            log("mainTask.onFinishCallback(), mainTask.isSuccess=${mainTask.isSuccess()}, mainTask.isCancelled=${mainTask.isCancelled}")
            // A failed or cancelled chain queues no bitmap load; errors are reported by the outer
            // task's callback in startLoadTask.
            if(!mainTask.isSuccess()) return
            owner.loadBitmapTexture()
        }

    }

    class Factory(
        private val texture: Texture,
        private var renderer: Stage2,
        private val serverPath: String,
        private val fileId: Long,
        private val textureQuality:Int,

    ):TextureLoadTask.TextureLoadRequest(){
        override fun create(): TextureLoadTask {
            // Builds a new task with the same inputs and gives it the existing texture and
            // quality.
            val task = AppdataTextureTask(renderer, serverPath, fileId )
            task.texture = texture
            task.setTextureQuality(textureQuality)
            return task
        }

    }

}
