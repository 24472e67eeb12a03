/*
 * Keeps the wallpaper's loading open until the host app is ready and the GL surface exists, then
 * preloads the UI atlas, textures, location and landscape before starting the wallpaper. doInit
 * adds two wait tasks, and onHostReady and onGLSurfaceCreated each complete one; whichever comes
 * second reaches glAfterHostReady, which a flag limits to one run. glPreload builds a nested load
 * task that includes the wait tasks glPreloadTask and locationTask, so it cannot end until a
 * location has been selected and the landscape has loaded. When it ends, preloadFinishListener
 * installs the atlas, keeps the landscape and starts the engine. Work moves between the main
 * thread and the engine's thread controller.
 */
package yo.wallpaper

import analytics.Analytics
import report.ErrorReporter
import app.util.Clock
import app.util.DeferredTask
import app.display.DisplayScale
import app.background.AppHost
import app.landscape4.LandscapeHolder
import app.landscape4.LandscapeHolderFactory
import app.landscape4.LandscapeView2
import app.location.GeoLocationRequestTask
import app.location.LocationManager2
import app.alarm.WallpaperOptions
import app.dpi.DpiIconResolver
import app.dpi.LandscapeStage
import time.TimeUtils
import app.util.CacheBuster
import rs.core.RsError
import rs.core.p
import rs.core.severe
import rs.core.event.ChangeListener
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.core.task.ThreadSwitchTask
import rs.core.task.WaitTask
import rs.core.thread.ThreadManager
import app.util.BuildConfig
import rs.lib.mp.pixi.UiAtlasLoadTask
import yo.lib.mp.model.YoModel

class WallpaperPreloadTask(val engine: Wallpaper.WallpaperEngine) : LoadTask() {
    private lateinit var hostReadyTask: WaitTask
    /**
     * Created by glPreload; glOnLocationKnown and the finish listener require it with
     * checkNotNull, so they must not run before glPreload.
     */
    private var preloadTasks: LoadTask? = null
    private var uiAtlasTask: UiAtlasLoadTask? = null
    private var glPreloadTask: WaitTask? = null
    private var locationTask: WaitTask? = null
    private var landscapeLoadTask: LandscapeHolder? = null
    private var surfaceCreatedTask: Task2? = null
    private var hostReady = false
    private var glAfterHostReadyCalled = false
    /**
     * Last id given to onLocationKnown, or null while no location is known; the GL steps read a
     * snapshot of it.
     */
    private var locationId: String? = null
    private var preloadLandscapeId: String? = null
    var landscape: LandscapeView2? = null

    /**
     * Runs once the whole nested preload has ended, successfully or not, and detaches itself
     * first.
     */
    private val preloadFinishListener = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskResult) {
            val preloadTask = checkNotNull(preloadTasks)
            preloadTask.onFinishCallback = null
            // A destroyed engine or a cancelled preload leaves the atlas uninstalled and the
            // wallpaper unstarted.
            if (engine.destroyed || event.task.isCancelled) return

            Analytics.logEvent("wallpaper_full_screen", hashMapOf("value" to CacheBuster.toValue(!WallpaperOptions.shiftOptions.isEnabled)))
            Analytics.logEvent("wallpaper_dark_glass", hashMapOf("value" to WallpaperOptions.isDarkGlass.toString()))

            val uiAtlas = checkNotNull(uiAtlasTask)
            val atlas = uiAtlas.getAtlas()
            // A missing atlas is rethrown as OutOfMemoryError only when the error id is
            // "outOfMemory"; any other error, including none at all, becomes an
            // IllegalStateException.
            if (atlas == null) {
                val error = uiAtlas.error ?: RsError("error", "Unknown error")
                if ("outOfMemory" != error.id) throw IllegalStateException("uiAtlas is null")
                ErrorReporter.warn("source", "UiAtlas load error")
                ErrorReporter.warn("uiDpiId", BuildConfig.getDpiLabel(DisplayScale.instance.getDpi()))
                throw error.cause as OutOfMemoryError
            }
            // The atlas becomes the stage root, and its task is then dropped from the nested
            // preload.
            LandscapeStage.getInstance().setRoot(uiAtlas.getUiAtlas())
            preloadTask.remove(uiAtlas)

            // The landscape is handed over here and the holder reference is cleared, so doFinish
            // has nothing to cancel afterwards.
            landscape = checkNotNull(landscapeLoadTask).landscape
            landscapeLoadTask = null
            engine.startWallpaper()
        }

    }

    /**
     *
     * @param locationId == null when location is not known yet
     */
    private fun glAfterHostReady(locationId: String?) {
        p("Wallpaper.glAfterHostReady()")
        // onHostReady and onGLSurfaceCreated both queue this call, so the flag ensures it runs at
        // most once.
        if (glAfterHostReadyCalled) {
            throw IllegalStateException("glAfterHostReady() called for the second time")
        }
        glAfterHostReadyCalled = true
        engine.setupStage()
        glPreload(locationId)
    }

    private fun glOnLocationKnown(locationId: String) {
        p("Wallpaper.glOnLocationKnown(), locationId=${locationId}, isPreview=${engine.isPreview}")
        if (engine.destroyed) return
        // This wait task keeps the preload open until the landscape's finish callback in
        // preloadLandscape completes it.
        val locationTask = WaitTask()
        locationTask.start()
        checkNotNull(preloadTasks).add(locationTask)
        this.locationTask = locationTask
        Clock.mainThread().post {
            if (engine.destroyed) return@post
            p("Wallpaper, selecting location, locationId=${locationId}, isPreview=${engine.isPreview}")
            // Location selection happens on the main thread, and its callback then runs
            // finishGlPreload.
            engine.glModel.model.selectLocation(locationId) {
                if (engine.destroyed) return@selectLocation
                finishGlPreload()
            }
        }
    }

    private fun glPreload(locationId: String?) {
        p("Wallpaper.glPreload()")
        val renderer = engine.view.glRenderer
        val preloadTask = LoadTask()
        preloadTasks = preloadTask

        // setup ui atlas
        val dpi = UiAtlasLoadTask.defaultDpi
        val iconUrl = DpiIconResolver.INSTANCE.getUiIconForDpi(dpi)
        val iconDefUrl = DpiIconResolver.INSTANCE.getIconForDpi(dpi)
        val uiAtlasTask = UiAtlasLoadTask(renderer, iconUrl, iconDefUrl)
        this.uiAtlasTask = uiAtlasTask
        // The atlas is the first child of the nested preload.
        preloadTask.add(uiAtlasTask, false, "successive")

        // Completed by finishGlPreload, which means a location has been selected.
        val glPreloadTask = WaitTask()
        glPreloadTask.start()
        preloadTask.add(glPreloadTask)
        this.glPreloadTask = glPreloadTask
        if (locationId != null) {
            glOnLocationKnown(locationId)
        } else {
            Clock.mainThread().post {
                if (engine.destroyed) return@post
                engine.attachSurface()
                val locationManager = AppHost.model.locationManager
                val geoTask = GeoLocationRequestTask(locationManager.geoWatcher)
                geoTask.useCached = true
                geoTask.onFinishSignal.addListener(locationListener)
                preloadTask.add(ThreadSwitchTask(geoTask, "Wallpaper.glPreload(), threadSwitch"), true)
            }
        }
        preloadTask.add(LandscapeStage.getInstance().textureRepo.loadTask)
        preloadTask.onFinishCallback = preloadFinishListener
        val threadController = preloadTask.threadController
        p("Before glPreloadTask.start()")
        Clock.mainThread().post {
            p("Before main/add(glPreloadTask)")
            // Wrapping the preload in the outer task makes the outer task wait for it, unless the
            // outer task has already finished; the preload is then started on its own thread
            // controller if it is not running yet.
            if (!isFinished) add(ThreadSwitchTask(preloadTask, "glPreload-thread-switch"))
            threadController.post { if (!preloadTask.isRunning) preloadTask.start() }
        }
    }

    private fun finishGlPreload() {
        // Throws if no thread controller is current, or if the current thread does not match.
        checkNotNull(ThreadManager.getThreadController()).assertThread()
        // An unset weather date is only reported, and loading continues.
        if (TimeUtils.isUnset(engine.glModel.session.momentWeather.date))
            ErrorReporter.report(IllegalStateException("Wallpaper, model.momentModel.day.date is NaN"))
        // The landscape load starts before glPreloadTask is marked done, and locationTask still
        // holds the preload open until that load finishes.
        preloadLandscape()
        if (glPreloadTask == null) throw IllegalStateException("Required value was null.")
        glPreloadTask!!.done()
    }

    private val locationListener: ChangeListener<Any> = object : ChangeListener<Any> {
        fun handleLocation(value: TaskResult) {
            val task = value.task as GeoLocationRequestTask
            val model = AppHost.model
            val locationManager = model.locationManager
            // The geo result is stored and dispatched before it is treated as the home location.
            locationManager.applyInfo(task.locationInfo)
            locationManager.dispatch()
            onLocationKnown("#home")
        }

        override fun onEvent(value: Any) {
            handleLocation(value as TaskResult)
        }
    }

    private fun onHostReady() {
        hostReady = true
        engine.unregisterListeners()

        // cached home location?
        val locationManager: LocationManager2 = AppHost.model.locationManager
        // A fixed home id lets the landscape be resolved now without waiting for the geo request.
        if (locationManager.fixedHomeId != null) {
            onLocationKnown("#home")
        }
        // Snapshot read on this thread; the queued lambda uses this value even if the field
        // changes later.
        val locationId = locationId
        if (engine.view.glRenderer.isPreloadAllowed) {
            engine.threadController.enqueue {
                if (engine.destroyed) return@enqueue
                if (glAfterHostReadyCalled) return@enqueue
                glAfterHostReady(locationId)
            }
        }
        // The controller is started on the main thread whether or not GL preloading is allowed.
        Clock.mainThread().post { engine.controller.start() }
        hostReadyTask.done()
    }

    private fun onLocationKnown(locationId: String) {
        p("WallpaperPreloadTask.onLocationKnown(), locationId=$locationId")
        val landscapeManager = YoModel.landscapeManager
        // Example: if "#home" maps to "#random", the random controller's current choice is marked
        // seen before the id is resolved.
        var actualId = landscapeManager.findLandscapeIdForLocationId(locationId)
        if (actualId == "#random") landscapeManager.randomController.seeCurrent()
        preloadLandscapeId = landscapeManager.resolveLandscapeIdOrNull(actualId)
        // The resolved landscape id is refreshed even for a repeated location; only the GL work is
        // skipped.
        if (this.locationId == locationId) return
        this.locationId = locationId
        if (engine.view.glRenderer.isLocationAllowed) {
            engine.threadController.enqueue {
                if (engine.destroyed) return@enqueue
                // Skipped when glPreload has not run yet or cancellation has cleared
                // glPreloadTask.
                if (glPreloadTask == null) return@enqueue
                glOnLocationKnown(locationId)
            }
        }
    }

    private fun preloadLandscape() {
        val landscapeContext = engine.landscapeContext
        // Requires onLocationKnown to have run first, or this throws.
        val landscapeId = preloadLandscapeId ?: throw IllegalStateException("preloadLandscapeId is null")
        p("Wallpaper.preloadLandscape(), landscapeId=$landscapeId")
        val landscapeLoadTask = LandscapeHolderFactory.create(landscapeContext, landscapeId)

        // Completing locationTask, at most once, lets the nested preload finish.
        landscapeLoadTask.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskResult) {
                p("Wallpaper, LandscapeLoadTask.onFinish()")
                if (locationTask == null) throw IllegalStateException("Required value was null.")
                if (!locationTask!!.isFinished) {
                    locationTask!!.done()
                    locationTask = null
                }
            }
        }

        val sm = landscapeContext.soundManager
        if (sm != null) {
            // With a sound manager present, locationId must already be set, or this throws.
            val id = locationId ?: throw IllegalStateException("Required value was null.")
            Clock.mainThread().post { if (!engine.destroyed) sm.applyLocation(id) }
        }

        this.landscapeLoadTask = landscapeLoadTask
        landscapeLoadTask.start()
    }

    override fun doFinish(event: TaskResult) {
        super.doFinish(event)
        // On cancellation, clearing glPreloadTask makes pending location work skip itself, and a
        // running landscape load is cancelled on the engine thread.
        if (isCancelled) {
            glPreloadTask = null
            val renderer = engine.view.glRenderer
            if (renderer.isPreloadAllowed) {
                engine.threadController.post {
                    landscapeLoadTask?.let {
                        if (it.isRunning) it.cancel()
                        landscapeLoadTask = null
                    }
                }
            }
        }
    }

    override fun doInit() {
        p("WallpaperPreloadTask.doInit(), engine=$engine")
        // we ready when hostReady and surfaceCreated
        hostReadyTask = WaitTask()
        add(hostReadyTask)

        val surfaceCreatedTask = WaitTask()
        surfaceCreatedTask.name = "Surface Created"
        surfaceCreatedTask.start()
        add(surfaceCreatedTask)
        this.surfaceCreatedTask = surfaceCreatedTask
        hostReadyTask.start()
        AppHost.whenReady(object : DeferredTask {
            override fun run() {
                // If the task is cancelled before the host becomes ready, no host work is done.
                if (isCancelled) return
                onHostReady()
            }
        })
    }

    fun onGLSurfaceCreated() {
        // A null task means an earlier call has already consumed it, so repeat calls are logged
        // and ignored.
        if (surfaceCreatedTask == null) {
            severe("App.onGLSurfaceCreated() called for the second time")
            return
        }
        if (isCancelled) return
        surfaceCreatedTask?.done()
        surfaceCreatedTask = null

        val locationId = locationId
        // note, locationId can be null here
        engine.threadController.post {
            if (isCancelled) return@post
            if (!hostReady) return@post
            if (glAfterHostReadyCalled) return@post
            glAfterHostReady(locationId)
        }
    }
}
