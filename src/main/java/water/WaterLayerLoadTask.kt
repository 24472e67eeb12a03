/*
 * Downloads the water layer's normal map, wave animation data and foam, noise and ice images, then
 * applies them to a WaterLayer. doInit defers the download set to the clock's thread, where the
 * usage marks are written and the subtasks are built. The normal map is loaded as soon as its own
 * download succeeds. The animation data waits until the whole task succeeds, and the layer
 * refreshes either way.
 */
package water

import app.zipdownload.ZipDownloadTask
import rs.core.event.Event
import rs.core.task.DeferredTask
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskBuilder
import rs.core.task.TaskResult
import app.util.Clock
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.appdata.AppdataServer

class WaterLayerLoadTask(val waterLayer: WaterLayer) : LoadTask() {
    private val serverUrl = getServerUrl()
    private val appdataDir = "appdata/water"
    /**
     * normalTask and animTask are assigned only inside the builder, so the finish handlers rely on
     * build having already run.
     */
    private lateinit var normalTask: ZipDownloadTask
    private lateinit var animTask: ZipDownloadTask

    private fun markWaterFileUsage() {
        Clock.threadController().checkThread()
        val model = YoModel
        val maxAge = 604800000L
        model.appdataRepo.markFileUsage("water/anim_0", maxAge)
        model.appdataRepo.markFileUsage("water/normal_0", maxAge)
    }

    /**
     * Runs when the normal download finishes. A failed download leaves the ripple texture
     * unloaded.
     */
    private fun onNormalTaskFinish(e: Event) {
        if (normalTask.isSuccess()) {
            // apply the normal map on the layer's thread
            waterLayer.threadController.post(::applyNormalMap)
        }
    }

    private fun applyNormalMap() {
        val task = normalTask
        // The texture path is the download's target directory plus the file name from the water
        // config.
        waterLayer.loadTexture(WaterLayer.TextureSlot.RIPPLE, task.getTargetDir().getPath() + "/" + waterLayer.getWaterConfig().normals)
    }

    private fun registerLayerTask() {
        waterLayer.landscapeView.landscape.addContentTask(this)
    }

    override fun doFinish(e: TaskResult) {
        if (isSuccess()) {
            // The animation data is read from the anim download's target directory only when the
            // whole task succeeded.
            waterLayer.loadGeoWavesAnimationData(animTask.getTargetDir().getPath())
        }

        // The refresh runs on failure too, so the layer still updates with whatever loaded.
        waterLayer.refresh()

        super.doFinish(e)
    }

    override fun doInit() {
        val builder = object : TaskBuilder {
            override fun build(): Task2 {
                // This runs where markWaterFileUsage's thread check expects, because the builder
                // is handed to a DeferredTask bound to the clock's thread controller.
                markWaterFileUsage()
                val subtask = LoadTask()
                subtask.name = "WaterLayerLoadTask.c"
                normalTask = NormalDownloadTask(serverUrl, appdataDir)
                normalTask.setOnFinishCallbackFun(::onNormalTaskFinish)
                subtask.add(normalTask)
                animTask = AnimDownloadTask(serverUrl, appdataDir)
                subtask.add(animTask)
                val millisecondsPerDay = 86400000
                // Each image is downloaded with an age of 7 days (7 × 86400000 ms), the same value
                // used for the usage marks.
                subtask.add(AppdataFileDownloadTask("water/foam_0.jpg", (7 * millisecondsPerDay).toLong()))
                subtask.add(AppdataFileDownloadTask("water/noise_0.jpg", (7 * millisecondsPerDay).toLong()))
                subtask.add(AppdataFileDownloadTask("water/ice_0.jpg", (7 * millisecondsPerDay).toLong()))
                return subtask
            }
        }

        add(DeferredTask(Clock.threadController(), builder))
    }

    override fun doStart() {
        super.doStart()
        // Registering with the landscape is posted to the layer's own thread instead of running
        // here.
        waterLayer.threadController.post(::registerLayerTask)
    }

    companion object {
        fun getServerUrl(baseServerUrl: String? = null): String {
            val host = AppdataServer.getServerUrl(baseServerUrl)
            return "$host/water"
        }
    }

    class NormalDownloadTask(serverUrl: String, appdataDir: String) : ZipDownloadTask("normal", 0, serverUrl, appdataDir) {
        /**
         * The server directory is rebuilt from whatever base URL the download supplies, giving
         * host plus "/water".
         */
        override fun buildServerDir(baseServerUrl: String?): String {
            return WaterLayerLoadTask.getServerUrl(baseServerUrl)
        }
    }

    class AnimDownloadTask(serverUrl: String, appdataDir: String) : ZipDownloadTask("anim", 0, serverUrl, appdataDir) {
        override fun buildServerDir(baseServerUrl: String?): String {
            return WaterLayerLoadTask.getServerUrl(baseServerUrl)
        }
    }
}
