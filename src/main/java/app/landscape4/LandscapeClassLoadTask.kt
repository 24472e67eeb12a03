/*
 * Loads a landscape by id. doInit looks up a builder in the scene registry and falls back to the
 * default landscape id when none is found. It then runs a task that syncs the landscape info. When
 * that task succeeds, ClassLoadFinishListener builds the landscape, initializes it and adds its
 * preload task as a child. doFinish logs the load time, and it disposes the landscape if the task
 * was cancelled after loading.
 */
package app.landscape4

import app.thunder.LandscapeContext
import app.util.Clock
import rs.core.log
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskResult
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo

class LandscapeClassLoadTask(context: LandscapeContext, landscapeId: String) :
    LandscapeHolder(context, landscapeId) {
    private lateinit var glInfo: LandscapeInfo
    private var landscapeLoaded = false

    init {
        setName("LandscapeClassLoadTask, landscapeId=$landscapeId")
    }

    override fun doInit() {
        super.doInit()
        val infoProvider = context.sceneRegistry
        var factory = infoProvider.getBuilder(landscapeId)
        if (factory == null) {
            severe("landscape not found, id=$landscapeId")
            // From here on the fallback id replaces the requested one, so LandscapeInfo and the
            // log use the default id.
            landscapeId = YoModel.landscapeManager.getDefaultLandscapeId()
            factory = infoProvider.getBuilder(landscapeId)
                ?: throw IllegalStateException("landscape not found landscapeId=" + landscapeId + ", defaultLandscapeId=" + YoModel.landscapeManager.getDefaultLandscapeId())
        }
        glInfo = LandscapeInfo(landscapeId)
        val info = glInfo
        val task = info.syncToMainInfo()
        // The callback is attached before the task is added, so it is in place however soon the
        // task finishes.
        task.onFinishCallback = ClassLoadFinishListener(task, this, factory)
        add(task, false)
    }

    override fun doFinish(e: TaskResult) {
        super.doFinish(e)
        if (landscapeLoaded) {
            val renderer = landscape.getRenderer()
            val info = checkNotNull(landscape.getInfo())
            log("[" + renderer.name + "] \"" + info.manifest.name + "\" landscape load time: " + (Clock.now() - startMs) / 1000.0f + " sec")
        }
        // landscapeLoaded is true only after initialize ran, so a landscape that was never
        // initialized is not disposed here.
        if (isCancelled && landscapeLoaded) {
            landscape.dispose()
        }
    }

    class ClassLoadFinishListener(
        private val task: Task2,
        private val owner: LandscapeClassLoadTask,
        private val factory: () -> Any?
    ) : Task2.OnFinishCallback {
        override fun onFinish(event: TaskResult) {
            // A failed sync builds nothing and leaves landscapeLoaded false, so doFinish neither
            // logs nor disposes.
            if (!task.isSuccess()) return
            owner.landscape = factory.invoke() as LandscapeView2
            // If the built landscape or the renderer is already disposed, initialization is
            // skipped and landscapeLoaded stays false.
            if (owner.landscape.isDisposed || owner.context.renderer.disposed) {
                return
            }
            // initialize requires the synced info to hold at least one view.
            check(!owner.glInfo.views.isEmpty())
            owner.landscape.initialize(owner.context, owner.glInfo)
            owner.landscapeLoaded = true
            val task = owner.landscape.createPreloadTask()
            // The preload task becomes a child of the owning load task.
            owner.add(task, false)
        }
    }

}
