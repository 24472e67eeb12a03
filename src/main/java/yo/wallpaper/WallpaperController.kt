/*
 * Drives one wallpaper engine's landscape and location choice, its render mode, its sleep state
 * and its sound, in response to option, location, widget selection and visibility events. Work
 * moves between the main thread (Clock.mainThread()) and the engine's GL thread
 * (engine.threadController): location and landscape ids are resolved on the main thread, and the
 * selection tasks are started and checked on the GL thread. Setup has to follow a fixed order:
 * onGlAfterPreload sets glReady, the wait screen's preload completes, attachListeners runs, and
 * then loadInitialLocation subscribes to the "#home" location. At most one LandscapeTask and one
 * SelectLocationTask are tracked at a time, and a newer task cancels the older one. The disposed
 * flag is set first in dispose(), and deferred blocks check it and return early.
 */
package yo.wallpaper

import android.opengl.GLSurfaceView
import runtime.AppRuntime
import logging.Logger
import app.background.AppHost
import app.background.MomentChangeEvent
import app.landscape4.OpenLandscapeTask as LandscapeTask
import app.location.PendingState
import app.location.LocationInfo
import app.location.LocationManager2
import app.location.LocationRepository
import app.sensor.ActorScript
import app.alarm.WallpaperOptions
import report.ErrorReporter
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.logInfo
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.core.thread.ThreadManager
import app.util.Clock
import screen.ItemSource
import app.wallpaper.WallpaperViewController2
import app.task2.SelectLocationTask
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import rs.core.event.SignalListener

/**
 * Coordinates one wallpaper engine's landscape, location selection, render mode and sound. Work is
 * split between the main thread (Clock.mainThread()) and the engine's GL thread
 * (engine.threadController); most deferred blocks re-check disposed because they can run after
 * dispose().
 */
class WallpaperController(val engine: Wallpaper.WallpaperEngine) {
    private var loaded = false
    /**
     * Set once the GL side has preloaded; until then nest sleep calls and location selection are
     * skipped, and dispose() only removes the subscriptions made after that point when it is true.
     */
    private var glReady = false
    private var disposed = false
    /**
     * Starts true to match continuous rendering; true means the wallpaper is centered, the nest is
     * released and the surface renders continuously.
     */
    private var animationMode = true
    /**
     * Mirrors onPause/onResume so onGlAfterPreload can put the nest to sleep if the engine was
     * paused before GL was ready.
     */
    private var paused = false
    /**
     * Created only by createBackgroundUpdater, so every use goes through a null-safe call.
     */
    private var renderer: BackgroundUpdater? = null
    private lateinit var locationInfo: LocationInfo
    /**
     * While set, its landscapeId counts as the selected landscape even though the screen still
     * shows the previous one.
     */
    private var landscapeTask: LandscapeTask? = null
    /**
     * While non-null, ensureLandscape and applyLocationSelection start no landscape selection,
     * because the location task picks the landscape.
     */
    private var selectLocationTask: SelectLocationTask? = null
    /**
     * Last requested location id.
     */
    private var locationId: String? = null
    /**
     * Listens only while centered with parallax enabled, and is active whenever parallax is
     * enabled; updateAnimationFlags sets both.
     */
    val displayState: ActorScript = ActorScript()

    init {
        if (debugLog) {
            logInfo("WallpaperController()")
        }
    }

    private val preloadListener = object : ItemSource.Listener {
        override fun onComplete(value: Boolean) {
            // Runs once the wait screen's item source reports that preloading is complete,
            // whatever the reported value.
            attachListeners()
        }
    }

    fun dispose() {
        if (debugLog) {
            logInfo("WallpaperController.dispose()")
        }
        // Set before anything is torn down, so tasks already queued on either thread see it and
        // return early.
        disposed = true
        // The widget and options subscriptions are made only after GL preload, so they are removed
        // only when glReady is set.
        if (glReady) {
            AppHost.widgetSelectionController.onChange?.remove(selectLocationListener)
            YoModel.options.onChange.remove(this.optionsListener)
            renderer?.pause()
        }
        displayState.setListening(false)
        landscapeTask?.let {
            it.cancel()
            landscapeTask = null
        }
        selectLocationTask?.let {
            it.cancel()
            selectLocationTask = null
        }

        if (glReady) {
            // locationListener is added in loadInitialLocation, which can only run after GL
            // preload.
            AppHost.model.locationManager.changeSignal.remove(locationListener)
        }
        // locationInfo and locationDeltaListener are set up together in loadInitialLocation, so an
        // uninitialized locationInfo means neither listener was added.
        if (this::locationInfo.isInitialized) {
            locationInfo.events.remove(this.infoListener)
            engine.glModel.model.onChange.remove(this.locationDeltaListener)
        }

        val randomController = YoModel.landscapeManager.randomController
        // Checked with has() first so a controller that never subscribed to random switches, or
        // already unsubscribed in onPause, is left untouched.
        if (randomController.onSwitch.has(this.randomChangeTask)) {
            randomController.onSwitch.remove(this.randomChangeTask)
        }
    }

    private fun attachLoadListener() {
        // Starts the chain that leads to attachListeners; it is posted to the GL thread from
        // onGlAfterPreload.
        engine.view.waitScreenController.itemSource.addListener(preloadListener)
    }

    private val locationListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            // A change in the location manager can change which landscape the current location
            // maps to, so the whole resolution runs again without forcing the view.
            resolveCurrentLocation(applyView = false)
        }
    }

    private val infoListener = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            // Any change to the watched location's info re-resolves the landscape of the last
            // requested location, or "#home" when none was requested.
            val currentLocationId = this@WallpaperController.locationId ?: "#home"
            val selectedLandscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(currentLocationId)
            // resolveLandscapeIdForLocationId must return a concrete id, because ensureLandscape
            // rejects any id beginning with "#".
            engine.threadController.post { ensureLandscape(selectedLandscapeId) }
        }
    }

    private val lifecycleListener = LifecycleListener()

    private val renderListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            // Needed when the surface renders only when dirty, since the wait screen's
            // invalidations would otherwise not be drawn.
            engine.surfaceView.requestRender()
        }
    }

    private val locationDeltaListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            if (disposed) {
                return
            }
            val delta = value.delta as PendingState
            // Only changes flagged locationDirty trigger the random landscape refresh; every other
            // delta of the selection state is ignored.
            if (!delta.locationDirty) return
            Clock.mainThread().postTask(RefreshRandomTask(this@WallpaperController))
        }
    }

    private val randomChangeTask = SignalListener {
        logInfo("onRandomLandscapeChange(), currentId=${YoModel.landscapeManager.randomController.currentId}")
        // Fired by the random controller when it switches landscapes, which makes
        // resolveCurrentLocation pick the new landscape.
        resolveCurrentLocation(applyView = false)
    }

    private fun checkRandomLandscape(locationId: String) {
        if (disposed) {
            return
        }
        // Runs on the main thread; it applies the current options right away and then keeps
        // applying them through optionsListener on each options change.
        refreshLandscape()
        /*
        we update landscape selection / view in listener triggered from options delta event
         */
        val options = YoModel.options
        options.onChange.add(this.optionsListener)

        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val randomController = landscapeManager.randomController
        // Random landscapes are only followed while the engine is visible; onPause unsubscribes
        // and resolveCurrentLocation resubscribes on resume.
        if ("#random" == landscapeId && !this.engine.isPaused) {
            // seeCurrent is called before subscribing, so the current random landscape is picked
            // up even if no switch event follows.
            randomController.seeCurrent()
            if (!randomController.onSwitch.has(randomChangeTask)) {
                randomController.onSwitch.add(randomChangeTask)
            }
        }
    }

    private val optionsListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            if (disposed) {
                Logger.error("WallpaperController is disposed, skipped")
                throw RuntimeException("WallpaperController is disposed, skipped")
            }
            // Every options change reapplies animation flags, volume, location resolution and
            // animation mode.
            refreshLandscape()
        }
    }

    /**
     * Selects the given landscape unless it is already shown or selected, or a location selection is running.
     */
    private fun ensureLandscape(locationId: String) {
        val landscape = engine.view.screen.landscape
        if (locationId.startsWith("#")) {
            ErrorReporter.setCustomKey("landscapeId", locationId)
            throw IllegalArgumentException("unexpected landscape id")
        }
        val currentLandscapeId = checkNotNull(landscape.getInfo()).id
        // A pending LandscapeTask counts as already selected, so re-resolving the same id while it
        // loads does not restart it.
        val selectedLandscapeId = landscapeTask?.landscapeId ?: currentLandscapeId
        if (selectedLandscapeId != locationId && selectLocationTask == null) {
            selectLandscape(landscapeId = locationId, applyView = false)
        }
    }

    private fun applyLocationSelection(locationId: String, landscapeId: String, applyView: Boolean) {
        val requestedLocationId = engine.glModel.model.selectedId
        // A running SelectLocationTask's target wins over the committed selection, so a location
        // that is already being loaded is not requested again.
        val actualLocationId = selectLocationTask?.abstractId ?: requestedLocationId
        if (actualLocationId != locationId) {
            // A different location is handled by selecting the location; the landscape is then
            // chosen by that task rather than here.
            selectLocation(locationId, applyView)
            return
        }
        val actualLandscapeId = checkNotNull(engine.view.screen.landscape.getInfo()).id
        val selectedLandscapeId = landscapeTask?.landscapeId ?: actualLandscapeId
        // Ids are compared after normalizeId, so two forms that normalize to the same id start no
        // new task.
        if (LandscapeInfo.normalizeId(selectedLandscapeId) != LandscapeInfo.normalizeId(landscapeId) && selectLocationTask == null) {
            selectLandscape(landscapeId, applyView = false)
        }
    }

    private val selectLocationListener = object : ChangeListener<MomentChangeEvent> {
        override fun onEvent(value: MomentChangeEvent) {
            engine.threadController.post {
                // Runs on the GL thread; the widget's moment is copied into the GL session and
                // committed before the selection is checked.
                val glModmel = engine.glModel
                val moment8 = glModmel.session
                moment8.moment.assign(value.moment)
                moment8.invalidateAll()
                moment8.commit()
                val widgetSelectionState = glModmel.model
                val locationId = value.momentId
                // Only a moment id that is neither selected nor already pending starts a new
                // selection; repeated events for the same location are ignored.
                if (widgetSelectionState.selectedId != locationId && widgetSelectionState.pendingId != locationId) {
                    selectLocationTask?.cancel()
                    // Recorded so later resolutions (infoListener, resolveCurrentLocation) use the
                    // widget's location instead of "#home".
                    this@WallpaperController.locationId = locationId
                    selectLocation(locationId, applyView = false)
                }
            }
        }
    }

    private fun requestSleepIfNeeded() {
        // The render mode is refreshed even before GL is ready, but the nest is only put to sleep
        // once glReady is set.
        updateRenderMode()
        if (!glReady) return
        val nest = engine.view.screen.nest
        if (debugLog) logInfo("onPause() before requestSleep()")
        // acquire is the sleep side of the nest and release the wake side; updateAnimationMode
        // uses the same pairing.
        nest.acquire()
    }

    private fun releaseSleepIfNeeded() {
        updateRenderMode()
        if (!glReady) {
            return
        }
        val nest = engine.view.screen.nest
        if (debugLog) logInfo("onResume() before releaseSleep()")
        nest.release()
    }

    private fun attachListeners() {
        // The preload callback may arrive after dispose, in which case nothing is subscribed.
        if (disposed) return
        val controller = engine.view.waitScreenController
        controller.onStateChange.add(lifecycleListener)
        controller.onInvalidate.add(renderListener)
        // Listener registration happens on the calling thread, while the "#home" lookup is moved
        // to the main thread.
        controller.attachLocation()
        val locationManager = AppHost.model.locationManager
        Clock.mainThread().enqueue {
            loadInitialLocation(locationManager, "#home")
        }
    }

    private fun loadInitialLocation(yoLocationManager: LocationManager2, homeId: String) {
        if (disposed) return
        // checkNotNull makes a missing "#home" entry fail here instead of leaving locationInfo
        // unset.
        val homeEntry = checkNotNull(yoLocationManager.resolveId(homeId))
        val info = LocationRepository.requireById(homeEntry)
        info.events.add(this.infoListener)
        locationInfo = info
        yoLocationManager.changeSignal.add(this.locationListener)
        // The selection state's delta listener is what drives RefreshRandomTask when a location
        // becomes dirty.
        engine.glModel.model.onChange.add(this.locationDeltaListener)
        AppHost.widgetSelectionController.registerMoment(homeId, engine.glModel.session.moment)
        // The render mode is applied on the GL thread once the listeners are in place.
        loaded = true
        engine.threadController.post {
            finishInitialLoad()
        }
    }

    private fun finishInitialLoad() {
        if (disposed) {
            return
        }
        updateRenderMode()
    }

    private fun refreshLandscape() {
        // Must run on the main thread, since updateAudioVolume checks it; the GL-side steps are
        // then queued onto the engine thread.
        updateAnimationFlags()
        updateAudioVolume()
        resolveCurrentLocation(applyView = false)
        engine.threadController.enqueue {
            if (disposed) {
                return@enqueue
            }
            if (glReady) {
                // updateAnimationMode calls check(glReady), so it is skipped until the GL side is
                // ready.
                updateAnimationMode()
            }
            engine.view.screen.scheduleValidation()
        }
    }

    private fun updateAnimationFlags() {
        // Example: centered with parallax enabled gives listening true and active true; not
        // centered with parallax enabled gives listening false and active true.
        displayState.setListening(WallpaperOptions.isCentered && WallpaperOptions.parallaxOptions.isEnabled)
        displayState.setActive(WallpaperOptions.parallaxOptions.isEnabled)
    }

    private fun updateAnimationMode() {
        check(glReady)
        val incomingAnimationMode = WallpaperOptions.isCentered
        // Works only on a change, so repeated options events do not acquire or release the nest
        // more than once.
        if (animationMode == incomingAnimationMode) return
        animationMode = incomingAnimationMode
        val nest = engine.view.screen.nest
        if (incomingAnimationMode) {
            logInfo("updateAnimationMode() before releaseSleep()")
            // Example: animationMode true and isCentered false gives animationMode false,
            // nest.acquire(), renderer subscribed true and RENDERMODE_WHEN_DIRTY.
            nest.release()
        } else {
            logInfo("updateAnimationMode() before requestSleep()")
            nest.acquire()
        }
        // The background updater is subscribed only while not centered, when rendering is on
        // demand.
        renderer?.setSubscribed(!incomingAnimationMode)
        updateRenderMode()
    }

    /**
     * Update view render mode and request render
     */
    private fun updateRenderMode() {
        // Fails unless the calling thread has a thread controller and the check passes; callers
        // reach it from blocks posted to the engine thread.
        checkNotNull(ThreadManager.getThreadController()).assertThread()

        val view = engine.surfaceView
        view.setRenderMode(if (animationMode) GLSurfaceView.RENDERMODE_CONTINUOUSLY else GLSurfaceView.RENDERMODE_WHEN_DIRTY)
        view.requestRender()
    }

    /**
     * Uses value of [locationId] to get current landscape id.
     */
    internal fun resolveCurrentLocation(applyView: Boolean) {
        val locationId1 = this.locationId ?: "#home"
        val landscapeManager = YoModel.landscapeManager
        val landscapeId = landscapeManager.findLandscapeIdForLocationId(locationId1)
        val randomController = landscapeManager.randomController
        // The random subscription is kept in step with the resolved landscape: it is added for
        // "#random" while visible and removed otherwise, so onPause and dispose can use has() to
        // test it.
        val isRandomActive = randomController.onSwitch.has(this.randomChangeTask)
        if ("#random" == landscapeId && !engine.isPaused) {
            if (!isRandomActive) {
                randomController.onSwitch.add(randomChangeTask)
            }
            randomController.seeCurrent()
        } else if (isRandomActive) {
            randomController.onSwitch.remove(randomChangeTask)
        }
        // "#random" and other abstract ids are turned into a concrete landscape id here, before
        // the GL thread compares them.
        val resolvedSelectedId = landscapeManager.resolveLandscapeId(landscapeId)
        val locationId = locationId1
        engine.threadController.enqueue {
            // The ids are captured before queuing, so later changes to this.locationId do not
            // affect this request.
            applyLocationSelectionTask(locationId, resolvedSelectedId, applyView)
        }
    }

    private fun applyLocationSelectionTask(locationId: String, landscapeId: String, applyView: Boolean) {
        if (disposed) {
            return
        }
        // Requests made before GL preload are dropped; onGlAfterPreload later runs
        // checkRandomLandscape, which resolves the location again.
        if (!this.glReady) {
            return
        }
        applyLocationSelection(locationId, landscapeId, applyView)
    }

    /**
     * Applies the sound volume, muted while the engine is paused.
     */
    fun updateAudioVolume() {
        Clock.mainThread().checkThread()
        val options = WallpaperOptions.soundOptions
        val optionsVolume = options.volume
        // Example: volume 0.6 gives 0f while paused and 0.6 after resume, when the sound
        // controller is also started.
        val nextVolume = if (this.engine.isPaused) 0f else optionsVolume
        engine.soundManager.setVolume(nextVolume)
        if (!engine.isPaused) {
            engine.soundManager.controller.start(null)
        }
    }

    fun onGlAfterPreload() {
        // Must be called on the engine thread, which it asserts; it sets glReady first so the
        // blocks it queues below see it.
        glReady = true
        val widgetSelectionController = AppHost.widgetSelectionController
        widgetSelectionController.onChange.add(this.selectLocationListener)
        engine.threadController.let {
            it.assertThread()
            val paused = this.paused
            val nest = this.engine.view.screen.nest
            if (paused) {
                logInfo("glAfterPreload(), before requestSleep() because paused")
                // Makes up for an onPause that came before GL was ready, when requestSleepIfNeeded
                // could not acquire the nest.
                nest.acquire()
            }
            it.post {
                attachLoadListener()
            }
        }
        val locationId = this.locationId ?: "#home"
        Clock.mainThread().enqueue {
            // Resolves the location on the main thread and installs the options and random
            // subscriptions.
            this@WallpaperController.checkRandomLandscape(locationId)
        }
        updateAnimationMode()
    }

    fun onPause() {
        paused = true
        displayState.setListening(false)
        updateAudioVolume()
        // The sleep request is only sent while the view's renderer is running.
        if (this.engine.view.renderer.isRunning()) {
            engine.threadController.post {
                requestSleepIfNeeded()
            }
        }
        val randomController = YoModel.landscapeManager.randomController
        if (randomController.onSwitch.has(this.randomChangeTask)) {
            randomController.onSwitch.remove(this.randomChangeTask)
        }
    }

    fun onResume() {
        paused = false
        updateAnimationFlags()
        updateAudioVolume()
        // Location resolution and waking are deferred while YoModel.loadTask is still running or
        // the renderer is stopped.
        if (Task2.isNullOrFinished(YoModel.loadTask) && this.engine.view.renderer.isRunning()) {
            resolveCurrentLocation(applyView = false)

            engine.threadController.enqueue {
                releaseSleepIfNeeded()
            }
        }
    }

    private var started = false

    /** Once the host is ready the controller follows the engine's visibility. */
    fun start() {
        started = true
        onVisibilityChanged()
    }

    fun onVisibilityChanged() {
        // Calls before start() or after dispose() are ignored; start() replays the current
        // visibility.
        if (!started || disposed) return
        if (engine.isPaused) onPause() else onResume()
    }

    fun createBackgroundUpdater() {
        renderer = BackgroundUpdater(this)
    }

    fun selectLandscape(landscapeId: String, applyView: Boolean) {
        // Only the newest landscape request is kept; the previous task is cancelled before its
        // replacement is created.
        landscapeTask?.cancel()
        val nest = engine.view.screen.nest.nest
        val t = LandscapeTask(nest, landscapeId)
        val onFinish = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskResult) {
                // The callback clears landscapeTask only if no newer task has replaced this one.
                t.dispose()
                // An older task finishing late, for example a cancelled one, must not clear the
                // field for a newer task.
                if (landscapeTask === t) {
                    landscapeTask = null
                }
            }
        }
        t.onFinishCallback = onFinish
        engine.view.waitScreenController.addTask(t, applyView)
        landscapeTask = t
    }

    fun selectLocation(locationId: String?, applyView: Boolean) {
        // A null id is logged and ignored, so callers may pass an unresolved id.
        if (locationId == null) {
            Logger.warn("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val view = this.engine.view
        val dispatcher = Clock.mainThread()
        // Info lookup happens on the main thread; the task itself is started later on the GL
        // thread.
        dispatcher.enqueue {
            selectLocationInBackground(locationId, view, applyView)
        }
    }

    private fun startSelectLocationTask(view: WallpaperViewController2, locationId: String, selectedLandscapeId: String?, applyView: Boolean) {
        if (disposed) {
            return
        }
        val selectionState = engine.glModel.model
        val t = SelectLocationTask(selectionState, view.screen.nest.nest, locationId)
        t.landscapeIdOverride = selectedLandscapeId
        // The new task is queued before the old one is cancelled, and only then stored, so its
        // finish listener compares against the new field.
        engine.view.waitScreenController.addTask(t, applyView)
        val existingTask = selectLocationTask
        if (existingTask != null) {
            Logger.warn("WallpaperController.atomicSelectLocation() SelectLocationTask is running, locationId=$locationId")
            existingTask.cancel()
        }
        selectLocationTask = t
        t.onFinishCallback = SelectLocationFinishListener()
    }

    private fun selectLocationInBackground(locationId: String, view: WallpaperViewController2, applyView: Boolean) {
        if (disposed) {
            return
        }
        if (this::locationInfo.isInitialized) {
            // The info listener moves to the newly selected location, so info events from the old
            // location no longer re-resolve landscapes.
            locationInfo.events.remove(this.infoListener)
        }
        val item = checkNotNull(AppHost.model.locationManager.resolveId(locationId))
        val info = LocationRepository.requireById(item)
        locationInfo = info
        info.events.add(this.infoListener)
        // Only "#home" gets a landscape override resolved on the main thread; other locations
        // leave it null.
        val selectedLandscapeId: String? = if ("#home" == locationId) {
            YoModel.landscapeManager.resolveLandscapeIdForLocationId("#home")
        } else null
        engine.threadController.enqueue {
            startSelectLocationTask(view, locationId, selectedLandscapeId, applyView)
        }
    }

    inner class SelectLocationFinishListener : Task2.OnFinishCallback {
        override fun onFinish(event: TaskResult) {
            val task = event.task as SelectLocationTask
            // Clears the field only when this task is still the current one, as in
            // selectLandscape.
            if (task === selectLocationTask) {
                selectLocationTask = null
            }
            // Cancelled or failed selections end here without the follow-up main-thread task.
            if (task.isCancelled || task.error != null) {
                return
            }
            engine.threadController.assertThread()
            Clock.mainThread().postTask(AfterSelectLocationTask(this@WallpaperController))
        }
    }

    companion object {
        @JvmField
        var debugLog = false
    }
}
