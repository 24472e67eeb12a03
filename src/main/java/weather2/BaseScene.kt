/*
 * Base for timed scenes that drive the app window's landscape and weather model. start() disables
 * the scene and, on the clock thread, selects a location whose callback runs startChain.
 * startChain hands chainSteps to the subclass's scheduleOnReady, so enabling happens only when the
 * subclass calls back. The chain then passes through several GL queue steps before it stamps
 * startTime and re-enables the scene. loadLandscape waits for the landscape task and for any
 * pending season loads before it runs the swipe track, onBeforeLoad and the caller's callback, in
 * that order.
 */
package weather2

import app.devtools.LandscapeHud
import kotlinx.serialization.json.JsonObject
import app.landscape4.LandscapeView2
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.task2.AppWindow
import app.util.Clock
import time.TimeUtils
import script2.TimerScript
import rs.core.event.SignalListener
import rs.core.json.JsonDiskLoadTask
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.thread.ThreadController
import rs.core.thread.ThreadQueue
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.debug.DebugWeatherUtil

abstract class BaseScene(controller: WeatherController) : TimerScript() {
    /**
     * Localization key for the city name; while it is null, start() leaves the selected location's
     * name as it is.
     */
    private var displayNameKey: String? = null
    protected var controller: WeatherController
    protected var startTime: Long = 0
    /**
     * Track passed to onTrackChanged in finishLoad while swipeEnabled is set; a non-null swipe
     * argument to loadLandscape replaces it.
     */
    private var swipeName = "daySwipe"
    private var swipeEnabled: Boolean = true

    init {
        this.controller = controller
    }

    /**
     * These accessors read through controller.window on every call, so they always reflect the
     * window's current objects rather than ones captured at construction.
     */
    val taskQueue: ThreadController
        get() = windowModel.glThreadController

    val windowModel: AppWindow
        get() = controller.window

    val landscape9: LandscapeView2
        get() = renderer.landscape

    val renderer: LandscapeHud
        get() = windowModel.glView.landscapeHud

    val weatherModel: LocationSelector
        get() = windowModel.viewState.model

    val weatherData: ModelChangeSet
        get() = windowModel.viewState.session

    val dayFraction: Float
        get() = weatherData.moment.dayFraction

    // Defers enabling the scene by several passes of the queue.
    private fun chainSteps(scene: BaseScene) {
        val queue = scene.taskQueue.queue
        // Pending GL tasks are dropped before the chain starts; chainStep2 clears again, but steps
        // 3 to 5 only append.
        queue.clear()
        queue.add { chainStep2(queue, scene) }
    }

    private fun chainStep2(queue: ThreadQueue, scene: BaseScene) {
        queue.clear()
        queue.add { chainStep3(queue, scene) }
    }

    private fun chainStep3(queue: ThreadQueue, scene: BaseScene) {
        queue.add{ chainStep4(queue, scene) }
    }

    private fun chainStep4(queue: ThreadQueue, scene: BaseScene) {
        queue.add{ chainStep5(queue, scene) }
    }

    private fun chainStep5(queue: ThreadQueue, scene: BaseScene) {
        queue.add{ completeChain(scene) }
    }

    private fun completeChain(scene: BaseScene) {
        // totalMs in subclasses is measured from this point, when the scene becomes enabled, not
        // from start().
        scene.startTime = Clock.now()
        scene.isEnabled = true
    }

    private fun whenReady(callback: () -> Unit) {
        renderer.landscapeController.weatherState.reset()
        // If season loads are pending, the listener waits for onSeasonLoaded and removes itself
        // first, so finishLoad runs once per call.
        if (landscape9.hasSeasonLoadRequests()) {
            landscape9.onSeasonLoaded.add(object : SignalListener {
                override fun onEvent() {
                    landscape9.onSeasonLoaded.remove(this)
                    finishLoad(callback)
                }
            })
            return
        }
        finishLoad(callback)
    }

    private fun finishLoad(callback: (() -> Unit)?) {
        if (swipeEnabled) {
            landscape9.onTrackChanged(swipeName)
        }
        onBeforeLoad()
        callback?.invoke()
    }

    fun loadCurrentAndForecast(currentName: String, forecastName: String, callback: () -> Unit) {
        val loadTask = LoadTask()
        loadTask.add(currentJson(currentName))
        loadTask.add(forecastJson(forecastName))
        // The callback is attached to the parent LoadTask, not to either child's finish handler.
        loadTask.setOnFinishCallbackFun { callback.invoke() }
        loadTask.start()
    }

    protected fun loadLandscape(landscapeId: String, seasonId: String, swipe: String?, callback: () -> Unit) {
        if (swipe != null) {
            swipeName = swipe
        }
        weatherData.sunTimes.setSeasonId(seasonId)
        val task: Task2? = controller.window.openLandscape(landscapeId, true)
        // A null task means the window had nothing to load, so readiness is checked at once.
        if (task == null) {
            whenReady(callback)
            return
        }
        task.onFinishSignal.add{ whenReady(callback) }
    }

    fun setSwipeEnabledValue(value: Boolean) {
        swipeEnabled = value
    }

    fun setDisplayNameKeyValue(value: String?) {
        displayNameKey = value
    }

    override fun start() {
        super.start()
        // Only completeChain sets this back to true, after selection, scheduleOnReady and the
        // queued chain have all run.
        isEnabled = false
        val location = windowModel.viewState.session.location
        Clock.threadController().enqueue{
            // startChain is called only from the selection callback.
            location.selectLocation("2640729") {
                startChain()
            }
            // Copied to a local so the null check smart-casts.
            val key = displayNameKey
            if (key != null) {
                val cityName = controller.localization.getCityName(key)
                location.requireMainInfo().name = cityName
                val locationManager = YoModel.locationManager
                locationManager.notifyChanged()
                locationManager.dispatch()

            }
            // Called within the same enqueued block, regardless of whether the selection callback
            // has fired yet.
            onAfterLoad()
        }
    }

    protected open fun onBeforeLoad() {}

    fun currentJson(name: String): JsonDiskLoadTask {
        val task = JsonDiskLoadTask("assets://weather/$name.js")
        task.setOnFinishCallbackFun {
            val loadTask = it.task as JsonDiskLoadTask
            // checkNotNull throws if the file produced no JSON, so the dom is never set to null.
            val dom: JsonObject = checkNotNull(loadTask.jsonObject)
            // The current dom is shifted to start at the present time.
            val dome = DebugWeatherUtil.adjustCurrentDomStartTime(dom, TimeUtils.now())
            weatherModel.computeController.currentDom.setDom(dome)
            weatherModel.getWeatherState().ready = true
            weatherModel.dispatchUpdate()
        }
        return task
    }

    fun forecastJson(name: String): JsonDiskLoadTask {
        val task = JsonDiskLoadTask("assets://weather/$name.js")
        task.setOnFinishCallbackFun {
            val loadTask = it.task as JsonDiskLoadTask
            val dom: JsonObject = checkNotNull(loadTask.jsonObject)
            // The forecast is shifted by the moment's dayFraction instead of the present time.
            val dome = DebugWeatherUtil.adjustForecastDomStartTime(dom, dayFraction)
            weatherModel.computeController.forecastDom.setDom(dome)
            weatherModel.getWeatherState().ready = true
            weatherModel.dispatchUpdate()
        }
        return task
    }

    private fun startChain() {
        scheduleOnReady{ chainSteps(this@BaseScene) }
    }

    protected open fun onAfterLoad() {}

    protected abstract fun scheduleOnReady(callback: () -> Unit)
}
