/*
 * Turns a device fix into a LocationInfo and then fresh weather: download stores the fix as
 * pending, listens for network changes and runs a composite task whose first step is a
 * location-info load. On success the result goes to the monitor's onLocationKnown, current or
 * forecast weather loads are appended to the same composite, and the pending fix is cleared; on
 * error the fix stays pending and the retry controller schedules restartDownload. When the
 * composite finishes with nothing pending, finish resets retries and drops the network listener.
 * isDownloadPending reports whether a fix still waits for a successful lookup.
 */
package app.location

import app.geo.Location
import app.http.transfer.TransferManager
import app.store.CoreModel
import app.util.RetryController
import app.weather3.WeatherLoadTask
import app.weather3.WeatherManager
import rs.core.event.ChangeListener
import rs.core.p
import rs.core.task.LoadTask
import rs.core.task.TaskResult

class SimpleLocationInfoDownloader(private val locationId: String) : app.location.LocationSource() {
    private var compositeTask: LoadTask? = null
    private var pendingLocation: Location? = null
    private var currentLoadTask: LocationInfoLoadTask? = null
    private val connectionListener = ChangeListener<Any?> { onConnectionChange() }
    private var needCurrent = false
    private var needForecast = false
    private var forceForecast = false
    /**
     * Retries back off exponentially; each retry rebuilds the download from pendingLocation.
     */
    private val retryController = RetryController { this@SimpleLocationInfoDownloader.onRetry() }.apply {
        debugName = "SimpleLocationInfoDownloader"
        exponential = true
    }

    private fun createCompositeTask(infoTaskForceDownload: Boolean): LoadTask {
        val compositeTask = LoadTask()
        val infoLoadTask = createLoadTask(infoTaskForceDownload)
        infoLoadTask.setOnFinishCallbackFun { this@SimpleLocationInfoDownloader.onLoadFinish(infoLoadTask, it) }
        currentLoadTask = infoLoadTask
        compositeTask.add(infoLoadTask)
        return compositeTask
    }

    private fun onLoadFinish(task: LocationInfoLoadTask, e: TaskResult) {
        onTaskFinish(task)
    }

    private fun createLoadTask(b: Boolean): LocationInfoLoadTask {
        // Needs pendingLocation, which download sets and only a successful lookup or finish
        // clears.
        val location = pendingLocation ?: throw IllegalStateException("Required value was null.")
        val ownerId = location.latitude.toFloat()
        val floatLon = location.longitude.toFloat()
        val request = LocationInfoRequest(ownerId, floatLon)
        request.clientItem = locationId
        val locationLoadTask = LocationInfoLoadTask(request)
        val infoTask = locationLoadTask
        val loadTask = infoTask
        loadTask.skipDb = true
        // Altitude and accuracy ride on the task so onTaskFinish can pass them to onLocationKnown
        // with the request coordinates.
        infoTask.x = location.altitude
        infoTask.y = location.accuracy
        infoTask.manual = b
        loadTask.setName("LocationInfoLoadTask from SimpleLocationInfoDownloader")
        return infoTask
    }

    private fun onDownloadFinish(it: TaskResult) {
        // A composite that finishes after an error still has a pending fix, so cleanup is skipped
        // and the retry or network listener stays active.
        if (!isDownloadPending()) finish()
    }

    private fun finish() {
        p("SimpleGeoLocationInfoDownloader.finish()")
        retryController.reset()
        TransferManager.getNetworkChange().remove(connectionListener)
        compositeTask = null
        currentLoadTask = null
        pendingLocation = null
    }

    private fun onRetry() {
        p("SimpleLocationInfoDownloader.onRetry()")
        checkNotNull(pendingLocation)
        restartDownload()
    }

    private fun onConnectionChange() {
        if (GeoLocationMonitor.debug) p("SimpleLocationInfoDownloader.onConnectionChange(), networkConnected=" + TransferManager.isConnected())
        if (TransferManager.isConnected()) {
            // A regained connection restarts only a download that is still pending, which also
            // resumes a download that was offline when requested.
            if (isDownloadPending()) restartDownload()
        }
    }

    private fun onTaskFinish(infoTask: LocationInfoLoadTask) {
        p("SimpleLocationInfoDownloader.onTaskFinish()")
        if (infoTask.error != null) {
            p("error=" + infoTask.error)
        } else if (infoTask.isCancelled) {
            p("cancelled")
        } else if (infoTask.isSuccess()) {
            val locationMonitor = CoreModel.instance.getAnalytics().geoWatcher
            if (infoTask.locationInfo == null) throw IllegalStateException("task.info is null")
            // The request coordinates are floats, so the position passed on carries float
            // precision.
            locationMonitor.onLocationKnown(infoTask.request.x.toDouble(), infoTask.request.y.toDouble(), infoTask.x, infoTask.y, infoTask.locationInfo!!)
            val task = compositeTask ?: throw IllegalStateException("compositeTask is null")
            if (needCurrent) {
                val c = WeatherManager.buildRequest("#home", "current")
                c.clientItem = locationId
                val t = WeatherLoadTask(c)
                t.forceRefresh = true
                t.setOnFinishCallbackFun { this@SimpleLocationInfoDownloader.logCurrentTaskFinish(t, it) }
                task.add(t)
            }
            val provider = WeatherManager.resolveLocationProvider("#home", "current")
            // Forecast loads when forced, or when wanted and the current-weather provider is not
            // "nowcasting".
            if (forceForecast || (needForecast && provider != "nowcasting")) {
                val t = WeatherLoadTask(WeatherManager.buildRequest("#home", "forecast"))
                t.forceRefresh = true
                t.setOnFinishCallbackFun { this@SimpleLocationInfoDownloader.logForecastTaskFinish(t, it) }
                task.add(t)
            }
            // Clearing the fix here lets onDownloadFinish run finish once the appended weather
            // loads end.
            pendingLocation = null
        }
        // A cancelled lookup neither clears the fix nor schedules a retry, so it stays pending
        // until a network change restarts it.
        if (infoTask.error != null) {
            if (pendingLocation == null) throw IllegalStateException("pendingLocation is null")
            retryController.schedule()
        }
    }

    private fun logCurrentTaskFinish(it: WeatherLoadTask, it2: TaskResult) {
        p("currentTask.onFinish()" + if (it.isSuccess()) "success" else "error=" + it.error)
    }

    private fun logForecastTaskFinish(it: WeatherLoadTask, e: TaskResult) {
        p("forecastTask.onFinish(), " + if (it.isSuccess()) "success" else "error=" + it.error)
    }

    private fun restartDownload() {
        val compositeTask = compositeTask
        // Cancels a running composite first so two lookups don't run at once; the rebuilt lookup
        // is never marked manual.
        if (compositeTask != null && compositeTask.isRunning) {
            compositeTask.cancel()
        }
        val task = createCompositeTask(false)
        this.compositeTask = task
        task.onFinishSignal.add { e -> this@SimpleLocationInfoDownloader.onDownloadFinish(e) }
        task.start()
    }

    override fun download(location: Location, b: Boolean) {
        p("SimpleLocationInfoDownloader.download(), (" + location.latitude + ", " + location.longitude + ")")
        pendingLocation = location
        TransferManager.getNetworkChange().add(connectionListener)
        // Offline, the fix stays pending and the network listener starts the download later.
        if (!TransferManager.isConnected()) return
        val task = createCompositeTask(b)
        compositeTask = task
        task.onFinishSignal.add { e -> this@SimpleLocationInfoDownloader.onDownloadFinish(e) }
        task.start()
    }

    override fun isDownloadPending() = pendingLocation != null
}
