/*
 * Wraps one location lookup as a task: on start it either finishes at once with the monitor's
 * cached LocationInfo when useCached allows, or registers with the monitor and arms a timeout
 * timer. The monitor answers through onLocationResult, which finishes with the info or the error,
 * and the timer finishes with a timeout error after timeoutMillis. doFinish undoes the timer and
 * registration, which only exist on the non-cached path.
 */
package app.location

import app.time.Timer
import app.util.Clock
import rs.core.RsError
import rs.core.event.ChangeListener
import rs.core.p
import rs.core.task.Task2
import rs.core.task.TaskResult

class GeoLocationRequestTask(private val host: GeoLocationMonitor) : Task2() {
    var locationInfo: LocationInfo? = null
    var useCached = false
    /**
     * Time in milliseconds before the task fails with a timeout error; 5000 by default.
     */
    var timeoutMillis = 5000L
    private var timeoutTimer: Timer? = null
    /**
     * Set on the cached path, where no timer was armed and the task was never added to the
     * monitor, so doFinish has nothing to undo.
     */
    private var finishedWithCache = false
    private val timeoutListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        override fun onEvent(o: Any?) {
            onTimeout(o as Timer)
        }

        fun onTimeout(t: Timer) {
            if (GeoLocationMonitor.debug) p("GeoLocationMonitor.onTimeOut()")
            val error = RsError("Error", "timeout")
            this@GeoLocationRequestTask.errorFinish(error)
        }
    }

    init {
        setName("GeoLocationRequestTask()")
    }

    private fun requestLocation() {
        val cached = host.lastLocationInfo
        if (useCached && cached != null) {
            locationInfo = host.lastLocationInfo
            finishedWithCache = true
            done()
            return
        }
        // The timer is armed before addTask, since addTask may answer at once from the cache and
        // finish the task.
        val t = Timer(timeoutMillis, 1)
        t.onTick.add(timeoutListener)
        t.start()
        timeoutTimer = t
        host.addTask(this)
    }

    override fun doFinish(e: TaskResult) {
        super.doFinish(e)
        if (finishedWithCache) return
        val t = timeoutTimer
        if (t != null) {
            t.onTick.remove(timeoutListener)
            t.stop()
            timeoutTimer = null
        }
        // Lets the monitor recheck whether it still needs monitoring once this task is no longer
        // waiting.
        host.removeTask(this)
    }

    override fun doStart() {
        Clock.threadController().assertThread()
        if (GeoLocationMonitor.debug) p("LocationRequestTask.doStart()")
        requestLocation()
    }

    fun onLocationResult(info: LocationInfo?, error: RsError?) {
        if (error != null) {
            errorFinish(error)
        } else {
            locationInfo = info
            done()
        }
    }
}
