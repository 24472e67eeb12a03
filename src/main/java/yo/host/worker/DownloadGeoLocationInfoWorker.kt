/*
 * Runs one background job that turns a latitude and longitude into location info and then
 * refreshes the home weather. `scheduleDownload` packs the coordinates into input data and
 * enqueues them under one fixed unique name. `startWork` stores the future's completer and waits
 * for `AppHost`, and then `StartWorkTask` calls `onHostReady`. That method runs a composite task:
 * a geo lookup first, then, on success, the weather tasks it appends. When the composite finishes,
 * `taskFinished` waits for the model save watcher before it completes the future, while
 * `onStopped` posts cancellation of the stored task to the `Clock` thread.
 */
package yo.host.worker

import config.FeatureFlags
import report.ErrorReporter
import app.background.AppHost
import app.http.transfer.TransferTrace as TaskTracer
import app.location.LocationInfoLoadTask
import app.location.LocationInfoRequest
import app.util.Clock
import app.weather3.WeatherLoadTask
import app.weather3.WeatherManager
import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import rs.core.log
import rs.core.event.ChangeListener
import rs.core.task.CompletableTask
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import weather.WeatherCacheRecord
import yo.lib.mp.model.YoModel

class DownloadGeoLocationInfoWorker(appContext: Context, private val workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {
    /**
     * Holds the composite task so that `cancelTask` can reach it, and is set before the task
     * starts.
     */
    private var task: LoadTask? = null
    /**
     * Set in `startWork` before `onHostReady` can run, and read only in `taskFinished`, so
     * completing before `startWork` would throw for an uninitialized property.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    companion object {
        // Uses `ExistingWorkPolicy.REPLACE`, so a new call replaces any pending or running job
        // under the same name, and nothing is enqueued while `FeatureFlags.workEnabled` is false.
        // A null `clientItem` is stored as is and reported later by `onHostReady`.
        fun scheduleDownload(lat: Double, lon: Double, alt: Double, accuracy: Float, clientItem:String?) {
            log("DownloadGeoLocationInfoWorker.download(), scheduling...")

            val workManager = WorkManager.getInstance(AppHost.context)
            val inputData = Data.Builder()
                .putDouble("latitude", lat)
                .putDouble("longitude", lon)
                .putDouble("altitude", alt)
                .putFloat("accuracy", accuracy)
                .putString("clientItem", clientItem)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(DownloadGeoLocationInfoWorker::class.java)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000L, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            if (FeatureFlags.workEnabled) {
                workManager.enqueueUniqueWork(
                    "download-geo-location-info"
                    , ExistingWorkPolicy.REPLACE, request
                )
            }
        }

        // Blocks on `future.get()` and looks only at the first `WorkInfo` for the name. It gives
        // true only for ENQUEUED or RUNNING, and false for an empty list or an exception, which it
        // reports first.
        fun isDownloadScheduled(): Boolean {
            val workManager = WorkManager.getInstance(AppHost.context)
            val future = workManager.getWorkInfosForUniqueWork("download-geo-location-info")
            try {
                val list = future.get()
                if (list.size == 0) return false
                val info = list[0]
                val state = info.state
                return state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.RUNNING
            } catch (e: ExecutionException) {
                ErrorReporter.report(e)
            } catch (e: InterruptedException) {
                ErrorReporter.report(e)
            }
            return false
        }
    }

    fun onHostReady() {
        // Returns without building any task when WorkManager has already stopped this worker.
        if (isStopped) {
            log("onHostReady(), worker already stopped, skipped")
            return
        }
        val inputData = workerParams.inputData

        // `NaN` defaults mark missing values; only latitude and longitude are required, while
        // altitude and accuracy may stay `NaN` and go on to `onLocationKnown`.
        val lat = inputData.getDouble("latitude", Double.NaN)
        val lon = inputData.getDouble("longitude", Double.NaN)
        val alt = inputData.getDouble("altitude", Double.NaN)
        val accuracy = inputData.getFloat("accuracy", Float.NaN)
        val clientItem = inputData.getString("clientItem")
        if (lat.isNaN() || lon.isNaN()) {
            throw RuntimeException("lat or lon is wrong, lat=" + lat + ", lon=" + lon)
        }

        val locationManager = AppHost.model.locationManager
        // The request gets Float copies of the coordinates, but the Double values are what reach
        // `geoWatcher`.
        val r = LocationInfoRequest(lat.toFloat(), lon.toFloat())
        r.background = AppHost.applicationBackgroundMonitor.isBackground
        r.clientItem = clientItem
        // A missing `clientItem` is only reported, and the lookup still goes ahead.
        if (r.clientItem == null) {
            ErrorReporter.report(IllegalStateException("clientItem missing"))
        }
        val geoTask = LocationInfoLoadTask(r)

        val tracerFactory = TaskTracer.getFactory()
        // With no tracer factory, `tracer` is null and `geoTask.clientItem` becomes null.
        val tracer = tracerFactory?.create("DownloadGeoLocationInfoWorker")
        geoTask.clientItem = tracer?.getHeader()

        if (geoTask.clientItem?.contains("#") == true) {
            error("Check failed.")
        }

        // `onFinishCallbackFun` hands this composite to `taskFinished`, so its error and cancel
        // state decide the job's `Result`.
        val compositeTask = LoadTask()
        task = compositeTask
        compositeTask.onFinishCallbackFun = { this.taskFinished(compositeTask) }
        compositeTask.add(geoTask)
        geoTask.name = geoTask.name + ", from DownloadGeoLocationInfoWorker"
        // Tracing runs on every outcome, but a cancelled or failed geo task returns early, so no
        // weather work is added. A success with null `locationInfo` throws at `checkNotNull`.
        geoTask.onFinishCallback = object : Task2.OnFinishCallback {
            override fun onFinish(event: TaskResult) {
                val request = geoTask.request
                val ok = geoTask.isSuccess()
                log("DownloadGeoLocationInfoWorker.onFinish(), request=" + request + ", isSuccess=" + ok)
                tracer?.finish(geoTask.isSuccess(), geoTask.error)
                if (geoTask.error != null) {
                    log("error=" + geoTask.error)
                }
                if (geoTask.isCancelled) return
                if (!geoTask.isSuccess()) return
                val locationInfo = checkNotNull(geoTask.locationInfo)
                locationManager.geoWatcher.onLocationKnown(lat, lon, alt, accuracy, locationInfo)

                // Built only after the location is reported to `geoWatcher`, and added to the same
                // composite whose finish leads to `taskFinished`.
                val weatherTaskComposite = LoadTask()
                weatherTaskComposite.name = "geojob.compositeTask.weather"

                val homeItemDownloadsWatcher = AppHost.weatherDownloadWorksController
                val haveHomeItem = homeItemDownloadsWatcher.isCurrentEnabled
                log("DownloadGeoLocationInfoWorker.onFinish(), haveHomeItem=" + haveHomeItem)
                // Each enabled flag adds one task: both on gives "current" and "forecast", and
                // both off leaves this composite empty.
                if (homeItemDownloadsWatcher.isCurrentEnabled) {
                    val weatherTask = getWeatherTask("current")
                    weatherTaskComposite.add(weatherTask)
                }

                if (homeItemDownloadsWatcher.isForecastEnabled) {
                    val weatherTask2 = getWeatherTask("forecast")
                    weatherTaskComposite.add(weatherTask2)
                }
                compositeTask.add(weatherTaskComposite)
            }
        }

        log("DownloadGeoLocationInfoWorker.onStartJob(), before task.start()")
        compositeTask.start()
    }

    /**
     * Completes the future only once `YoModel.saveWatcher` reports it is vacant, so the job stays
     * open while a model save is in progress.
     */
    private fun taskFinished(task: Task2) {
        log("DownloadGeoLocationInfoWorker.taskFinished(), Waiting for Host to finish work")
        YoModel.saveWatcher.whenVacant {
            log("DownloadGeoLocationInfoWorker, YoModelSaveWatcher.whenVacant()")
            // Cancelled completes the future as cancelled, an error gives Result.failure(),
            // anything else gives Result.success().
            if (task.isCancelled) {
                completer.setCancelled()
            } else if (task.error != null) {
                completer.set(Result.failure())
            } else {
                log("DownloadGeoLocationInfoWorker, finish, success")
                completer.set(Result.success())
            }
        }
    }

    override fun onStopped() {
        log("DownloadGeoLocationInfoWorker.onStopped()")
        // Cancellation runs later on the `Clock` thread, and nothing here sets the completer.
        Clock.threadController().post { this.cancelTask() }
    }

    private fun cancelTask() {
        task?.let {
            // Cancels only a running task, but drops the reference in either case.
            if (it.isRunning) {
                it.cancel()
            }
            task = null
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            log("DownloadGeoLocationInfoWorker.startWork()")
            this.completer = completer
            // Work starts only after `AppHost` is ready, and the future stays pending until
            // `taskFinished` completes it.
            AppHost.whenReady { StartWorkTask(this).start() }
        }
    }

    class StartWorkTask(private val worker: DownloadGeoLocationInfoWorker) : Task2() {
        override fun doStart() {
            // Skips the work if this task was already finished before it started.
            if (isFinished) {
                return
            }
            worker.onHostReady()
            // `onHostReady` only starts asynchronous tasks, so this task finishes long before the
            // download does.
            done()
        }
    }

    // Finishes at once when the cached home weather is up to date, otherwise after a forced weather download
    private fun getWeatherTask(resolvedId: String): CompletableTask {
        val result = CompletableTask()
        // Started at once, and it finishes later through `done()` once the cache check, or a
        // download, is over.
        result.start()

        WeatherManager.loadWeather(resolvedId) { record: WeatherCacheRecord? ->
            val request = when {
                record == null -> resolvedId
                !record.isUpdatedNow() -> resolvedId
                else -> null
            }
            if (request == null) {
                // If the result was cancelled, it is left unfinished.
                if (result.isCancelled) return@loadWeather
                result.done()
            }  else {
                log("request=" + request + ", good weather record not found, instantly update weather")
                val rq = WeatherManager.buildRequest("#home", request)
                rq.forceUpdate = true
                rq.clientItem = "geoJob_s"
                // When a matching task for "#home" is already pending, the result finishes at
                // once, without waiting for that task.
                if (WeatherManager.hasPendingTask(
                        "#home",
                        request,
                        rq.getCacheKeyField(),
                        true
                    )
                ) {
                    result.done()
                    return@loadWeather
                }
                val weatherTask = WeatherLoadTask(rq)
                weatherTask.forceRefresh = true
                weatherTask.name = weatherTask.name + ", from DownloadGeoLocationInfoWorker"
                // The listener removes itself after the first event, and the `isFinished` check
                // stops `done()` from running on a result that is already finished.
                weatherTask.onFinishSignal.addListener(object : ChangeListener<TaskResult> {
                    override fun onEvent(value: TaskResult) {
                        log("DownloadGeoLocationInfoWorker.onWeatherTaskFinish(), request=" + weatherTask.request)
                        if (weatherTask.error != null) {
                            log("error=" + weatherTask.error)
                        }
                        weatherTask.onFinishSignal.removeListener(this)
                        if (!result.isFinished) {
                            result.done()
                        }
                    }
                })
                weatherTask.start()
            }
        }
        return result
    }
}
