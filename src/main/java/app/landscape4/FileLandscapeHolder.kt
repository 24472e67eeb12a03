/*
 * Builds a photo landscape from a URL as a loading task. On init it asks the context's photo
 * landscape factory for the view, initializes it with a freshly made info and manifest, and queues
 * the view's own preload task as a child. The finished view is exposed through landscape, and a
 * cancelled load disposes it.
 */
package app.landscape4

import config.FeatureFlags
import app.thunder.LandscapeContext
import rs.core.task.TaskResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeManifest

class FileLandscapeHolder(context: LandscapeContext, private val url: String) : LandscapeHolder(context, url) {

    init {
        // Construction is checked to be on the renderer's thread before anything else runs.
        context.renderer.threadController.checkThread()

        name = "PhotoLandscapeLoadTask, uri:" + url
    }

    @Override
    override fun doFinish(e: TaskResult) {
        super.doFinish(e)
        // When the task was cancelled, the view built in doInit is disposed here.
        if (isCancelled) {
            landscape.dispose()
        }
    }

    @Override
    override fun doInit() {
        super.doInit()
        val createLandscape = context.photoLandscapeFactory
            ?: throw IllegalStateException("LandscapeContext.photoLandscapeFactory is not set")

        val landscape = createLandscape(url) as LandscapeView2
        val landscapeInfo = createLandscapeInfo()
        landscape.initialize(context, landscapeInfo)

        val preloadTask = landscape.createPreloadTask()
        preloadTask.progressable = false
        add(preloadTask, false)

        this.landscape = landscape
    }

    private fun createLandscapeInfo(): LandscapeInfo {
        val k = FeatureFlags.getScale()
        val landscapeInfo = LandscapeInfo(url)
        val manifest = LandscapeManifest()
        val view = manifest.defaultView
        view.wantSky = true
        // The size scales a 1024 by 768 base, so with a scale of 1.5 the view is 1536 by 1152.
        view.width = (1024 * k).toInt()
        view.height = (768 * k).toInt()
        landscapeInfo.setManifest(manifest)
        return landscapeInfo
    }
}
