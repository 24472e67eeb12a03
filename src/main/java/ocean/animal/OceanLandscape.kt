/*
 * Ocean landscape. doInit builds the camera view, the water layer on that camera, the ocean life
 * part (plus an egg when the egg hunt is on), a seagull birds part and the reflection.
 * onBeforeAttach sets the projector, configures the water layer from custom JSON and device
 * quality, and inserts the layer at the bottom of the root container. onAfterAttach adds the
 * reflection and the sky's mirror image, then applies the custom JSON keys "sand", "fishAndShips"
 * and "ice". populatePreload downloads the ocean sound pack and a sinking sound under a 2000 ms
 * timeout. Info changes, track changes and shots rebuild or refresh the life part.
 */
package ocean.animal

import android.os.Build
import seasons.BirdsPart
import config.FeatureFlags as DeviceInfo
import gl.Projector
import gpu.GpuInfo
import app.landscape4.MpColors as ColorScheme
import app.landscape4.LandscapeReflection
import app.landscape4.LandscapeView
import app.landscape4.LandscapeView2
import landscape.RootPart
import rs.core.file.FileRef
import util.json.JsonUtils
import rs.core.task.BuildTask
import rs.core.task.CompositeTask
import rs.core.task.LoadTask
import rs.core.task.Task
import rs.core.task.TaskBuilder
import rs.core.task.TimeoutTask
import rs.lib.mp.pixi.GlCapabilities
import app.util.Clock
import water.WaterLayer
import water.WaterLayerLoadTask
import water.OceanSoundLayer as WaterSound
import yo.lib.mp.model.appdata.AppdataFileDownloadTask
import yo.lib.mp.model.landscape.LandscapeInfoDelta
import kotlin.math.max

class OceanLandscape : LandscapeView2() {
    /** The landscape's view, set up at init: the water's camera. */
    private lateinit var camera: LandscapeView

    /**
     * Created in doInit; every later hook reads it, so doInit has to run before them.
     */
    lateinit var waterLayer: WaterLayer

    lateinit var life: OceanLifePart

    private lateinit var birds: BirdsPart

    lateinit var reflection: LandscapeReflection

    /**
     * Set only after the sound pack downloads; dispose cancels it, and it stays null if the
     * download failed.
     */
    var soundLoadTask: WaterSound.OceanLoadTask? = null

    /**
     * Stays null unless the sinking-sound download succeeds.
     */
    var sinkingSoundFile: FileRef? = null

    /**
     * Copied from the "fishAndShips" key (default true); it controls both the birds and the life
     * part.
     */
    private var isFishAndShipsVisible = false

    /**
     * Throws IllegalStateException when the landscape has no info. The birds are added or removed
     * only when the wanted state differs from whether they have a parent, so repeated calls never
     * add them twice.
     */
    private fun applyCustomJson() {
        val info = checkNotNull(getInfo())
        val customJson = info.customJson
        val sand = JsonUtils.getBoolean(customJson, "sand", true)
        waterLayer.setSandVisible(sand)
        isFishAndShipsVisible = JsonUtils.getBoolean(customJson, "fishAndShips", true)
        if (isFishAndShipsVisible != (birds.parent != null)) {
            if (isFishAndShipsVisible) {
                rootPart.addChild(birds)
            } else {
                rootPart.removeChild(birds)
            }
        }
        val ice = JsonUtils.getBoolean(customJson, "ice", false)
        waterLayer.setIceVisible(ice)
    }

    private fun updateLifeVisibility() {
        // Life is hidden when fish and ships are turned off, or in winter with visible ice; for
        // example, "fishAndShips" true with ice in winter removes it.
        val isFrozen = context.season.id == "winter" && waterLayer.isIceVisible()
        val isLifeVisible = isFishAndShipsVisible && !isFrozen
        if (isLifeVisible == (life.parent != null)) {
            return
        }
        if (isLifeVisible) {
            rootPart.addChild(life)
            return
        }
        rootPart.removeChild(life)
    }

    override fun doDispose() {
        waterLayer.dispose()
        // The cancel is posted to the main thread, so it runs after dispose returns and reads
        // soundLoadTask at that time.
        Clock.mainThread().post { soundLoadTask?.cancel() }
        super.doDispose()
    }

    override fun doInit() {
        // The order matters: the water layer needs the camera, and the life part needs the water
        // layer.
        camera = LandscapeView(this)
        setView(camera)
        camera.setOffset(0f, 0f)
        camera.setZoomOffset(1f)
        waterLayer = WaterLayer(camera)
        life = OceanLifePart(waterLayer)
        rootPart.addChild(life)
        // The egg floats among the life, with the hunt on at init (as the Airport's eggs).
        if (context.eggHuntModel.isEnabled) life.addChild(OceanEggPart())
        birds = BirdsPart(300f, "birds", "life")
        // Birds fly between altitudes -100 and 0 and are added unconditionally here;
        // applyCustomJson may remove them once the info is read.
        birds.setMinAltitude(-100f)
        birds.species = "seagull"
        birds.setMaxAltitude(0f)
        rootPart.addChild(birds)
        reflection = LandscapeReflection(context)
        if (context.mode == 4) {
            getBounds().updateFromMpColors(ColorScheme(-12029034, -9660233, -9261852))
        }
    }

    override fun onBeforeAttach() {
        // The parts read the projector as they attach (the vessel speeds).
        val projector = Projector()
        projector.setFieldOfView(25f)
        // The camera sits at the negative view height on z, with a 25° field of view.
        projector.setCameraZ(-getViewHeight().toFloat())
        projector.setViewHeight(getViewHeight())
        setProjector(projector)
        val info = checkNotNull(getInfo())
        val customJson = info.customJson
        // These are the same keys and defaults that applyCustomJson reads later, so the first
        // frame already matches the info.
        val sand = JsonUtils.getBoolean(customJson, "sand", true)
        val ice = JsonUtils.getBoolean(customJson, "ice", false)
        val container = rootPart.getContainer()
        val layer = waterLayer
        layer.setReflection(reflection)
        layer.x = 0f
        layer.y = 0f
        layer.setSize(getViewWidth(), getViewHeight())
        // Quality controls waves, sparkles and foam; caustics also need GL major version 3 or
        // higher, so high quality on GL 2 keeps waves but drops caustics.
        val isHighQuality = isHighQualityWater()
        layer.setWavesEnabled(isHighQuality)
        layer.setSandVisible(sand)
        layer.setShoreVisible(false)
        layer.setSkyReflectionEnabled(true)
        layer.setSparklesEnabled(isHighQuality)
        layer.setFoamEnabled(isHighQuality)
        layer.setCausticsEnabled((GlCapabilities.INSTANCE.getGlMajorVersion() >= 3) and isHighQuality)
        layer.setIceVisible(ice)
        // Index 0 draws the water behind every other part in the root container.
        container.addChildAt(layer, 0)
    }

    override fun onAfterAttach() {
        // The reflection goes at index 0 of the landscape, and the camera's sky is added to it as
        // one reflected object.
        addChildAt(reflection, 0)
        val sky = camera.getSkin()
        val skyReflection = LandscapeReflection.Reflection(sky)
        reflection.addReflection(skyReflection)
        applyCustomJson()
        updateLifeVisibility()
    }

    override fun populatePreload(parent: LoadTask) {
        val preloadTask = CompositeTask()
        preloadTask.name = "OceanLandscape.preloadTask"
        val landscapeContext = context
        // The tasks are built on the main-thread clock when the BuildTask starts.
        val buildTask = BuildTask(Clock.mainThread(), object : TaskBuilder {
            override fun build(): Task {
                val mainTask = CompositeTask()
                mainTask.name = "Ocean.main"
                val soundDownloadTask = WaterSound.createAppdataPack()
                soundDownloadTask.onFinishCallbackFun = {
                    if (soundDownloadTask.isSuccess()) {
                        // The sound layer task is started from the download callback and is not
                        // added to mainTask, so the preload does not wait for it. Its result is
                        // applied only if the landscape is not yet disposed, the task succeeded
                        // and at least one loop loaded.
                        val loadTask = WaterSound.createLayerTask(
                            landscapeContext,
                            FileRef(soundDownloadTask.getTargetDir().getPath())
                        )
                        loadTask.onFinishCallbackFun = {
                            if (!isDisposed && loadTask.isSuccess() && loadTask.loops.isNotEmpty()) {
                                val layer = waterLayer
                                val sound = WaterSound(landscapeContext, loadTask)
                                sound.setLoop(true)
                                layer.setSound(sound)
                            }
                        }
                        loadTask.start()
                        soundLoadTask = loadTask
                    }
                }
                mainTask.add(soundDownloadTask)
                val sinkingSoundTask: Task =
                    AppdataFileDownloadTask("landscape/ocean/titanic_sinking_0.ogg", 604800000L)
                sinkingSoundTask.onFinishCallbackFun = {
                    val task = it.task as AppdataFileDownloadTask
                    if (task.isSuccess()) {
                        sinkingSoundFile = task.resultFile
                    }
                }
                mainTask.add(sinkingSoundTask)
                return mainTask
            }
        })
        // Once it starts, the build task registers itself as a content task.
        buildTask.onStartSignal.add { addContentTask(buildTask) }
        preloadTask.add(buildTask)
        preloadTask.add(WaterLayerLoadTask(waterLayer))
        // Preloading gives up waiting after 2000 ms.
        parent.add(TimeoutTask(2000L, preloadTask))
    }

    override fun takeShot(shotId: String, callback: () -> Unit) {
        // The sprites are cleared and the starting vessels respawned before the callback, which
        // runs synchronously.
        life.clearSprites()
        life.spawnStartingVessels()
        callback()
    }

    override fun onInfoChanged(delta: LandscapeInfoDelta) {
        applyCustomJson()
        updateLifeVisibility()
    }

    override fun onTrackChanged(trackId: String) {
        // Old sprites are cleared before the life part reacts to the new track.
        life.clearSprites()
        life.onTrackChanged(trackId)
    }

    override fun onContentReady() {
        updateLifeVisibility()
    }

    companion object {
        /**
         * Returns false on Android below N. On screens whose longer side is at least 1400 px, it
         * also returns false when the known GPU reports GL below 3.0; an unknown GPU (null) does
         * not block it. Example: a 1080×1920 screen with GL 2.0 gives false.
         */
        fun isHighQualityWater(): Boolean {
            val device = DeviceInfo
            var isSupported = true
            if (device.isAndroid() && device.sdkInt() < Build.VERSION_CODES.N) {
                isSupported = false
            }
            if (max(device.screenWidth, device.screenHeight) >= 1400) {
                val gpu = GpuInfo.current()
                if (gpu != null && gpu.glVersion < 3.0f) {
                    return false
                }
            }
            return isSupported
        }
    }
}
