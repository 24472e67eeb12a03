/*
 * Drives one app window's lifecycle around a GL scene and the shared YoModel. The host calls
 * start/stop, pause/resume, suspend/wake-up and destroy; these flip flags, fire the public
 * dispatchers and call subclass hooks. Preloading ends in two steps: onPreloadFinish runs on the
 * caller's thread, then afterPreload is posted to the GL thread, and only after that are landscape
 * and location switches allowed. Location, landscape-manager, organizer and random-landscape
 * changes all lead into updateLandscape, which posts applyLandscapeChange to the GL thread. There
 * at most one select-location task and one open-landscape task are kept, and scene pauses are
 * counted in pauseCounter.
 */
package app.task2

import actions.FootballGame
import actions.LandscapeActions as IdleGame
import app.landscape4.OpenLandscapeTask
import app.location.LocationDelta
import app.location.PendingState
import app.location.CityIdResolver
import app.location.LocationRepository
import app.sound.SoundManager
import report.ErrorReporter
import app.locale.ShotController
import app.sensor.ActorScript
import app.util.Clock
import app.util.DeferredTask
import runtime.RuntimeFlags
import rs.core.MpLogger
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.Event
import rs.core.event.EventDispatcher2
import rs.core.p
import rs.core.severe
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.core.thread.ThreadController
import rs.lib.mp.pixi.TextureAtlas
import theme.attributes.HostView
import time.TimeUtils as TimeUtil
import tutorial.GuideController
import tutorial.TutorialHudSwipeController
import tutorial.TutorialInfoController
import tutorial.TutorialTimeSwipeController
import ui.ItemSource
import yo.core.options.AppOptions
import yo.core.options.AppPreferences
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.BannerController
import yo.lib.mp.model.ad.NativePopupAdController
import yo.lib.mp.model.landscape.GeoLandscapeBinding
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.model.moment.MomentController
import yo.lib.mp.model.options.SoundOptions
import yo.lib.mp.model.options.UiOptions
import yo.lib.mp.model.ui.GeoLandscapeBindingDialogViewModel
import yo.lib.mp.model.ui.LandscapeOrganizerResult
import yo.lib.mp.window.edit.EditLandscapeController
import rs.core.event.SignalListener

/**
 * Subclasses supply the view, the controller factories and the hooks declared at the end. The base
 * class calls them at fixed points: onAfterPreload from afterPreload on the GL thread, and
 * onContentStart or onContentStop from startContent or stopContent.
 */
abstract class AppWindow(val clientItem: String) {
    @JvmField
    val pauseEvent = EventDispatcher2()
    @JvmField
    val locationEvent = EventDispatcher2()
    @JvmField
    val preloadDoneEvent = EventDispatcher2()
    @JvmField
    val viewRefreshEvent = EventDispatcher2()
    @JvmField
    val startEvent = EventDispatcher2()
    @JvmField
    val stopEvent = EventDispatcher2()
    @JvmField
    val resumeEvent = EventDispatcher2()
    @JvmField
    val pauseRequestEvent = EventDispatcher2()
    val stateChangeEvent = EventDispatcher2()
    @JvmField
    val landscapeChangeEvent = EventDispatcher2()
    @JvmField
    val nativeWindowOpenEvent = EventDispatcher2()
    @JvmField
    val nativeWindowCloseEvent = EventDispatcher2()
    /**
     * Dispatched by resetToHome, not by requestPause or the native window methods.
     */
    @JvmField
    val pauseCounterEvent = EventDispatcher2()
    @JvmField
    val surfaceSizeEvent = EventDispatcher2()
    @JvmField
    val readyEvent = EventDispatcher2()
    @JvmField
    val cloudinessEvent = EventDispatcher2()
    /** The screen's safe insets changed; nothing in the app reports insets, so it never fires. */
    @JvmField
    val safeInsetsChanged = EventDispatcher2()
    /** The HUD's layout; 2 leaves out the actions row. Nothing sets another, so it stays 0. */
    @JvmField
    var hudMode = 0
    /** What the screen's test button (and key 68) runs: the screenshot shots' menu. */
    @JvmField
    val tester = Runnable { getTutorialController().showMenu() }
    var loadingState = 0x1
    /**
     * Must be set on the GL thread, since checkThread runs before anything else. Assigning the
     * current value again returns early, so stateChangeEvent fires once per real change, such as
     * REGULAR to EDIT_LANDSCAPE.
     */
    var mode = Mode.REGULAR
        set(value) {
            glThreadController.checkThread()
            if (field == value) {
                return
            }
            field = value
            stateChangeEvent.dispatch()
        }
    /**
     * The lifecycle flags start in the stopped, paused, not-destroyed state. onStart/onStop,
     * resume/pause, onSuspend/onWakeUp and onDestroy flip them, and later steps read them to
     * decide what to do.
     */
    private var isStopped = true
    private var isPaused = true
    /**
     * Keeps startContent and stopContent strictly alternating: each of them checks this flag with
     * check(), which throws on a repeated call.
     */
    private var isContentStarted = false
    private var isSuspended = false
    private var isDestroyed = false
    /**
     * Set from outside through setPreloadTask. onPreloadFinish and afterPreload both throw if it
     * is null, and afterPreload disposes and clears it once it succeeds.
     */
    private var preloadTask: PreloadTask? = null
    private var isViewAttached = false
    lateinit var glThreadController: ThreadController
    /**
     * The landscape currently being opened on the GL thread, if any. It is set by
     * glAtomicSelectLandscape and cleared by that task's finish callback or by onDestroy.
     */
    private var openLandscapeTask: OpenLandscapeTask? = null
    /**
     * The running location switch, if any. While it is set, locationDeltaListener and
     * applyLandscapeChange hold back their own landscape updates.
     */
    private var selectLocationTask: SelectLocationTask? = null
    lateinit var glView: HostView
    lateinit var nativeUi: HostWindowBase
    lateinit var editLandscapeController: EditLandscapeController
    private var tutorialController: ShotController? = null
    private var nativePopupAdController: NativePopupAdController? = null
    lateinit var gameController: GameStarter
    /**
     * Starts at 1, so the scene begins paused once. Before afterPreload only this number changes;
     * afterwards each requestPause also drives the pause controller. Example: a native window
     * opened during preload raises it to 2. afterPreload then pauses twice, startContent's -1
     * leaves 1, and closing the window brings it to 0.
     */
    private var pauseCounter = 0x1
    /**
     * Moves by one in beforeNativeWindowOpen and afterNativeWindowClosed, and is clamped back to 0
     * if it drops below zero.
     */
    private var nativeWindowCounter = 0
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    /**
     * Set by onWakeUp after a pause longer than 60 seconds. It is cleared by goLiveIfPending, or
     * in afterPreload when launch params set a time or a day.
     */
    private var goLivePending = false
    private var isCloudy = false
        private set
    @JvmField
    var otherGameId: String? = null
    @JvmField
    var launchParams: NamedItem? = null
    /** The url the window was asked to open, for the issue report; nothing in the app sets one. */
    var pendingUrl: String? = null
    @JvmField
    var textureAtlas: TextureAtlas? = null
    lateinit var soundManager: SoundManager
    /**
     * isPreloaded becomes true in onPreloadFinish, once the task finished without error. isStarted
     * becomes true later, in afterPreload on the GL thread. onDestroy uses each flag to decide
     * which listeners it must remove.
     */
    private var isSurfaceReady = false
    private var isPreloaded = false
    private var isStarted = false
    private var isModalOpen = false
    lateinit var accelerometerController: ActorScript
    /**
     * The tutorial controllers are created on their first getter call, each receiving this window.
     * The guide controller and the native UI provider come from the subclass factories instead.
     */
    private val lazyLandscapeController = lazy { TutorialTimeSwipeController(this) }
    private val lazyInfoController = lazy { TutorialInfoController(this) }
    private val lazyAdController = lazy { TutorialHudSwipeController(this) }
    private val lazyRefreshController = lazy { createLandscapeInfoProvider() }
    private val lazyLandscapeProvider = lazy { createNativeUiProvider() }

    /**
     * At construction the window is still paused, so starting location monitoring is left to
     * resume. If the location manager has not started yet, a dataSignal listener starts monitoring
     * on later data, but only when the window is unpaused by then.
     */
    init {
        val locationManager = YoModel.locationManager
        if (locationManager.isStarted()) {
            if (!isPaused) {
                startLocationUpdates()
            }
        } else {
            locationManager.dataSignal.add {
                if (!isPaused) {
                    startLocationUpdates()
                }
            }
        }
    }

    /**
     * Registered on the accelerometer's shake signal in onPreloadFinish; a shake is only logged.
     */
    private val onShake = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            p("onShake()")
        }
    }
    /**
     * Any options change re-evaluates accelerometer listening. It is added in onPreloadFinish and
     * removed in onDestroy.
     */
    private val optionsListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            updateAccelerometerState()
        }
    }
    /**
     * Subscribed to the session model's event bus in afterPreload. A dirty location leads to
     * updateLandscape(false) on the main thread, but not while a select-location task runs,
     * because that task's finish handler switches the location itself.
     */
    private val locationDeltaListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            if (isDestroyed) {
                return
            }
            // Every delta on this bus must be a PendingState, or the cast throws.
            val locationDelta = value.delta as PendingState
            if (locationDelta.locationDirty && selectLocationTask == null) {
                Clock.mainThread().post {
                    // Checked again inside the post, because the window can be destroyed between
                    // posting and running.
                    if (isDestroyed) {
                        return@post
                    }
                    updateLandscape(false)
                }
            }
        }
    }
    private val momentModelListener = object : ChangeListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent) {
            updateCloudiness()
        }
    }
    /**
     * Added to the main screen by addFirstFrameListener. Any change is forwarded to onViewChange,
     * which dispatches viewRefreshEvent.
     */
    private val nativeWindowCloseListener = object : ItemSource.Listener {
        override fun onChange(value: Boolean) {
            onViewChange()
        }
    }
    /**
     * Attached only while the location's landscape is "#random" and the window is unpaused (see
     * updateLandscape). Each random switch reruns updateLandscape(false).
     */
    private val randomLandscapeListener = SignalListener {
        p("onRandomLandscapeChange(), currentId=" + YoModel.landscapeManager.randomController.currentId)
        updateLandscape(false)
    }
    /**
     * The field is cleared only when it still holds the finished task, so a finish from a task
     * that was already replaced leaves the newer one in place.
     */
    private val selectLocationFinishListener = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskResult) {
            val task = event.task as SelectLocationTask
            if (task === selectLocationTask) {
                selectLocationTask = null
            }
            // A cancelled or failed task leaves the location manager untouched. On success the GL
            // queue is flushed first, and then the switch is posted with the normalized id; the
            // second switchLocation argument is true only for "#home".
            if (!task.isCancelled && task.error == null) {
                glThreadController.getQueue().flush()
                val locationId = CityIdResolver.normalize(task.abstractId)
                Clock.threadController.post {
                    val locationManager = YoModel.locationManager
                    locationManager.switchLocation(locationId, "#home" == locationId)
                    locationManager.dispatch()
                }
            }
        }
    }

    private fun onLandscapeOrganizerResult(result: LandscapeOrganizerResult) {
        val model = YoModel
        val landscapeManager = model.landscapeManager
        // Code 14 only starts a surprise on the GL thread and returns. Codes 15 and 16 hand an
        // export source to the subclass, and 17 to 19 open an edit page whose callback reopens the
        // organizer. Every code other than 14 then goes on to the binding, history and refresh
        // steps below.
        when (result.resultCode) {
            14 -> {
                glThreadController.post {
                    if (glThreadController.isDisposed()) {
                        return@post
                    }
                    glView.screen.landscape.startSurprise(result.surpriseId)
                }
                return
            }
            15 -> handleOrganizerAction(HostWindowBase.ExportSource.CameraSource)
            16 -> handleOrganizerAction(HostWindowBase.ExportSource.GallerySource)
            17 -> {
                val controller = editLandscapeController
                controller.editPage(controller.horizonPage, callback = { _, _ -> openLandscapeOrganizer() })
            }
            18 -> {
                val controller = editLandscapeController
                controller.editPage(controller.panPage, callback = { _, _ -> openLandscapeOrganizer() })
            }
            19 -> {
                val controller = editLandscapeController
                controller.editPage(controller.skyEdgePage, result.landscapeId) { _, _ -> openLandscapeOrganizer() }
            }
        }
        val locationId = model.locationManager.selectedId
        val selectedLandscapeId = result.selectedLandscapeId
        val currentLandscapeId = landscapeManager.getSelectedLandscapeId()
        val currentBinding = GeoLandscapeBinding.read(locationId)
        val landscapeId = selectedLandscapeId ?: currentLandscapeId
        var toPromptBinding = false
        // The binding prompt is considered only for the home location with geolocation active. It
        // is shown when the landscape changed, the returned binding equals the stored one, and the
        // last prompt is older than the timeout.
        if (locationId == "#home" && model.locationManager.isGeoActive()) {
            val isLandscapeChange = selectedLandscapeId != null && currentLandscapeId != selectedLandscapeId
            val isBindingSame = currentBinding == result.geoLandscapeBinding
            val isBindingChange = !isBindingSame
            // Example: outside rd builds the timeout is 300000 ms, so a prompt 200000 ms ago gives
            // isBindingTimeout false and no prompt.
            val timeout = if (MpLogger.rd) 60000L else 300000L
            val now = TimeUtil.now()
            val options = UiOptions
            val bindingPromptTimeout = now - options.lastGeoLandscapeBindingRequestTimestamp
            var isBindingTimeout = bindingPromptTimeout > timeout
            // With no earlier prompt recorded, the clock starts now and this result never prompts.
            if (TimeUtil.isUnset(options.lastGeoLandscapeBindingRequestTimestamp)) {
                options.lastGeoLandscapeBindingRequestTimestamp = TimeUtil.now()
                isBindingTimeout = false
            }
            if (isLandscapeChange && isBindingSame && isBindingTimeout) {
                toPromptBinding = true
            }
            p("bindingPromptTimeout=" + bindingPromptTimeout + ", isLandscapeChange=" + isLandscapeChange
                    + ", isBindingChange=" + isBindingChange + ", isBindingTimeout=" + isBindingTimeout
                    + ", toPromptBinding=" + toPromptBinding)
        }
        // The binding is written for the selected landscape or, when none was selected, for the
        // current one.
        bindLandscapeToLocation(landscapeId, result.geoLandscapeBinding)
        if (selectedLandscapeId != null) {
            // Only a native landscape id, after resolving, is added to the native history.
            val resolvedId = landscapeManager.resolveLandscapeId(selectedLandscapeId)
            AppOptions.setLandscapeSelected(true)
            if (NativeLandscapeIds.isNative(resolvedId)) {
                AppOptions.getNativeLandscapeHistory().add(resolvedId)
            }
        }
        // The pending-reload mark is consumed by updateLandscape, which then reopens the landscape
        // even when its id did not change.
        if (result.isLandscapeModified) {
            val info = LandscapeInfoCollection.getOrNull(landscapeId)
            if (info != null) {
                info.isReloadPending = true
            }
        }
        // The closed hook is skipped while a binding prompt follows, when a landscape was unlocked
        // or created, or while a guide is running.
        if (!toPromptBinding && !result.isLandscapeUnlocked && !result.isLandscapeCreated
                && getGuideController().currentGuide == null) {
            onLandscapeOrganizerClosed()
        }
        updateLandscape(true)
        // When the prompt is shown, refreshContent waits for onGeoLandscapeBindingSelected instead
        // of running here.
        if (toPromptBinding) {
            val dialogModel = GeoLandscapeBindingDialogViewModel(locationId)
            dialogModel.selectedId.setValue(result.geoLandscapeBinding)
            nativeUi.bindLocation(dialogModel) { onGeoLandscapeBindingSelected(it) }
            return
        }
        refreshContent()
    }

    private fun updateSoundVolume() {
        // Example: a volume of 0.8 stays 0.8 while resumed and becomes 0 while paused. It is
        // called only once soundManager exists, which is after preload.
        val volume = SoundOptions.volume
        val soundVolume = if (isPaused) 0f else volume
        soundManager.setVolume(soundVolume)
    }

    private fun onLocationManagerChange(event: Event) {
        val delta = (event as DeltaEvent).delta as LocationDelta
        // Only selection, home, geo or location changes matter. Any of them forces the landscape
        // to be reapplied.
        if (!delta.isSelectionChanged && !delta.isHomeChanged && !delta.isGeoChanged
                && !delta.isLocationChanged) {
            return
        }
        updateLandscape(true)
    }

    private fun stopLocationUpdates() {
        YoModel.locationManager.geoWatcher.releaseMonitoring()
    }

    private fun startLocationUpdates() {
        YoModel.locationManager.geoWatcher.requestMonitoring()
    }

    /**
     * Forwards to the subclass's updateContent.
     */
    private fun refreshContent() {
        updateContent()
    }

    private fun onViewChange() {
        // The dispatch is enqueued on the Clock thread controller and dropped if the window is
        // destroyed by then.
        Clock.threadController().enqueue {
            if (isDestroyed) {
                return@enqueue
            }
            viewRefreshEvent.dispatch()
        }
    }

    private fun updateAccelerometerState() {
        // Listening needs the accelerometer option enabled and test mode off.
        accelerometerController.setListening(AppOptions.getAccelerometer().isEnabled && !RuntimeFlags.isTestMode)
    }

    private fun afterPreload() {
        // Runs on the GL thread, posted by onPreloadFinish. A cancelled task stops here with
        // isStarted still false, so landscape and location selection keep throwing "still
        // preloading".
        val task = preloadTask ?: throw IllegalStateException("Required value was null.")
        if (task.isCancelled) {
            p("YoWindow.afterPreload(), isPreloadCancelled")
            return
        }
        isStarted = true
        glView.startPreload(task)
        val pauseController = glView.screen.pauseController
        // Replays the pauses counted before the scene existed, so the pause controller ends up
        // matching pauseCounter.
        val count = pauseCounter
        for (i in 0 until count) {
            pauseController.pause()
        }
        onAfterPreload()
        // A nonzero endTime is applied as the local time and a nonzero startTime as the day.
        // Either one cancels a pending go-live, so the launch moment is kept; for example, endTime
        // 0 with a nonzero startTime sets only the day.
        val params = launchParams
        if (params != null) {
            val moment = getWindowModel().session.moment
            val time = params.endTime
            val date = params.startTime
            if (time != 0L) {
                moment.setLocalTime(time)
                goLivePending = false
            }
            if (date != 0L) {
                moment.setDay(date)
                goLivePending = false
            }
            moment.apply()
        }
        onPreloadComplete()
        task.dispose()
        preloadTask = null
        // These two listeners are removed in onDestroy only when isStarted, which becomes true
        // just above.
        getWindowModel().model.eventBus.addListener(locationDeltaListener)
        getWindowModel().session.onChange.addListener(momentModelListener)
        updateCloudiness()
        preloadDoneEvent.dispatch()
        // The GL queue is flushed before the main-thread post.
        glThreadController.getQueue().flush()
        // Starts content here if onStart arrived while preloading, because onStart only starts
        // content once isStarted is true.
        Clock.mainThread().post {
            if (isDestroyed) {
                return@post
            }
            updateLandscape(false)
            if (!isStopped && !isContentStarted) {
                startContent()
            }
        }
        // While suspended, going live waits for onWakeUp.
        if (!isSuspended) {
            goLiveIfPending()
        }
        addFirstFrameListener()
    }

    private fun applyLandscapeChange(locationId: String, landscapeId: String, isReload: Boolean, force: Boolean) {
        val currentLocationId = getWindowModel().model.selectedId
        val task = selectLocationTask
        // The target location is the running select task's id if there is one, otherwise the
        // selected id. A mismatch switches the location instead of the landscape.
        if ((task?.abstractId ?: currentLocationId) != locationId) {
            atomicSelectLocation(locationId, force)
            return
        }
        // When the select task already targets this location, nothing happens while it runs.
        if (selectLocationTask != null) {
            return
        }
        // The comparison uses the landscape being opened, if any, rather than the one shown.
        var id = glView.screen.landscape.requireInfo().id
        val openTask = openLandscapeTask
        if (openTask != null) {
            id = openTask.landscapeId
            p("Landscape taken from openLandscapeTask(), landscapeId=" + openTask.landscapeId)
        }
        // A matching normalized id is skipped unless a reload is pending.
        if (!isReload) {
            val companion = LandscapeInfo.Companion
            if (companion.normalizeId(id) == companion.normalizeId(landscapeId)) {
                return
            }
        }
        // The caller's force is passed as the wait screen's suppressed flag. force is always true
        // here, so a reload reopens the landscape that is already shown.
        glAtomicSelectLandscape(landscapeId, force, true)
    }

    private fun resetToHome() {
        // Called from onWakeUp after more than 120 seconds away.
        p("resetToHome()")
        val locationManager = YoModel.locationManager
        locationManager.switchLocation("#home", true)
        locationManager.dispatch()
        pauseCounterEvent.dispatch()
    }

    private fun onGeoLandscapeBindingSelected(binding: String?) {
        // Recording the time restarts the prompt timeout checked in onLandscapeOrganizerResult.
        UiOptions.lastGeoLandscapeBindingRequestTimestamp = TimeUtil.now()
        bindLandscapeToLocation(YoModel.landscapeManager.getSelectedLandscapeId(), binding)
        refreshContent()
    }

    private fun addFirstFrameListener() {
        // The listener is added from a runnable posted on the stage root rather than directly, and
        // skipped if the window is destroyed by then.
        glView.stageRoot.postRunnable(object : DeferredTask {
            override fun run() {
                if (isDestroyed) {
                    return
                }
                glView.getUi().getMainScreen().addListener(nativeWindowCloseListener)
            }
        })
    }

    private fun goLiveIfPending() {
        if (goLivePending) {
            // The flag is cleared before going live, so one wake-up goes live at most once.
            goLivePending = false
            getWindowModel().momentController.goLive()
        }
    }

    // Positive count pauses the scene that many times, negative resumes it
    private fun requestPause(count: Int) {
        // Example: count -2 resumes the pause controller twice (once started) and lowers
        // pauseCounter by 2. Before isStarted only the counter changes.
        if (isStarted) {
            val pauseController = glView.screen.pauseController
            val abs = Math.abs(count)
            for (i in 0 until abs) {
                if (count > 0) {
                    pauseController.pause()
                } else {
                    pauseController.resume()
                }
            }
        }
        pauseCounter += count
    }

    private fun startContent() {
        // Runs on the Clock thread controller's thread and throws if content is already started.
        // The GL part shows the landscape, undoes one pause and attaches the session.
        Clock.threadController().checkThread()
        check(!isContentStarted)
        isContentStarted = true
        if (verboseLogging) {
            p("YoWindow.startContent()")
        }
        accelerometerController.setActive(true)
        onContentStart()
        glThreadController.post {
            if (isDestroyed) {
                return@post
            }
            glView.screen.landscapeNest.appear()
            requestPause(-1)
            getWindowModel().session.setAttached(true)
        }
    }

    private fun stopContent() {
        // Mirrors startContent with one added pause. onContentStop runs at once on the calling
        // thread while the GL part is still queued.
        Clock.threadController().checkThread()
        check(isContentStarted)
        isContentStarted = false
        if (verboseLogging) {
            p("YoWindow.stopContent()")
        }
        accelerometerController.setActive(false)
        glThreadController.post {
            if (isDestroyed) {
                return@post
            }
            if (verboseLogging) {
                p("YoWindow.stopContent(), before requestPause()")
            }
            glView.screen.landscapeNest.disappear()
            requestPause(1)
            getWindowModel().session.setAttached(false)
        }
        onContentStop()
    }

    private fun onLandscapeManagerChange(value: Any?) {
        p("onLandscapeManagerChange()")
        updateLandscape(false)
    }

    fun handleBackAction() {
        val mode = this.mode
        // In edit mode the back action goes to the edit controller; in REGULAR mode an open
        // overlay is closed.
        if (mode == Mode.EDIT_LANDSCAPE) {
            Clock.threadController().post { editLandscapeController.onBackAction() }
            return
        }
        if (mode != Mode.REGULAR) {
            throw IllegalStateException("Unexpected")
        }
        val overlay = glView.screen.landscapeNest.getOverlay()
        if (overlay.isOpen()) {
            overlay.close()
        }
    }

    fun getWindowModel(): MomentSession {
        // glView must already be initialized; the getters below all go through this.
        return glView.momentSession
    }

    /** The window's location: its session, whose selector picks the location. */
    fun getLocation(): MomentSession = getWindowModel()

    fun getModel(): MomentSession = getWindowModel()

    /** The window's session (its location selector and moment model), as the promo scenes read it. */
    val viewState: MomentSession
        get() = getWindowModel()

    /** The window's atlas, where the promo scenes take their finger. */
    val stage: TextureAtlas?
        get() = textureAtlas

    /** Opens a landscape on the GL thread; null when it is already shown. */
    fun openLandscape(landscapeId: String, suppressed: Boolean): Task2? = glAtomicSelectLandscape(landscapeId, suppressed)

    fun getScreen(): app.devtools.LandscapeHud = glView.screen

    /** The tutorial art (the window's atlas), where the inspector tutorial takes its finger. */
    val spriteTree: TextureAtlas? get() = textureAtlas

    fun getGuideController(): GuideController {
        // Created on first use by the subclass factory createLandscapeInfoProvider.
        return lazyRefreshController.value
    }

    fun getMomentController(): MomentController {
        return getWindowModel().momentController
    }

    fun getNativePopupAdController(): NativePopupAdController? {
        return nativePopupAdController
    }

    fun pause() {
        if (verboseLogging) {
            p("App.pause()")
        }
        // A repeated pause is logged and ignored.
        if (isPaused) {
            severe("App.pause(), already paused")
            return
        }
        isPaused = true
        val model = YoModel
        if (model.locationManager.isStarted()) {
            stopLocationUpdates()
        }
        // The sound is muted only after preload, because soundManager is set up during preloading.
        if (isPreloaded) {
            updateSoundVolume()
        }
        val randomController = model.landscapeManager.randomController
        // The random listener is removed so that random switches leave the landscape alone while
        // paused; updateLandscape re-adds it after resume.
        if (randomController.onSwitch.has(randomLandscapeListener)) {
            randomController.onSwitch.remove(randomLandscapeListener)
        }
        pauseRequestEvent.dispatch()
        onPauseHook()
    }

    fun getNativeWindowCounter(): Int {
        return nativeWindowCounter
    }

    fun getOpenLandscapeTask(): OpenLandscapeTask? {
        return openLandscapeTask
    }

    fun resume() {
        if (verboseLogging) {
            p("App.resume()")
        }
        // Unlike pause, a repeated resume is logged but still runs every step.
        if (!isPaused) {
            severe("App.resume(), already resumed")
        }
        isPaused = false
        if (YoModel.locationManager.isStarted()) {
            startLocationUpdates()
        }
        resumeEvent.dispatch()
        if (isPreloaded) {
            updateSoundVolume()
        }
        // After start, a pending go-live is posted to the GL thread and updateLandscape
        // re-evaluates the random listener.
        if (isStarted) {
            glThreadController.post { goLiveIfPending() }
            updateLandscape(false)
        }
        onResumeHook()
    }

    fun getPreloadTask(): PreloadTask? {
        return preloadTask
    }

    fun afterNativeWindowClosed(unpause: Boolean = true) {
        if (verboseLogging) {
            p("YoWindow.afterNativeWindowClosed(), nativeWindowCounter=$nativeWindowCounter")
        }
        Clock.threadController().checkThread()
        // Example: closing with the counter at 0 gives -1. That is reported and reset to 0, and
        // the event still fires.
        val counter = nativeWindowCounter - 1
        nativeWindowCounter = counter
        if (counter < 0) {
            ErrorReporter.putInt("nativeWindowCounter", counter)
            ErrorReporter.logException(IllegalStateException("nativeWindowCounter < 0"))
            nativeWindowCounter = 0
        }
        nativeWindowCloseEvent.dispatch()
        // The GL-side resume is posted only when the view is attached. unpause = false pairs with
        // beforeNativeWindowOpen(pause = false) so pauseCounter stays balanced.
        if (!isViewAttached) {
            return
        }
        glThreadController.post {
            if (unpause) {
                requestPause(-1)
            }
        }
    }

    fun getSurfaceHeight(): Int {
        return surfaceHeight
    }

    fun setSurfaceSize(width: Int, height: Int) {
        // The size is stored on every call. Only the height is pushed to the main screen, on the
        // GL thread, and only when the view is attached and glView is initialized.
        Clock.threadController().checkThread()
        surfaceWidth = width
        surfaceHeight = height
        if (!isViewAttached) {
            return
        }
        glThreadController.post {
            if (::glView.isInitialized) {
                glView.getUi().getMainScreen().setHeight(height)
            }
            surfaceSizeEvent.dispatch()
        }
    }

    fun getSurfaceWidth(): Int {
        return surfaceWidth
    }

    protected fun getSelectLocationTask(): SelectLocationTask? {
        return selectLocationTask
    }

    fun onStart() {
        if (verboseLogging) {
            p("App.onStart()")
        }
        // A repeated onStart is logged but still dispatches startEvent.
        if (!isStopped) {
            severe("App.onStart(), already started")
        }
        isStopped = false
        startEvent.dispatch()
        preloadTask?.onWindowStart()
        // Content starts here only after afterPreload; during preload it is started by
        // afterPreload's main-thread post instead.
        if (isStarted && !isDestroyed && !isContentStarted) {
            startContent()
        }
    }

    fun onPreloadFinish() {
        p("YoWindow.afterPreload()")
        // Requires the preload task. A cancelled task, a destroyed window or a task error stops
        // here, and an error is reported with its text.
        val task = preloadTask ?: throw IllegalStateException("Required value was null.")
        if (verboseLogging) {
            p("YoWindow.onPreloadFinish()")
        }
        if (task.isCancelled) {
            if (verboseLogging) {
                p("YoWindow.onPreloadFinish(), cancelled")
                return
            }
            return
        }
        if (isDestroyed) {
            return
        }
        val error = task.error
        if (error != null) {
            severe("Preload task finished with an error, error=$error")
            ErrorReporter.putString("error", error.toString())
            ErrorReporter.logException(IllegalStateException("Preload task finished with an error"))
            return
        }
        isPreloaded = true
        // These lateinit controllers exist only from this point, so updateAccelerometerState,
        // reload and onDestroy's cleanup depend on isPreloaded.
        editLandscapeController = EditLandscapeController(this)
        accelerometerController = ActorScript()
        accelerometerController.getShakeSignal().addListener(onShake)
        // The accelerometer is active only while the window is started.
        accelerometerController.setActive(!isStopped)
        gameController = GameStarter(glView)
        val model = YoModel
        model.locationManager.changeSignal.add(::onLocationManagerChange)
        model.landscapeManager.onChange.add(::onLandscapeManagerChange)
        model.options.onChange.addListener(optionsListener)
        updateAccelerometerState()
        if (isStopped && isContentStarted) {
            stopContent()
        }
        updateSoundVolume()
        updateContent()
        glThreadController.post {
            if (isDestroyed) {
                return@post
            }
            afterPreload()
        }
        onPreloadFinishedHook()
        // In rd builds running in test mode, the shots menu opens right away.
        if (MpLogger.rd && RuntimeFlags.isTestMode) {
            getTutorialController().showMenu()
        }
    }

    fun onStop() {
        if (verboseLogging) {
            p("App.onStop()")
        }
        // A repeated onStop is logged but still dispatches stopEvent.
        if (isStopped) {
            severe("App.onStop(), already stopped")
        }
        isStopped = true
        stopEvent.dispatch()
        preloadTask?.onWindowStop()
        if (isStarted && !isDestroyed && isContentStarted) {
            stopContent()
        }
    }

    fun getNativeUiProvider(): NativeUiProvider {
        return lazyLandscapeProvider.value
    }

    fun openLandscapeOrganizer(
        landscapeId: String? = null,
        params: Map<String, Any>? = null,
        callback: ((LandscapeOrganizerResult) -> Unit)? = null
    ) {
        // The result goes first to onLandscapeOrganizerResult and then to the caller's callback.
        nativeUi.sendEvent(landscapeId, params) {
            onLandscapeOrganizerResult(it)
            callback?.invoke(it)
        }
    }

    /** The GL host view's detach while its renderer is active (PixiTask.onDetach): no rule is shown for what it frees, so it frees nothing more than onDispose does (README). */
    fun release() {
    }

    fun onSuspend() {
        isSuspended = true
        // The stored timestamp is what onWakeUp measures the time away against.
        AppPreferences.setAppPauseTimestamp(TimeUtil.now())
    }

    fun getHudSwipeController(): TutorialHudSwipeController {
        return lazyAdController.value
    }

    fun onWakeUp() {
        isSuspended = false
        val now = TimeUtil.now()
        // Example: after 90 seconds away only goLivePending is set; after 150 seconds the window
        // also returns to home. The stored time is then reset.
        if (!TimeUtil.isUnset(AppPreferences.getAppPauseTimestamp())) {
            if (now - AppPreferences.getAppPauseTimestamp() > 120_000L) {
                resetToHome()
            }
            if (now - AppPreferences.getAppPauseTimestamp() > 60_000L) {
                goLivePending = true
            }
            AppPreferences.setAppPauseTimestamp(0L)
        }
        // Before afterPreload the flag is kept, and afterPreload calls goLiveIfPending itself.
        if (isStarted) {
            glThreadController.post { goLiveIfPending() }
        }
    }

    fun getInfoController(): TutorialInfoController {
        return lazyInfoController.value
    }

    fun getTimeSwipeController(): TutorialTimeSwipeController {
        return lazyLandscapeController.value
    }

    fun updateCloudiness() {
        // The cloud value is read on the calling thread. partlyCloudy, fair and mostlyCloudy count
        // as cloudy and any other value does not, so "fair" gives true.
        if (glThreadController.isDisposed()) {
            return
        }
        val icon = getWindowModel().session.weather.sky.clouds.textValue()
        val cloudy = icon == "partlyCloudy" || icon == "fair" || icon == "mostlyCloudy"
        Clock.threadController().post { setCloudy(cloudy) }
    }

    fun updateLandscape(force: Boolean) {
        // Must run on the Clock thread controller's thread. It does nothing in snapshot or test
        // mode.
        Clock.threadController().checkThread()
        if (RuntimeFlags.isSnapshotMode || RuntimeFlags.isTestMode) {
            return
        }
        val locationManager = YoModel.locationManager
        val locationId = locationManager.selectedId
        val landscapeManager = YoModel.landscapeManager
        val newSelectedId = landscapeManager.findLandscapeIdForLocationId(locationId)
        val randomController = landscapeManager.randomController
        val listenerWasBefore = randomController.onSwitch.has(randomLandscapeListener)
        // The random listener stays attached only for "#random" while unpaused, and seeCurrent is
        // called each time.
        if (newSelectedId == "#random" && !isPaused) {
            if (!listenerWasBefore) {
                randomController.onSwitch.add(randomLandscapeListener)
            }
            randomController.seeCurrent()
        } else if (listenerWasBefore) {
            randomController.onSwitch.remove(randomLandscapeListener)
        }
        var defaultId = landscapeManager.resolveLandscapeId(newSelectedId)
        // An open landscape editor keeps its own landscape in place of the location's.
        if (editLandscapeController.isOpen()) {
            val existing = editLandscapeController.openedLandscapeId
            if (existing != null) {
                defaultId = existing
            }
        }
        // The pending-reload mark is consumed here, so one organizer edit causes a single reload.
        var reloadFlag = false
        val info = LandscapeInfoCollection.getOrNull(defaultId)
        if (info != null) {
            reloadFlag = info.isReloadPending
            if (reloadFlag) {
                info.isReloadPending = false
            }
        }
        // Values are copied into finals and posted only when the view is attached; before that, no
        // landscape change reaches the GL thread.
        if (isViewAttached) {
            val depFinal = reloadFlag
            val idFinal = defaultId
            glThreadController.post {
                if (isDestroyed) {
                    return@post
                }
                applyLandscapeChange(locationId, idFinal, depFinal, force)
            }
        }
    }

    fun selectLandscape(landscapeId: String?, isNext: Boolean) {
        // Main thread only, and after afterPreload. A null id is ignored. The choice is stored for
        // the resolved location, then opened on the GL thread with isNext as the suppressed flag.
        Clock.mainThread().checkThread()
        if (!isStarted) {
            throw IllegalStateException("still preloading")
        }
        if (landscapeId == null) {
            return
        }
        val location = getWindowModel().model
        val landscapeManager = YoModel.landscapeManager
        val locationId = location.getResolvedId() ?: throw IllegalStateException("Required value was null.")
        landscapeManager.selectLandscape(locationId, landscapeId)
        glThreadController.postTask(object : DeferredTask {
            override fun run() {
                if (isDestroyed) {
                    return
                }
                glAtomicSelectLandscape(landscapeId, isNext)
            }
        })
    }

    fun getOrCreatePopupAdController(): NativePopupAdController {
        var controller = nativePopupAdController
        // Created once by the subclass factory; setNativePopupAdController can replace it or set
        // it to null.
        if (controller == null) {
            controller = createNativePopupAdController()
            nativePopupAdController = controller
        }
        return controller
    }

    fun beforeNativeWindowOpen(pause: Boolean = true) {
        if (verboseLogging) {
            p("YoWindow.beforeNativeWindowOpen(), myNativeWindowCounter=$nativeWindowCounter")
        }
        Clock.threadController().checkThread()
        // Each call counts a native window. With pause = false the scene keeps running, and the
        // matching close must pass unpause = false.
        nativeWindowCounter++
        nativeWindowOpenEvent.dispatch()
        glThreadController.post {
            if (verboseLogging) {
                p("YoWindow.beforeNativeWindowOpen(), before requestPause()")
            }
            if (isDestroyed) {
                return@post
            }
            if (pause) {
                requestPause(1)
            }
        }
    }

    fun getTutorialController(): ShotController {
        var controller = tutorialController
        // Created on first use and kept for the window's lifetime.
        if (controller == null) {
            controller = ShotController(this)
            tutorialController = controller
        }
        return controller
    }

    fun glAtomicSelectLandscape(landscapeId: String, suppressed: Boolean, force: Boolean = false): OpenLandscapeTask? {
        if (!isStarted) {
            throw IllegalStateException("still preloading")
        }
        // A running task for the same id is returned as it is, and a task for another id is
        // cancelled.
        val currentTask = openLandscapeTask
        if (currentTask != null) {
            // The running task already opens this landscape
            if (currentTask.landscapeId == landscapeId) {
                return currentTask
            }
            currentTask.cancel()
        }
        val landscapeView = glView.screen.landscapeNest
        // Returns null when the landscape is already shown, unless force is set.
        if (landscapeView.landscape.requireInfo().id == landscapeId && !force) {
            return null
        }
        val taskFinal = OpenLandscapeTask(landscapeView, landscapeId)
        // On finish the task is disposed and the field cleared. The task is started and registered
        // with the wait screen before it is stored.
        taskFinal.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskResult) {
                taskFinal.dispose()
                setOpenLandscapeTask(null)
            }
        }
        taskFinal.start()
        glView.waitScreenController.addTask(taskFinal, suppressed)
        openLandscapeTask = taskFinal
        return taskFinal
    }

    fun bindLandscapeToLocation(landscapeId: String, binding: String?) {
        // For the home location the binding is written through GeoLandscapeBinding. For any other
        // location the landscape id is stored in the repository and a location change is
        // dispatched.
        Clock.threadController().checkThread()
        val location = getWindowModel().model
        val id = location.requireMainInfo().id
        if (location.isHome) {
            GeoLandscapeBinding.write(id, landscapeId, binding)
            return
        }
        val locationManager = YoModel.locationManager
        val editor = LocationRepository.requireById(id)
        editor.setLandscapeId(landscapeId)
        editor.apply()
        locationManager.delta().markLocationChanged(true)
        locationManager.dispatch()
    }

    fun getBannerController(): BannerController {
        // Each call builds a new controller through the subclass factory.
        return createBannerController()
    }

    fun atomicSelectLocation(locationId: String?, force: Boolean) {
        // GL thread only, and after afterPreload. A null id is logged and skipped, and the current
        // location returns at once.
        glThreadController.checkThread()
        if (!isStarted) {
            throw IllegalStateException("still preloading")
        }
        if (locationId == null) {
            severe("atomicSelectLocation(), locationId=null, skipped")
            return
        }
        val view = getWindowModel().model
        if (view.selectedId == locationId) {
            return
        }
        val landscapeView = glView.screen.landscapeNest
        val currentTask = SelectLocationTask(view, landscapeView, locationId)
        // A running switch is cancelled; its finish is then ignored by
        // selectLocationFinishListener because the field already holds the new task.
        selectLocationTask?.cancel()
        selectLocationTask = currentTask
        currentTask.onFinishCallback = selectLocationFinishListener
        // The switcher, if present, starts its animation now and gets the new id on the Clock
        // thread controller.
        val skyRender = glView.getUi().getMainScreen().getLocationSwitcher()
        skyRender?.onSwitchStart()
        Clock.threadController().post {
            if (isDestroyed) {
                return@post
            }
            skyRender?.setLocationId(locationId)
        }
        glView.waitScreenController.addTask(currentTask, force)
    }

    fun setCloudy(cloudy: Boolean) {
        // cloudinessEvent fires only on a real change.
        if (isCloudy == cloudy) {
            return
        }
        isCloudy = cloudy
        cloudinessEvent.dispatch()
    }

    fun onDestroy() {
        // The GL thread controller is disposed only when the view was attached. Posted GL work
        // checks isDestroyed or isDisposed.
        if (isViewAttached) {
            glThreadController.dispose(true)
        }
        isDestroyed = true
        preloadTask?.cancel()
        preloadTask = null
        selectLocationTask?.cancel()
        selectLocationTask = null
        openLandscapeTask?.cancel()
        openLandscapeTask = null
        val model = YoModel
        val randomController = model.landscapeManager.randomController
        if (randomController.onSwitch.has(randomLandscapeListener)) {
            randomController.onSwitch.remove(randomLandscapeListener)
        }
        // Listeners added in afterPreload are removed under isStarted, and those added in
        // onPreloadFinish under isPreloaded.
        if (isStarted) {
            getWindowModel().model.eventBus.removeListener(locationDeltaListener)
            getWindowModel().session.onChange.removeListener(momentModelListener)
        }
        if (isPreloaded) {
            if (editLandscapeController.isOpen()) {
                editLandscapeController.dispose()
            }
            model.locationManager.changeSignal.remove(::onLocationManagerChange)
            model.landscapeManager.onChange.remove(::onLandscapeManagerChange)
            accelerometerController.getShakeSignal().removeListener(onShake)
            accelerometerController.setActive(false)
            model.options.onChange.removeListener(optionsListener)
        }
        onDispose()
    }

    fun setModalOpen(modalOpen: Boolean) {
        isModalOpen = modalOpen
    }

    protected fun onPreloadComplete() {
    }

    fun isCloudy(): Boolean {
        return isCloudy
    }

    fun setNativePopupAdController(controller: NativePopupAdController?) {
        nativePopupAdController = controller
    }

    fun isModalOpen(): Boolean {
        return isModalOpen
    }

    open fun onDispose() {
    }

    fun isDestroyed(): Boolean {
        return isDestroyed
    }

    fun setNativeWindowCounter(counter: Int) {
        // Allowed only while no native window is counted; otherwise the current count is reported
        // and it throws. Example: 3 leads to three pauses on the GL thread.
        if (nativeWindowCounter != 0) {
            ErrorReporter.put("myNativeWindowCounter", nativeWindowCounter)
            throw IllegalStateException("myNativeWindowCounter is not 0")
        }
        nativeWindowCounter = counter
        nativeWindowOpenEvent.dispatch()
        glThreadController.post {
            p("requesting pause, count=$counter")
            requestPause(counter)
        }
    }

    fun isStarted(): Boolean {
        return isStarted
    }

    fun setOpenLandscapeTask(task: OpenLandscapeTask?) {
        openLandscapeTask = task
    }

    fun isViewAttached(): Boolean {
        return isViewAttached
    }

    fun setSurfaceReady(ready: Boolean) {
        isSurfaceReady = ready
    }

    fun hasNativeWindowOpen(): Boolean {
        return nativeWindowCounter > 0
    }

    fun setPreloadTask(task: PreloadTask?) {
        preloadTask = task
    }

    fun isPaused(): Boolean {
        return isPaused
    }

    protected fun setSelectLocationTask(task: SelectLocationTask?) {
        selectLocationTask = task
    }

    fun isSurfaceReady(): Boolean {
        return isSurfaceReady
    }

    fun startFootballGame() {
        glThreadController.post {
            if (glThreadController.isDisposed()) {
                return@post
            }
            // Throws if a game is already running, whereas startIdleGame quietly skips that case.
            check(gameController.game == null)
            gameController.startGame(FootballGame(glView))
        }
    }

    fun isPreloaded(): Boolean {
        return isPreloaded
    }

    fun isStopped(): Boolean {
        return isStopped
    }

    fun startIdleGame() {
        glThreadController.post {
            if (glThreadController.isDisposed()) {
                return@post
            }
            if (isDestroyed) {
                return@post
            }
            if (gameController.game != null) {
                return@post
            }
            gameController.startGame(IdleGame(glView))
        }
    }

    fun startSurprise(name: String) {
        glThreadController.post {
            if (glThreadController.isDisposed()) {
                return@post
            }
            glView.screen.landscape.startSurprise(name)
        }
    }

    /**
     * Applies the options again (after a reset): accelerometer, sound, content and the landscape
     * of the selected location.
     */
    fun reload() {
        // Before preload the lateinit controllers do not exist yet, so nothing is applied.
        if (!isPreloaded) {
            return
        }
        updateAccelerometerState()
        updateSoundVolume()
        updateContent()
        updateLandscape(true)
    }

    fun onCreateView() {
        createView()
    }

    fun onViewAttached() {
        // Until this is called, size, native-window and landscape changes are not posted to the GL
        // thread.
        isViewAttached = true
    }

    protected abstract fun onPreloadFinishedHook()

    protected abstract fun createView()

    protected abstract fun createBannerController(): BannerController

    protected abstract fun createLandscapeInfoProvider(): GuideController

    protected abstract fun handleOrganizerAction(imageSource: HostWindowBase.ExportSource)

    protected abstract fun createNativePopupAdController(): NativePopupAdController

    protected abstract fun createNativeUiProvider(): NativeUiProvider

    protected abstract fun onAfterPreload()

    protected abstract fun updateContent()

    protected abstract fun onPauseHook()

    protected abstract fun onResumeHook()

    protected abstract fun onContentStart()

    abstract fun isPortrait(): Boolean

    protected abstract fun onContentStop()

    abstract fun onLandscapeOrganizerClosed()

    /**
     * handleBackAction throws for any mode other than these two.
     */
    enum class Mode {
        REGULAR,
        EDIT_LANDSCAPE
    }

    companion object {
        /**
         * These are shared by every window. verboseLogging, on by default, gates the extra p()
         * lifecycle logs.
         */
        @JvmField
        var debugMode = false

        @JvmField
        var verboseLogging = true
    }
}
