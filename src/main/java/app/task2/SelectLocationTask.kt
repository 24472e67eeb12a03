/*
 * Carries out a location selection: it resolves the location id, makes sure its info is available,
 * starts a short current-weather load, picks a landscape and swaps it in if it changed. doStart
 * hides the landscape view, and doInit queues a delegate step on the thread controller. That step
 * either goes on at once when the repository already has the info, or waits on a
 * LocationInfoLoadTask child. The delegate's finish callback starts a LandscapeHolder child when
 * the chosen id differs from the shown one. doFinish makes the view visible again and installs
 * that landscape on success, or cancels a pending info request on cancel.
 */
package app.task2

import app.landscape4.LandscapeHolder
import app.landscape4.LandscapeHolderFactory
import app.landscape4.LandscapeView3
import app.location.LocationInfoLoadTask
import app.location.LocationInfoRequest
import app.location.LocationRepository
import app.location.LocationSelector
import app.util.Clock
import app.util.DeferredTask
import app.weather3.WeatherLoadTask
import app.weather3.WeatherManager
import rs.core.event.ChangeListener
import rs.core.task.DelegateTask
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.NativeLandscapeIds

class SelectLocationTask(private val location: LocationSelector, private val landscapeNest: LandscapeView3, val abstractId: String) : LoadTask() {
    /**
     * Info request still in flight, or null once it has finished or was never needed; doFinish
     * cancels it on user cancel.
     */
    private var loadTask: LocationInfoLoadTask? = null
    /**
     * First set in the delegate step, then possibly replaced in loadLandscape by the override or
     * by the default when no native scene builder exists.
     */
    private lateinit var resolvedLandscapeId: String
    /**
     * Detaches itself on the first finish event so it fires once, clears loadTask, and continues
     * to loadLandscape only on success; a failed request leaves the landscape untouched.
     */
    private val infoListener = object : ChangeListener<TaskResult> {
        override fun onEvent(value: TaskResult) {
            val infoRequestTask = value.task
            infoRequestTask.onFinishSignal.remove(this)
            loadTask = null
            if (!infoRequestTask.isSuccess()) {
                return
            }
            onLocationInfoKnown()
        }
    }

    /**
     * Runs once the location info is known; reloads the landscape when its id has changed.
     */
    private val finishCallback = Task2.OnFinishCallback { e: TaskResult ->
        if (!e.task.isSuccess()) return@OnFinishCallback
        // Drops any holder from an earlier run before a new one may be assigned below.
        landscapeLoadTask = null
        var landscapeView = landscapeNest.landscape
        // The id of the shown landscape decides both whether the view is reset and whether a new
        // holder is loaded, while the location model is invalidated and revalidated either way.
        var landscapeId = checkNotNull(landscapeView.getInfo()).id
        if (resolvedLandscapeId != landscapeId) {
            landscapeNest.resetLandscape()
        }
        val landscapeContext = landscapeNest.context
        val location = landscapeContext.model.location
        location.invalidate()
        landscapeContext.model.scheduleValidate()
        if (resolvedLandscapeId != landscapeId) {
            val landscapeLoadTask = LandscapeHolderFactory.create(landscapeNest.context, resolvedLandscapeId)
            // Kept in the field so doFinish can install it once this task ends without error.
            add(landscapeLoadTask, true)
            this.landscapeLoadTask = landscapeLoadTask
        }
    }

    /**
     * Overrides the landscape id resolved for the location
     */
    var landscapeIdOverride: String? = null
    /**
     * Holder for a newly loaded landscape; it stays null when the shown landscape already matches.
     */
    private var landscapeLoadTask: LandscapeHolder? = null

    init {
        userCanCancel = true
        name = "SelectLocationTask, locationId=" + this.abstractId
    }

    override fun doFinish(e: TaskResult) {
        super.doFinish(e)
        // Visibility is restored in both branches because doStart hid the view.
        if (this.isCancelled) {
            landscapeNest.isVisible = true
            val loadTask = this.loadTask
            if (loadTask != null) {
                // Cancellation is posted to the thread controller rather than done inline, and
                // cancelLoadTask acts only if the request is still running by then.
                Clock.threadController().post { this.cancelLoadTask() }
            }
        } else {
            landscapeNest.isVisible = true
            if (this.error == null) {
                val landscapeHolder = landscapeLoadTask
                // No holder means the shown landscape was kept, so nothing is swapped.
                if (landscapeHolder != null) {
                    landscapeNest.setLandscape(landscapeHolder.landscape)
                }
            }
        }
    }

    override fun doInit() {
        super.doInit()
        // The step runs through the thread controller; a null resolved location id throws
        // IllegalStateException inside it.
        var requestLocationInfoTask: DelegateTask = DelegateTask(Clock.threadController, object : DeferredTask {
            override fun run() {
                var model = YoModel
                var locationId = model.locationManager.resolveId(abstractId)
                if (locationId == null) {
                    error("Required value was null.")
                }
                // Set before any early return so the lateinit field is initialized by the time
                // finishCallback reads it.
                resolvedLandscapeId = model.landscapeManager.resolveLandscapeIdForLocationId(abstractId)
                // if location info is in the repository
                if (LocationRepository.findById(locationId) != null) {
                    onLocationInfoKnown()
                    return
                }
                var request = LocationInfoRequest(locationId)
                request.clientItem = "SelectLocationTask"
                var task = LocationInfoLoadTask(request)
                task.setName("LocationInfoLoadTask from SelectLocationTask")
                // infoListener moves on to loadLandscape once this request succeeds.
                task.onFinishSignal.add(infoListener)
                add(task, true)
                loadTask = task
            }
        })
        requestLocationInfoTask.onFinishCallback = finishCallback
        this.add(requestLocationInfoTask)
    }

    override fun doStart() {
        // Hidden before the child steps start; doFinish shows it again whatever the outcome.
        landscapeNest.isVisible = false
        super.doStart()
    }

    private fun onLocationInfoKnown() {
        loadLandscape()
    }

    private fun cancelLoadTask() {
        val loadTask = this.loadTask
        // A finished or absent request is left alone.
        if (loadTask != null && loadTask.isRunning) {
            loadTask.cancel()
        }
    }

    private fun loadLandscape() {
        var clock = Clock.threadController()
        // Must run on the thread controller's thread, and checkThread verifies this.
        clock.checkThread()
        var model = YoModel
        var landscapeManager = model.landscapeManager
        val weatherLoadTask = WeatherManager.buildRequest(this.abstractId, "current")
        weatherLoadTask.clientItem = "selectLocationTask"
        val weatherTask = WeatherLoadTask(weatherLoadTask)
        weatherTask.name = weatherTask.name + " from onLocationInfoKnown.SelectLocationTask"
        // The weather load is a side request with a 2000 ms timeout and no retry offer after an
        // error.
        weatherTask.timeoutMs = 2000L
        weatherTask.userCanRetryAfterError = false
        this.add(weatherTask, true)
        // An explicit override wins; otherwise the manager's choice for this location is used.
        var landscapeId = landscapeIdOverride
        if (landscapeId == null) {
            landscapeId = landscapeManager.resolveLandscapeIdForLocationId(this.abstractId)
        }
        this.resolvedLandscapeId = landscapeId
        // A native id with no registered scene builder falls back to the default landscape id, so
        // a native scene that has no builder is not requested.
        if (NativeLandscapeIds.isNative(resolvedLandscapeId)) {
            var registry = landscapeNest.context.sceneRegistry
            var builder = registry.getBuilder(resolvedLandscapeId)
            if (builder == null) {
                resolvedLandscapeId = landscapeManager.getDefaultLandscapeId()
            }
        }
        val infoFullApi: LocationSelector = location
        // The selection is handed to the selector with the abstract id, not the resolved one.
        infoFullApi.selectLocationDefault(this.abstractId)
    }
}
