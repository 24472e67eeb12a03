/*
 * Groups saves of the weather cache, options and location writes by adding each started save task
 * to one watcher LoadTask and flagging its kind in a shared Delta. When the watcher finishes,
 * onSaveFinish dispatches that Delta and it is cleared, so the next save starts a new one. Nothing
 * is tracked until start() subscribes the handlers.
 */
package yo.lib.mp.model

import rs.core.event.EventDispatcher
import rs.core.event.EventDispatcher2
import rs.core.p
import rs.core.task.LoadTask
import rs.core.task.TaskResult
import app.util.Clock
import app.weather3.WeatherManager

class YoModelSaveWatcher {
    private val watcherTask: LoadTask
    var delta: Delta? = null
        private set
    val onSaveFinish = EventDispatcher<Any?>()
    val onOptionsSaveFinish = EventDispatcher2()

    init {
        watcherTask = LoadTask()
        watcherTask.isWatcher = true
        // checkNotNull holds only because every task added in start() is preceded by
        // requestDelta(); it throws if the watcher finishes with no Delta.
        watcherTask.onFinishSignal.add { e: TaskResult ->
            onSaveFinish.dispatch(checkNotNull(delta))
            delta = null
        }
    }

    /**
     * Reuses the pending Delta, so saves that overlap within one batch set flags on the same
     * object.
     */
    private fun requestDelta(): Delta {
        var delta = this.delta
        if (delta == null) {
            delta = Delta()
            this.delta = delta
        }
        return delta
    }

    fun start() {
        WeatherManager.getWeatherCache().onSaveStart.add { e: TaskResult ->
            val delta = requestDelta()
            delta.weatherCache = true
            var task = e.task
            watcherTask.add(task)
        }
        val model = YoModel
        model.options.onSaveStart.add { e: TaskResult ->
            val delta = requestDelta()
            delta.options = true
            var task = e.task
            watcherTask.add(task)
            // Fires per options task, independently of the watcher finishing the whole batch.
            task.onFinishSignal.once { e1: TaskResult -> onOptionsSaveFinish.dispatch() }
        }
        model.locationManager.homeWatcher.getWriteQueue().onStartSignal.add { e: TaskResult ->
            val delta = requestDelta()
            delta.locations = true
            var task = e.task
            watcherTask.add(task)
        }
    }

    /**
     * Runs [onFinish] once all pending save tasks have finished.
     */
    fun whenVacant(onFinish: () -> Unit) {
        // Both the check and onFinish are posted, so onFinish runs later on the controller thread,
        // never inside this call.
        Clock.threadController().post {
            p("YoModelSaveWatcher.isFinished()=${watcherTask.isFinished}")
            if (watcherTask.isFinished) {
                Clock.threadController().post(onFinish)
                return@post
            }
            watcherTask.onFinishSignal.once { e: TaskResult ->
                p("YoModelSaveWatcher.onFinishSignal()")
                Clock.threadController().post(onFinish)
            }
        }
    }

    class Delta() {
        @JvmField
        var weatherCache = false
        @JvmField
        var locations = false
        @JvmField
        var options = false

        /**
         * With options and weatherCache set, this gives "options, weatherCache".
         */
        override fun toString(): String {
            var list = ArrayList<String>()
            if (options) {
                list.add("options")
            }
            if (locations) {
                list.add("locations")
            }
            if (weatherCache) {
                list.add("weatherCache")
            }
            return list.joinToString(", ")
        }
    }
}
