/*
 * Drives app launch as a composite load task. doInit arms a launch-stuck timer and waits for the
 * model to load. The first location is then resolved from a launch tag, the selected id, geo
 * detection or a fallback task, and startLandscapeLoad records locationId and landscapeId.
 * setupPreloadTasks builds the GL view, landscape context and wait screen, then adds glPreloadTask
 * with textures, the UI atlas and a group that stays open. The two paths meet in onLocationKnown,
 * which is reached from whichever of them runs second, through the locationLoadStarted flag or the
 * isViewAttached check. onLocationKnown selects the location, queues the landscape and closes that
 * group.
 */
package app.task2

import analytics.Analytics
import report.ErrorReporter
import app.util.CacheBuster
import app.dpi.DpiIconResolver
import config.FeatureFlags
import app.indicators.ResourceAwareRenderer
import app.indicators.SkinFactory
import app.landscape4.LandscapeHolder
import app.landscape4.LandscapeHolderFactory
import app.location.GeoLocationRequestTask
import app.location.LocationInfo
import app.location.LocationInfoLoadTask
import app.location.LocationInfoRequest
import app.location.LocationRepository
import app.render3.PerformanceOptimizer
import rs.core.MpLogger
import rs.core.event.ChangeListener
import rs.core.p
import rs.core.severe
import rs.core.task.GroupTask
import rs.core.task.LoadTask
import rs.core.task.LoadTaskWrapper
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.lib.mp.pixi.TextureAtlasLoadTask
import rs.lib.mp.pixi.UiAtlasLoadTask
import app.thunder.LandscapeContext
import time.TimeUtils
import app.time.Timer
import app.util.AdsState
import app.util.Clock
import app.util.DeferredTask
import theme.attributes.HostView
import app.waitscreen.ShotSession
import yo.core.options.AppPreferences
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import yo.lib.mp.model.options.EggHuntOptions

abstract class PreloadTask(
    open val window: AppWindow,
) : LoadTask() {
    /**
     * Created in setupPreloadTasks; loadLandscape requires it to still be running when the
     * landscape holder is added.
     */
    private lateinit var glPreloadTask: LoadTask
    /**
     * Started with no children and marked done only in completeLandscapeSetup, so glPreloadTask
     * cannot finish before the landscape holder is queued.
     */
    private lateinit var glWaitLocationSelection: GroupTask
    /**
     * Assigned in doInit; onWindowStart, onWindowStop and onFirstLocationKnown read it and assume
     * doInit has already run.
     */
    lateinit var launchStuckTimer: Timer
    protected var timerDeferred = false


    /**
     * Throws until loadLandscape has stored a holder.
     */
    val landscape get() = checkNotNull(landscapeHolder).landscape

    private var landscapeHolder: LandscapeHolder? = null
    lateinit var uiAtlasTask: ResourceAwareRenderer
    lateinit var landscapeContext: LandscapeContext
    lateinit var locationId: String
    lateinit var landscapeId: String
    protected lateinit var mainLoadLandscapeTask: GroupTask
    /**
     * Optional hook, invoked once in setupPreloadTasks after the egg hunt model is attached to the
     * context.
     */
    var contextSetup: ((LandscapeContext) -> Unit)? = null

    /**
     * Set by startLandscapeLoad so that setupPreloadTasks can call onLocationKnown itself when the
     * location was resolved before the view existed.
     */
    private var locationLoadStarted = false
    /**
     * Makes a second onLocationKnown call a reported error instead of loading the landscape twice.
     */
    private var locationKnownCalled = false



    /**
     * Continues to startUiPreload only when this task is unfinished and the atlas task neither was
     * cancelled nor failed.
     */
    private val uiLoadFinishListener = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskResult) {
            val e = event.task
            if (isFinished || e.isCancelled || e.error != null) {
                p("glOnUiLoadFinish() skipped")
                return
            }

            startUiPreload()
        }
    }

    /**
     * Unregisters itself first. On cancel or error, the launch falls back to the currently
     * selected id; on success, the loaded location's id is selected and used.
     */
    private val locationLoadFinished = object : ChangeListener<TaskResult> {
        override fun onEvent(value: TaskResult) {
            val task = value.task as LocationInfoLoadTask
            val locationManager = YoModel.locationManager
            task.onFinishSignal.removeListener(this)
            if (task.isCancelled || task.error != null) {
                val locationId = locationManager.selectedId
                startLandscapeLoad(locationId)
                return
            }
            val info = checkNotNull(task.locationInfo)
            val locationId = info.id
            locationManager.selectLocation(locationId)
            startLandscapeLoad(locationId)
        }
    }

    /**
     * Pauses the geo service whatever the outcome. A cancelled request stops here without
     * continuing the launch. Geo tracking is switched on only when there is no fixed home.
     */
    private val geoLocationHandler = object : ChangeListener<TaskResult> {
        override fun onEvent(value: TaskResult) {
            val locationManager = YoModel.locationManager
            locationManager.geoWatcher.pauseService()
            val task = value.task as GeoLocationRequestTask
            if (task.isCancelled) {
                return
            }
            p("onGeoLocationAutoDetectFinish(), locationManager.isGeoLocationAvailable=${locationManager.isGeoAvailable()}"
                    + ", locationManager.fixedHome=${locationManager.fixedHomeId}, locationInfo...\n" + task.locationInfo)
            locationManager.setGeoLocationOn(!locationManager.hasFixedHome())
            locationManager.updateGeoWatching()
            onFirstLocationKnown(task.locationInfo)
        }
    }

    abstract fun createView(clientItem: String): HostView

    /**
     * Bundles the UI atlas with a tutorial atlas subtask. The window's textureAtlas is replaced
     * only when that subtask succeeds.
     */
    private fun createUiAtlasTask(): ResourceAwareRenderer {
        val stage = window.glView.stageRoot
        val uiAtlasTask = ResourceAwareRenderer(
            stage,
            DpiIconResolver.INSTANCE.getUiIconForDpi(UiAtlasLoadTask.defaultDpi),
            DpiIconResolver.INSTANCE.getIconForDpi(UiAtlasLoadTask.defaultDpi)
        )
        uiAtlasTask.name = "App.uiLoadTask"

        val testAtlasTask = TextureAtlasLoadTask(stage, "ui/tutorial", 2)
        testAtlasTask.setOnFinishCallbackFun {
            if (testAtlasTask.isSuccess()) {
                window.textureAtlas = testAtlasTask.getAtlas()
            }
        }
        uiAtlasTask.add(testAtlasTask)
        return uiAtlasTask
    }

    /**
     * Throws when the model has no current location info. Loads the landscape with enabled=false
     * before closing the wait group, because loadLandscape checks that glPreloadTask is still
     * running, and the open group is what keeps it running.
     */
    private fun completeLandscapeSetup() {
        val viewState = window.getWindowModel()
        if (viewState.model.currentInfo == null) throw RuntimeException("LocationInfo is null, locationId=${viewState.model.selectedId}, resolvedLocationId=${viewState.model.pendingId}")
        val loadingState = window.loadingState
        // Egg hunt is enabled only when its switch is on, the context is live, loading state is
        // neither 2 nor 3, and no ad is playing or paused.
        landscapeContext.eggHuntModel.isEnabled =
            AppOptions.getEggHunt().isEnabled && !landscapeContext.isDisposed && loadingState != 3 && loadingState != 2 && !AdsState.adPlaying && !AdsState.adsPaused
        // A native id with no entry in the info collection is swapped for the default landscape
        // id.
        if (NativeLandscapeIds.isNative(landscapeId) && LandscapeInfoCollection.getOrNull(landscapeId) == null) {
            landscapeId = YoModel.landscapeManager.getDefaultLandscapeId()
        }
        loadLandscape(landscapeId, false)
        glWaitLocationSelection.done()
    }

    /**
     * Weather is requested only if the progress panel already exists. Selection is asynchronous,
     * and the callback checks isFinished again before continuing.
     */
    private fun onLocationKnown() {
        if (isFinished) return
        if (locationKnownCalled) {
            ErrorReporter.report(IllegalStateException("glOnLocationKnown() is already called"))
            return
        }
        locationKnownCalled = true
        val waitScreen = window.glView.waitScreenController.waitScreen
        val progressPanel = waitScreen.progressPanel
        progressPanel?.requestWeather(locationId)
        val viewState = window.getWindowModel()

        viewState.model.selectLocationAsync(locationId) {
            finishLocationKnown()
        }
    }

    private fun finishLocationKnown() {
        if (isFinished) return
        completeLandscapeSetup()
    }

    /**
     * Installs the UI atlas as the stage root and a skin factory, then shows the progress panel.
     * The worker queue is flushed, and a deferred task later dispatches pauseEvent on the main
     * thread unless the window has been destroyed.
     */
    private fun startUiPreload() {
        val glView = window.glView
        val waitScreen = glView.waitScreenController.waitScreen
        if (uiAtlasTask.isCancelled) {
            return
        }
        val uiAtlas = uiAtlasTask.getUiAtlas()
        val stage = glView.stage
        stage.setRoot(uiAtlas)
        val locator = stage.buffers
        locator.rootControl = SkinFactory(locator)
        val progressPanel = waitScreen.getOrCreateProgressPanel()
        // locationId is set only once startLandscapeLoad has run, which may happen after the UI
        // atlas finishes.
        if (this::locationId.isInitialized) {
            progressPanel.requestWeather(locationId)
        }
        waitScreen.currentPanel = progressPanel
        val workerThread = checkNotNull(Clock.threadController())
        workerThread.queue.flush()
        stage.setBackgroundColor(0)
        MpLogger.rd

        glView.stageRoot.postRunnable(object : DeferredTask {
            override fun run() {
                val uiThread = Clock.mainThread()
                uiThread.post {
                    if (!window.isDestroyed()) {
                        window.pauseEvent.dispatch()
                    }
                }
            }
        })
    }

    /**
     * Posted to the GL thread by startLandscapeLoad; it checks isFinished again because the task
     * may finish before the post runs.
     */
    private fun retryLocationKnown() {
        if (isFinished) return
        onLocationKnown()
    }

    /**
     * Load/fallback location to do rendering with.
     */
    private fun loadFirstLocation() {
        resolveInitialLocation()
        onPreloadReady()
    }

    /**
     * Called right after resolveInitialLocation returns, which may only have queued child tasks
     * rather than resolved a location.
     */
    protected open fun onPreloadReady() {

    }

    /**
     * Order of precedence: a launch tag comes first. Then loading state 2 switches to "#home".
     * Then "#home" with no fixed home goes to the missing-location path. Anything else loads the
     * landscape directly.
     */
    private fun resolveInitialLocation() {
        val locationManager = YoModel.locationManager
        val window = this.window
        val launchParams = window.launchParams
        if (launchParams != null) {
            val tag = launchParams.tag
            if (tag != null) {
                requestLocationInfo(tag)
                return
            }
        }

        if (window.loadingState == 2) {
            locationManager.switchLocation("#home", true)
        }
        val locationId = locationManager.selectedId
        // For example, a selected id of "#home" with fixedHomeId null leads to
        // onFirstLocationMissing.
        if ("#home" == locationId && locationManager.fixedHomeId == null) {
            onFirstLocationMissing()
            return
        }

        startLandscapeLoad(locationId)
    }

    /**
     * The tag must resolve to an id, or checkNotNull throws. With cached info, the location
     * switches at once, passing true only for "#home". Otherwise a LocationInfoLoadTask is added
     * as a child and continues in locationLoadFinished.
     */
    private fun requestLocationInfo(tag: String) {
        val locationManager = YoModel.locationManager
        val locationId = checkNotNull(locationManager.resolveId(tag))
        val locationInfo = LocationRepository.findById(locationId)
        if (locationInfo != null) {
            locationManager.switchLocation(tag, tag == "#home")
            locationManager.dispatch()
            startLandscapeLoad(tag)
        } else {
            val request = LocationInfoRequest(locationId)
            request.clientItem = "app"
            val task: Task2 = LocationInfoLoadTask(request)
            task.onFinishSignal.addListener(locationLoadFinished)
            add(task, true)
        }
    }

    fun onWindowStop() {
        p("PreloadTask.windowStop()")
        launchStuckTimer.stop()
    }

    /**
     * Resumes the geo service, which geoLocationHandler pauses again. Cached fixes are accepted,
     * and the timeout is 5 s, or 20 s when the loading state is 3.
     */
    protected fun createGeoLocationTask(): Task2 {
        val fix = YoModel.locationManager.geoWatcher
        fix.resumeService()
        val task = GeoLocationRequestTask(fix)
        task.useCached = true
        task.onFinishSignal.add(geoLocationHandler)
        task.timeoutMillis = 5000L
        if (window.loadingState == 3) {
            task.timeoutMillis = 20000L
        }
        return task
    }

    protected abstract fun createFallbackLocationTask(): Task2?

    fun onFirstLocationKnown(info: LocationInfo?) {
        if (isFinished) return

        if (!launchStuckTimer.isRunning && !window.isStopped()) {
            p("launchStuckTimer.start(), onFirstLocationKnown()")
            launchStuckTimer.start()
            launchStuckTimer.start()
        }
        val locationManager = YoModel.locationManager
        p("onFirstLocationKnown(), ${if (info == null) "info=null" else "location: " + info.displayName + ", id=" + info.id}")
        locationManager.applyInfo(info)
        locationManager.dispatch()
        val analytics = Analytics
        analytics.logEvent("on_first_location_known", null)
        analytics.logEvent(
            if (locationManager.fixedHomeId != null) "geo_location_found" else "geo_location_not_found",
            null
        )
        val result = HashMap<String, String>()
        // Read after applyInfo, so it reflects whether that info produced a fixed home.
        result["found"] = CacheBuster.toValue(locationManager.fixedHomeId != null)
        analytics.logEvent("geo_location_result", result)
        val map2 = HashMap<String, String>()
        map2["result"] = CacheBuster.toValue(locationManager.isGeoActive())
        analytics.logEvent("geo_location_enabled", map2)
        startLandscapeLoad("#home")
    }

    /**
     * Starts IP detection only when no IP info exists and none is running. That task is added as a
     * child only in loading state 3 while it is still running. Without a fallback task, the launch
     * proceeds with null info.
     */
    protected fun onFirstLocationMissing() {
        val locationManager = YoModel.locationManager
        p("onFirstLocationMissing()" + ", locationManager.ipLocationInfo=" + locationManager.ipLocationInfo)
        if (locationManager.ipLocationInfo == null && !locationManager.isIpTaskRunning()) {
            val ipGeoLocationTask = locationManager.startIpDetect()
            if (window.loadingState == 3 && ipGeoLocationTask.isRunning) {
                add(ipGeoLocationTask, true)
            }
        }
        val fallbackLocationTask = createFallbackLocationTask()
        if (fallbackLocationTask == null) {
            onFirstLocationKnown(null)
            return
        }
        add(fallbackLocationTask, true)
    }

    /**
     * The main queue is flushed before the ids are set.
     */
    protected fun startLandscapeLoad(locationId: String) {
        Clock.mainThread().queue.flush()
        this.locationId = locationId
        val lastValue = AppPreferences.getAppDestroyTimestamp()
        // Zero means no timestamp is stored, so the requested id is kept.
        if (lastValue != 0L) {
            // more than 2 minutes since the stored timestamp: fall back to home
            if (TimeUtils.now() - lastValue > 2 * 60 * 1000) {
                this.locationId = "#home"
                YoModel.locationManager.switchLocation(this.locationId, true)
                YoModel.locationManager.dispatch()
            }
        }
        locationLoadStarted = true
        // A new restartable group is created on each call; LandscapeLoadListener marks it done
        // once the landscape load finishes.
        mainLoadLandscapeTask = GroupTask()
        mainLoadLandscapeTask.name = "Load Landscape watcher"
        mainLoadLandscapeTask.isRestartAllowed = true
        add(mainLoadLandscapeTask)
        mainLoadLandscapeTask.start()
        val landscapeManager = YoModel.landscapeManager
        var landscapeId = landscapeManager.findLandscapeIdForLocationId(this.locationId)
        // "#random" triggers randomController.seeCurrent before it is resolved to a concrete id.
        if (landscapeId == "#random") {
            landscapeManager.randomController.seeCurrent()
        }
        landscapeId = landscapeManager.resolveLandscapeId(landscapeId)
        this.landscapeId = landscapeId
        // Without an attached view, onLocationKnown is reached later from setupPreloadTasks
        // through locationLoadStarted.
        if (window.isViewAttached()) {
            window.glThreadController.post { retryLocationKnown() }
        }
    }

    /**
     * Order matters: the view must exist before the UI atlas task and the landscape context read
     * its stage, and the context must exist before contextSetup runs.
     */
    fun setupPreloadTasks() {
        val window = this.window
        window.onViewAttached()
        window.glView = createView(window.clientItem)
        val glView = window.glView
        val stage = glView.stage
        stage.name = "App stage"
        stage.setBackgroundColor(0x117EB1)
        uiAtlasTask = createUiAtlasTask()
        landscapeContext = LandscapeContext(window.glView.stage.renderer, window.getWindowModel().session, window.soundManager)

        landscapeContext.setUiAtlas(uiAtlasTask)
        landscapeContext.eggHuntModel = EggHuntModel(EggHuntOptions.jsonString)
        contextSetup?.invoke(landscapeContext)
        PerformanceOptimizer.scheduleOptionUpdate()
        val waitScreenController = ShotSession(glView.stageRoot)
        waitScreenController.name = "WaitScreenController.App"
        glView.waitScreenController = waitScreenController
        val waitScreen = waitScreenController.waitScreen
        waitScreen.bottomOffset = window.getSurfaceHeight()
        stage.addChild(waitScreen)
        waitScreen.isVisible = true
        waitScreenController.attachLocation()

        glPreloadTask = LoadTask()
        glPreloadTask.name = "glPreloadTask"
        val textureTask = stage.textureRepo.loadTask
        glPreloadTask.add(textureTask)
        uiAtlasTask.onFinishCallback = uiLoadFinishListener
        glPreloadTask.add(uiAtlasTask)

        glWaitLocationSelection = GroupTask()
        glWaitLocationSelection.name = "glLocationSelectedTask"
        glPreloadTask.add(glWaitLocationSelection)
        glWaitLocationSelection.start() // task will be done later

        add(glPreloadTask)
        // Covers the case where the location was resolved before the view was attached.
        if (locationLoadStarted) {
            onLocationKnown()
        }
    }

    fun onWindowStart() {
        p("PreloadTask.windowStart()")
        // When deferred, the timer is started from onFirstLocationKnown instead.
        if (!timerDeferred) {
            launchStuckTimer.start()
            launchStuckTimer.start()
        }
    }

    /**
     * The timer is stopped only if the task was started; the window is notified either way.
     */
    override fun doFinish(event: TaskResult) {
        super.doFinish(event)
        p("PreloadTask.doFinish()")
        if (isStarted) {
            launchStuckTimer.stop()
        }
        window.onPreloadFinish()
    }

    /**
     * The stuck timer lasts 25 s when MpLogger.rd is set and 60 s otherwise, and ticks once. It is
     * started only if the window is not stopped, and the first location is resolved once the model
     * load task finishes.
     */
    override fun doInit() {
        super.doInit()
        p("YoWindowPreloadTask.doInit(), role=${window.loadingState}")
        val duration = if (MpLogger.rd) (25 * 1000).toLong() else (60 * 1000).toLong()
        val timer = Timer(duration, 1)
        timer.onTick.add(object : ChangeListener<Timer> {
            override fun onEvent(value: Timer) {
                val task = this@PreloadTask
                val isFinished = task.isFinished
                p("YoWindowPreloadTask=${task}, .isFinshed=$isFinished")
                // Runs once: the listener removes itself on its first tick.
                timer.onTick.removeListener(this)
                val manufacturer = FeatureFlags.manufacturer()
                val model = FeatureFlags.model()
                // For these device values or when the ads debug flag is set, no report is sent.
                if ("TrendMicro" == manufacturer || "vivo X9" == model || AdsState.debugEnabled) {
                    return
                }
                val errorReporter = ErrorReporter
                errorReporter.put("preloadTask.isFinished", task.isFinished)
                errorReporter.put("preloadTask.isCancelled", task.isCancelled)
                val error = task.error
                errorReporter.put("preloadTask.error", if (error != null) error.toString() else null)
                errorReporter.report(IllegalStateException("Launch stuck"))
            }
        })
        if (!window.isStopped()) {
            timer.start()
        }
        launchStuckTimer = timer

        val yoModelLoadTask = LoadTaskWrapper(YoModel.loadTask)
        yoModelLoadTask.setOnFinishCallbackFun { loadFirstLocation() }
        add(yoModelLoadTask)
    }

    override fun doStart() {
        super.doStart()
        if (AppWindow.verboseLogging) {
            p("Window.preload(), role=${window.loadingState}")
        }
        // The surface-ready flag marks a start that already happened; a repeat is reported and
        // skipped.
        if (window.isSurfaceReady()) {
            ErrorReporter.report(IllegalStateException("startPreload() started for the second time, skipped"))
            return
        }
        window.setSurfaceReady(true)
    }

    /**
     * Records landscapeLoaded as true only when enabled is set and the holder succeeded. Then it
     * posts the completion of mainLoadLandscapeTask to the main thread, skipped if the task is
     * finished or the group is cancelled. The holder is disposed right after posting.
     */
    class LandscapeLoadListener(
        private val holder: LandscapeHolder,
        private val task: PreloadTask,
        private val enabled: Boolean,
        private val landscapeId: String
    ) : Task2.OnFinishCallback {

        override fun onFinish(event: TaskResult) {
            holder.error?.let {
                severe("$landscapeId, Landscape load error: " + it.toString())
            }
            task.landscapeContext.landscapeLoaded = enabled && holder.isSuccess()
            Clock.mainThread().post {
                if (task.isFinished) return@post
                if (!task.mainLoadLandscapeTask.isCancelled) {
                    task.mainLoadLandscapeTask.done()
                }
            }
            holder.dispose()
        }

    }

    /**
     * Flushes the GL queue, replaces the stored holder and fails with IllegalStateException if
     * glPreloadTask is no longer running.
     */
    fun loadLandscape(landscapeId: String, enabled: Boolean) {
        window.glThreadController.queue.flush()
        val holder = LandscapeHolderFactory.create(landscapeContext, landscapeId)
        holder.onFinishCallback = LandscapeLoadListener(holder, this, enabled, landscapeId)
        landscapeHolder = holder
        check(glPreloadTask.isRunning)
        glPreloadTask.add(holder, true)
    }
}
