/*
 * Keeps weather for one location fresh through periodic background work. enqueue registers a
 * unique periodic request per location id and request id. Each run waits for the host, and then
 * onHostReady checks that the location exists and skips the download when the cached record is
 * current; otherwise loadWeather starts a WeatherLoadTask. For #home with a GPS location,
 * WeatherManager.loadWeather first supplies a record to checkAndLoad. The task's finish signal
 * reaches onTaskReady through SignalListener, which resolves the stored completer, and onStopped
 * cancels the running task.
 */
package yo.host.worker

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.concurrent.futures.CallbackToFutureAdapter.Completer
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.background.AppHost
import app.location.LocationRepository
import app.location.CityIdResolver
import app.util.DeferredTask
import app.util.Clock
import app.weather3.WeatherLoadTask
import app.weather3.WeatherManager
import device.isWorkerAllowed
import report.ErrorReporter
import config.FeatureFlags
import weather.WeatherCacheRecord
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit
import rs.core.event.ChangeListener
import rs.core.p
import rs.core.task.Task2
import rs.core.task.TaskResult
import yo.lib.mp.model.YoModel

class WeatherDownloadWorker(
    appContext: Context,
    private val params: WorkerParameters
) : ListenableWorker(appContext, params) {
    /**
     * Resolves the future from startWork; startWorkCoroutine sets it before any other method reads
     * it.
     */
    lateinit var completer: Completer<Result>
    /**
     * The load task started by loadWeather, kept so cancelTask can cancel it when the work is
     * stopped.
     */
    private var runningTask: Task2? = null

    private fun loadWeather(locationId: String, requestId: String, clientItem: String) {
        AppHost.model.locationManager

        val weatherRequest = WeatherManager.buildRequest(locationId, requestId)
        val LOG_TAG4 = "WeatherDownloadWorker.loadWeather(), requestId=$requestId, abstractId=${weatherRequest.abstractId}, clientItem=$clientItem"
        p(LOG_TAG4)
        // If an equivalent load is already pending, this run ends as success without starting a
        // second task.
        if (WeatherManager.hasPendingTask(locationId, requestId, weatherRequest.getCacheKeyField(), true)) {
            completer.set(Result.success())
            return
        }
        weatherRequest.forceUpdate = AppHost.applicationBackgroundMonitor.currentStamp
        weatherRequest.clientItem = "${clientItem}_w"
        val record = WeatherManager.getWeatherCache().getOrCreateRecord(weatherRequest, false)
        var cacheKeyField = weatherRequest.getCacheKeyField()
        // When the request names no cache key field, the provider id of the cache record is used,
        // so the background-limit check below still has a provider to test.
        if (cacheKeyField == null && record != null) {
            cacheKeyField = record.getProviderId()
        }
        val model = YoModel
        // For a provider limited in background, while the ongoing notification service is running
        // and isWorkerAllowed is false, the request's updateTime is set from the remote delay
        // parameter.
        if (model.remoteConfig.isProviderLimitedInBackground(cacheKeyField)) {
            val ongoingNotificationService = AppHost.ongoingNotificationService
            if (ongoingNotificationService != null && ongoingNotificationService.serviceRunning && !isWorkerAllowed(applicationContext)) {
                weatherRequest.updateTime = model.remoteConfig.getLongParameter("limit_background_weather_delay_ms")
            }
        }
        val weatherLoadTask = WeatherLoadTask(weatherRequest)
        // Stored before start, so cancelTask can reach the task while it is still running.
        runningTask = weatherLoadTask

        weatherLoadTask.forceRefresh = true
        weatherLoadTask.name += ", from WeatherJobService"

        weatherLoadTask.onFinishSignal.add(SignalListener(weatherLoadTask, this@WeatherDownloadWorker))
        weatherLoadTask.start()
    }

    /**
     * Removes itself after the first finish event and forwards only tasks that were not cancelled
     * to onTaskReady.
     */
    class SignalListener(
        private val task: WeatherLoadTask,
        private val worker: WeatherDownloadWorker
    ) : ChangeListener<Any?> {
        fun onTaskFinished(taskResult: TaskResult) {
            task.onFinishSignal.remove(this)
            if (task.isCancelled.not()) {
                worker.onTaskReady(task)
            }
        }

        /**
         * The event is cast to TaskResult, so any other event type throws.
         */
        override fun onEvent(event: Any?) {
            onTaskFinished(event as TaskResult)
        }
    }

    private fun checkAndLoad(locationId: String, requestId: String, clientItem: String, e: WeatherCacheRecord?) {
        // A record updated now makes the download unnecessary; a null record always leads to
        // loadWeather.
        if (e != null && e.isUpdatedNow()) {
            completer.set(Result.success())
            return
        }
        loadWeather(locationId, requestId, clientItem)
    }

    /**
     * Only a running task is cancelled, but the reference is cleared in either case.
     */
    private fun cancelTask() {
        val task = runningTask
        if (task != null) {
            if (task.isRunning) {
                task.cancel()
            }
            runningTask = null
        }
    }

    class WorkTask(private val worker: WeatherDownloadWorker) : DeferredTask {
        override fun run() {
            worker.onHostReady()
        }
    }

    /**
     * Serves as the CallbackToFutureAdapter resolver: it stores the completer first so later steps
     * can resolve it, and the value returned by whenReady becomes the future's debug tag.
     */
    private fun startWorkCoroutine(completer: Completer<Result>): Any? {
        this.completer = completer
        return AppHost.whenReady(WorkTask(this))
    }

    private fun onTaskReady(task: Task2) {
        // Completion waits until YoModel.saveWatcher is vacant; a task error ends the work as
        // failure, and otherwise the ongoing notification service, if present, is told of the
        // success before the work succeeds.
        YoModel.saveWatcher.whenVacant {
            if (task.isCancelled) {
                completer.setCancelled()
                return@whenVacant
            }
            if (task.error != null) {
                completer.set(Result.failure())
                return@whenVacant
            }
            val ongoingNotificationService = AppHost.ongoingNotificationService
            ongoingNotificationService?.onWeatherDownloadSuccess()
            completer.set(Result.success())
        }
    }

    fun onHostReady() {
        val inputData = params.inputData
        // The input is read with non-null casts, so a missing locationId, requestId or clientItem
        // throws here.
        val abstractLocationId = inputData.getString("locationId") as String
        val locationId = YoModel.locationManager.resolveId(abstractLocationId)
        p("WeatherDownloadWorker.onHostReady(), abstractLocationId=${abstractLocationId}")
        // An unknown resolved id is reported and the work is cancelled rather than failed, and no
        // load is attempted.
        if (LocationRepository.findById(locationId) == null) {
            ErrorReporter.setContext("locationId", locationId)
            ErrorReporter.report(IllegalStateException("Info missing for locationId"))
            completer.setCancelled()
            return
        }
        val requestId = inputData.getString("requestId") as String
        val clientItem = inputData.getString("clientItem") as String
        val locationManager = AppHost.model.locationManager
        val weatherRequest = WeatherManager.buildRequest(abstractLocationId, requestId)
        // Except for #home with a GPS location, the cached record decides the outcome: a current
        // record ends the run as success, and otherwise weather is loaded using the abstract id.
        if (abstractLocationId != "#home" || !locationManager.hasGpsLocation()) {
            val record = WeatherManager.getWeatherCache().getOrCreateRecord(weatherRequest, false)
            if (record != null && record.isUpdatedNow()) {
                completer.set(Result.success())
                return
            } else {
                loadWeather(abstractLocationId, requestId, clientItem)
                return
            }
        }
        // For #home with a GPS location, WeatherManager.loadWeather supplies the record, and
        // checkAndLoad applies the same freshness test to it.
        WeatherManager.loadWeather(requestId) { checkAndLoad(abstractLocationId, requestId, clientItem, it) }
    }

    override fun onStopped() {
        // Cancellation is posted to the Clock thread controller rather than run on the thread that
        // calls onStopped.
        Clock.threadController().post { cancelTask() }
    }

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture(this::startWorkCoroutine)
    }

    companion object {
        /**
         * Example: resolvedId abc and requestId current give weather_download:abc/current; this
         * name serves both as the unique work name and as a tag.
         */
        fun uniqueWorkName(resolvedId: String, requestId: String): String {
            return "weather_download:${resolvedId}/${requestId}"
        }

        fun enqueue(abstractId: String, requestId: String, clientItem: String) {
            // Throws IllegalArgumentException before anything is scheduled when
            // CityIdResolver.normalize yields no id.
            require(CityIdResolver.normalize(abstractId) != "") { "locationId is an empty string" }
            val workManager = WorkManager.getInstance(AppHost.context)
            val data = Data.Builder().putString("locationId", abstractId).putString("requestId", requestId).putString("clientItem", clientItem).build()
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val remoteConfig = YoModel.remoteConfig
            // The remote setting is in minutes and is converted to milliseconds: a value of 30
            // gives 1,800,000 ms.
            val intervalMillis = remoteConfig.getLongParameter("job_controller_update_interval_minutes") * 60000L

            val workName = uniqueWorkName(abstractId, requestId)
            val request = PeriodicWorkRequest.Builder(WeatherDownloadWorker::class.java, intervalMillis, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .addTag("weather_download")
                .addTag(workName)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1000, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            if (FeatureFlags.workEnabled) {
                // KEEP leaves an existing periodic request with the same name untouched, so
                // enqueueing again does not reset its schedule or pick up a new interval or
                // clientItem; nothing is enqueued when FeatureFlags.workEnabled is false.
                workManager.enqueueUniquePeriodicWork(workName, ExistingPeriodicWorkPolicy.KEEP, request)
            }
        }
    }
}
