/*
 * Keeps one location's weather fresh by deciding, on the main thread, when to download it again.
 * Timer ticks, connectivity changes, screen-on, internet lock changes, new requests and finished
 * tasks all lead to update(). update() either joins a shared load task or reads the cached record,
 * then starts a download through sendRequest() or arms the timer for the next check. Finished
 * downloads return through loadFinishListener, which keeps retryCount and lastErrorSource so
 * scheduleDownload can pick backoff intervals. Nothing happens until validate(true) has run and a
 * request has been set, and dispose() detaches everything.
 */
package app.weather2

import android.os.Build
import app.http.transfer.InternetLockManager
import app.http.transfer.NetworkMonitor
import app.location.LocationSelector
import app.util.Clock
import app.weather3.WeatherLoadTask
import app.weather3.WeatherManager
import app.weather3.WeatherRequest
import config.FeatureFlags
import platform.ScreenStateHolder
import report.ErrorReporter
import rs.core.printLog
import rs.core.event.ChangeListener
import rs.core.task.TaskEvent
import rs.core.thread.ThreadController
import app.time.Timer
import time.TimeUtils
import weather.WeatherCacheRecord
import weather.DownloadTask as WeatherCacheRecordLoadTask
import rs.core.event.SignalListener

class WeatherUpdater(private val location: LocationSelector) {
    private val threadController: ThreadController = location.threadController

    var locationName: String? = null
    @JvmField
    var cacheEnabled: Boolean = false
    private var requestCount = 0L
    private var disposed = false
    private var running = false
    private lateinit var request: WeatherRequest
    private var loadTask: WeatherLoadTask? = null
    /**
     * Set while a cache record load is in flight, so repeated update() calls don't start a second
     * load before onCacheRecordLoadFinish clears it.
     */
    private var cacheLoadPending = false
    private var connected = false
    /**
     * Start of the current 5 second window used by update() to count calls; setRequest and
     * update() reset it together with infiniteLoopCounter.
     */
    private var inifiniteLoopCheckStart = 0L
    /**
     * Number of consecutive failed attempts with the same error source; scheduleDownload uses it
     * to index the retry interval table.
     */
    private var retryCount = 0
    private var useTimer = true
    private var infiniteLoopCounter = 50
    /**
     * Log lines of the current 5 second window only, attached to the loop report and emptied
     * whenever the window restarts.
     */
    private var logBuffer = ""
    /**
     * Error source of the last finished task or cached error, with the same codes as
     * mapErrorToSource; a change of source restarts retryCount.
     */
    private var lastErrorSource = -1
    private var intervals: IntArray = defaultRetrySeconds
    private var enabled = true
    private var startTime = Clock.now()
    private var downloadDelay = 0L

    private val loadFinishListener: ChangeListener<TaskEvent> = object : ChangeListener<TaskEvent> {
        override fun onEvent(event: TaskEvent) {
            // The task may be shared with other users through WeatherManager, so this listener
            // unregisters itself and clears loadTask before deciding anything.
            Clock.mainThread().checkThread()

            if (debugLog) {
                val name: String? = this@WeatherUpdater.locationName
                log("WeatherUpdater.onWeatherTaskFinish(), name=" + name + ", request...\n" + request)
            }

            val loadTask = event.task as WeatherLoadTask
            loadTask.onFinishSignal.remove(this)
            this@WeatherUpdater.loadTask = null
            // A cancelled task leaves no result, so update() runs again at once to join another
            // task or reload the cache.
            if (loadTask.isCancelled) {
                if (debugLog) log("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()")
                this@WeatherUpdater.update()
                return
            }

            val error = loadTask.error
            var errorId: String? = null
            if (error != null) {
                errorId = error.getId()
                log("errorId=" + errorId)
            }
            val errorSource = this@WeatherUpdater.mapErrorToSource(errorId)

            // Errors count as retries except "no connection" while enabled. For example, two
            // unknown-host failures in a row give retryCount 2, and a following generic error
            // resets it to 0 and then makes it 1. Success resets it to 0.
            if (errorSource != -1 && (errorSource != 2 || !this@WeatherUpdater.enabled)) {
                if (this@WeatherUpdater.lastErrorSource != errorSource) {
                    this@WeatherUpdater.retryCount = 0
                }
                this@WeatherUpdater.retryCount = this@WeatherUpdater.retryCount + 1
            } else {
                this@WeatherUpdater.retryCount = 0
            }

            this@WeatherUpdater.lastErrorSource = errorSource

            // After a "no connection" error no update is started here; the next attempt waits for
            // a connectivity, screen, lock or timer signal.
            if (errorSource != 2) {
                if (debugLog && errorSource != -1) log("WeatherUpdater.onWeatherTaskFinish(), errorSource=" + errorSource)
                this@WeatherUpdater.update()
            }
        }
    }

    private val tickListener: ChangeListener<Timer> = object : ChangeListener<Timer> {
        override fun onEvent(timer: Timer) {
            if (debugLog) log("WeatherUpdater.tick(), name=" + this@WeatherUpdater.locationName)
            Clock.mainThread().checkThread()
            // A tick means the delay chosen by scheduleDownload or onBestWeatherRecordReady has
            // passed, so the whole decision is made again.
            this@WeatherUpdater.update()
        }
    }

    private val internetLockListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        override fun onEvent(event: Any?) {
            log("WeatherUpdater.onInternetAccessLockChange()")
            // update() returns early while InternetLockManager is locked, so this signal is what
            // resumes work once the lock is released.
            update()
        }
    }

    private val screenOnListener = SignalListener { onScreenOn() }
    private val connectivityListener = SignalListener { onConnectivityAction() }

    /**
     * Created on first use; every delay is set through setDelay before start, and update() stops
     * it before each new decision.
     */
    private val timer by lazy { Timer(1000L) }

    /**
     * While disabled every connectivity signal retries with a fresh retryCount. While enabled only
     * a real change in connection state counts, and regaining the connection resets retryCount so
     * the next failure starts again at the shortest interval.
     */
    private fun onConnectivityAction() {
        if (!enabled) {
            retryCount = 0
            if (debugLog) log("WeatherUpdater.onConnectivityAction(), not supported")
            update()
            return
        }

        if (connected != NetworkMonitor.isConnected()) {
            connected = NetworkMonitor.isConnected()
            if (connected) {
                retryCount = 0
            }
            log("WeatherUpdater.onConnectivityAction(), end")
            update()
        }
    }

    private fun onScreenOn() {
        if (debugLog) log("WeatherUpdater, onScreenOn()")
        update()
    }

    private fun log(message: String) {
        printLog(message)
        val timeMillis = TimeUtils.localNow()
        // Each line gets a time prefix with milliseconds, so the loop report shows how close
        // together the calls were.
        logBuffer += TimeUtils.formatTime(timeMillis) + "." + (timeMillis % 1000) + " " + message + "\n"
    }

    private fun sendRequest() {
        Clock.mainThread().checkThread()
        if (debugLog) {
            log("WeatherUpdater.sendRequest(), name=" + locationName + ", request...\n" + request + ", retryCount=" + retryCount)
        }

        // Whatever the request or the error state, a new task is always started here; callers have
        // already checked that no loadTask is running.
        requestCount++
        request.forceUpdate = cacheEnabled
        request.clientItem = location.clientId
        val task = WeatherLoadTask(request).apply {
            forceRefresh = location.computeController.forceRefresh
            name += ", from WeatherUpdater.sendRequest()"
        }
        loadTask = task
        // The listener is registered before start(), so it is attached by the time the task runs
        // and its finish event reaches loadFinishListener.
        task.onFinishSignal.add(loadFinishListener)
        task.start()
    }

    fun validate(b: Boolean) {
        // Work is posted to the main thread, and a post that runs after dispose() is ignored.
        Clock.mainThread().post {
            if (!disposed) {
                validate_bgt(b)
            }
        }
    }

    private fun validate_bgt(b: Boolean) {
        Clock.mainThread().checkThread()

        if (debugLog) log("WeatherUpdater.validate(), run(), b=$b, name=$locationName")
        // Repeating the same value does nothing, so listeners are never added twice.
        if (running == b) return
        running = b

        // The tick listener is attached here, but the timer itself is started only by
        // scheduleDownload or onBestWeatherRecordReady once a delay is known.
        if (b && useTimer) {
            timer.onTick.add(tickListener)
        } else {
            timer.stop()
            if (timer.onTick.has(tickListener)) {
                timer.onTick.remove(tickListener)
            }
        }

        if (b) {
            NetworkMonitor.getNetworkChange().add(connectivityListener)
            ScreenStateHolder.screenOnSignal().add(screenOnListener)

            connected = NetworkMonitor.isConnected()
            // While disabled the updater treats itself as connected, so onConnectivityAction
            // doesn't wait for a real connection.
            if (!enabled) {
                connected = true
            }
            InternetLockManager.lockChangeSignal().add(internetLockListener)
            update()
        } else {
            NetworkMonitor.getNetworkChange().remove(connectivityListener)
            ScreenStateHolder.screenOnSignal().remove(screenOnListener)
            InternetLockManager.lockChangeSignal().remove(internetLockListener)
        }
    }

    fun setEnabled(b: Boolean) {
        Clock.mainThread().checkThread()
        if (enabled == b) return
        enabled = b
        // Turning it on re-reads the real connection state; turning it off forces connected to
        // true, the same as validate_bgt.
        connected = if (b) NetworkMonitor.isConnected() else true
    }

    fun setRequest(inputRequest: WeatherRequest) {
        Clock.mainThread().post {
            // Retry and loop counters restart only when a previous request exists and its
            // provider, cache key or station differs. Setting the first request, or one equal in
            // those three fields, keeps the counters.
            if (this::request.isInitialized &&
                !(request.abstractId == inputRequest.abstractId &&
                    request.getCacheKeyField() == inputRequest.getCacheKeyField() &&
                    request.stationId == inputRequest.stationId)) {

                retryCount = 0
                inifiniteLoopCheckStart = Clock.now()
                infiniteLoopCounter = 50

                if (debugLog) log("setRequest(), inifiniteLoopCheckStart=" +
                    TimeUtils.formatTimestamp(inifiniteLoopCheckStart) + ", infiniteLoopCounter=" + infiniteLoopCounter)
            }

            // The stored download delay is copied into every new request, because
            // onBestWeatherRecordReady reads it from the request.
            inputRequest.downloadDelay = downloadDelay
            request = inputRequest
            if (debugLog) log("WeatherUpdater.setRequest(), main thread, locationId=" + inputRequest.abstractId)
            update()
        }
    }

    // -1: no error, 1: unknown host, 2: no connection, 0: any other error
    private fun mapErrorToSource(errorId: String?): Int = when (errorId) {
        null -> -1
        "java.net.UnknownHostException" -> 1
        "noConnection" -> 2
        else -> 0
    }

    private fun update() {
        // Calls made before validate(true) or after validate(false) are ignored entirely,
        // including by the loop counter.
        if (!running) return

        Clock.mainThread().checkThread()
        val currentTime = Clock.now()

        // Counts updates within a 5 second window to detect an update loop
        if (currentTime - inifiniteLoopCheckStart > 5000L || currentTime - inifiniteLoopCheckStart < 0L) {
            if (debugLog) log("infiniteLoopCheckStart reset, name=$locationName")
            inifiniteLoopCheckStart = currentTime
            infiniteLoopCounter = 50
            logBuffer = ""
        } else {
            infiniteLoopCounter--
            if (debugLog) log("c=$infiniteLoopCounter, inifiniteLoopCheckStart=${TimeUtils.formatTimestamp(inifiniteLoopCheckStart)}, ms=$currentTime")
            if (infiniteLoopCounter == 0) {
                ErrorReporter.apply {
                    putString("name", locationName)
                    putString("request", request.toString())
                    putString("inifiniteLoopCheckStart", TimeUtils.formatTimestamp(inifiniteLoopCheckStart))
                    putString("currentTime", TimeUtils.formatTimestamp(currentTime))

                    val truncatedLog = logBuffer.let {
                        if (it.length > 18 + 1000) {
                            // Only the last 1018 characters are kept. For example, a 1500
                            // character log gives start 482 and end 1500, prefixed with "[cut]".
                            val start = 0.coerceAtLeast(it.length - (18 + 1000))
                            val end = start + (18 + 1000)
                            "[cut]" + it.substring(start, end)
                        } else it
                    }
                    putString("loopLog", truncatedLog)
                }

                // The loop is reported on every platform, but it throws only on Android above API
                // level 25.
                if (FeatureFlags.isAndroid() && FeatureFlags.sdkInt() > Build.VERSION_CODES.N_MR1) {
                    throw IllegalStateException("Infinite loop")
                }
            }
        }

        if (debugLog) log("WeatherUpdater.validate(), name=$locationName, running=$running, name=$locationName, weatherLoadTask=$loadTask")

        if (!running) {
            if (debugLog) log("skip a")
            return
        }

        if (InternetLockManager.isLocked()) return
        if (!this::request.isInitialized) return

        if (debugLog) log("validate(), request...\n$request")
        val providerId = request.abstractId

        // Any pending tick is cancelled, because this pass will either start or join a task or arm
        // the timer again.
        timer.stop()
        if (loadTask != null) {
            if (debugLog) log("skip d")
            return
        }

        val requestId = request.requestId
        // An unfinished task for the same provider, request, cache key and refresh mode is joined
        // rather than duplicated.
        val weatherLoadTask = WeatherManager.findTask(providerId, requestId, request.getCacheKeyField(), location.computeController.forceRefresh)

        when {
            weatherLoadTask != null -> {
                check(!weatherLoadTask.isFinished) { "Task is already finished" }

                // The listener is added only once, even if update() finds the same task again.
                if (!weatherLoadTask.onFinishSignal.has(loadFinishListener)) {
                    weatherLoadTask.onFinishSignal.add(loadFinishListener)
                }
                loadTask = weatherLoadTask
                if (debugLog) log("skip e")
            }
            else -> {
                // If a cache load is already running, its callback will make the decision, so this
                // call stops here.
                if (cacheLoadPending) return
                cacheLoadPending = true
                WeatherCacheRecordLoadTask(request).apply {
                    forceRefresh = location.computeController.forceRefresh
                    setOnFinishCallbackFun(this@WeatherUpdater::onCacheRecordLoadFinish)
                    start()
                }
            }
        }
    }

    /**
     * Decides from a cached record whether to download now or when to check next; without a
     * download time and without an error, it downloads at once.
     */
    private fun scheduleDownload(cacheRecord: WeatherCacheRecord) {
        val currentGmt = TimeUtils.now()
        if (debugLog) log("record.downloadTime()=${cacheRecord.getDownloadTime()}")

        request.setNeedsRefresh(false)

        if (cacheRecord.getDownloadTime() == null) {
            val recordError = cacheRecord.error
            if (recordError != null) {
                ErrorReporter.putString("error", recordError.toString())
                throw IllegalStateException("record.downloadTime is null, but error is not")
            }
        }

        var downloadGmt = 0L
        var nextDownloadGmt = 0L

        if (cacheRecord.getDownloadTime() != null) {
            val expireAgeSec = cacheRecord.getMaxAge()
            val targetProviderId = cacheRecord.getProviderId()
            val cacheStationId = cacheRecord.stationId

            // A record from another provider or station doesn't describe this request, so a
            // refresh is forced right away.
            if (targetProviderId != request.getKey() || cacheStationId != request.stationId) {
                if (debugLog) {
                    val providerId = request.getCacheKeyField()
                    val requestStation = request.stationId
                    log("before sendRequest(), cacheProviderId=$targetProviderId, request.providerId=$providerId, cacheStationId=$cacheStationId, request.stationId=$requestStation")
                }
                request.setNeedsRefresh(true)
                sendRequest()
                return
            }

            downloadGmt = cacheRecord.getDownloadMillis()
            // A download time of 0 is treated as a download made just now, which delays the next
            // attempt by a full interval.
            if (downloadGmt == 0L) downloadGmt = TimeUtils.now()

            val error = cacheRecord.error
            if (error != null) {
                val errorSource = mapErrorToSource(error.getId())
                if (lastErrorSource != errorSource) {
                    retryCount = 0
                    lastErrorSource = errorSource
                }

                // Unknown-host errors use their own faster table; every other error uses
                // intervals, which setIntervals can replace.
                var retryIntervals = intervals
                if (errorSource == 1) {
                    retryIntervals = unknownHostRetrySeconds
                }

                val currentRetry = retryCount
                var index: Int
                // retryCount 0 and 1 both give index 0; higher counts step through the table and
                // stop at the last entry. With the default table, retryCount 3 gives index 2, so
                // the next try is 60 seconds after the download, and retryCount 9 gives the cap of
                // 1800 seconds.
                if (currentRetry == 0) {
                    index = 0
                } else {
                    index = currentRetry - 1
                    if (index > retryIntervals.size - 1) {
                        index = retryIntervals.size - 1
                    }
                }

                nextDownloadGmt = downloadGmt + (retryIntervals[index] * 1000L)
            } else {
                // A record dated in the future can't be trusted for expiry, so it is refreshed
                // immediately.
                if (downloadGmt > currentGmt) {
                    request.setNeedsRefresh(true)
                    sendRequest()
                    return
                }
                // A healthy record is due again when its max age has passed since its download.
                nextDownloadGmt = downloadGmt + (expireAgeSec * 1000)
            }
        }

        if (nextDownloadGmt == 0L) {
            if (debugLog) log("WeatherUpdater.validate(), nextDownloadGmt is null, before sendRequest()")
            sendRequest()
            return
        }

        val delay = nextDownloadGmt - currentGmt
        if (debugLog) {
            val delayMinutes = delay / 1000 / 60
            val nextDownloadTime = TimeUtils.formatTimestamp(nextDownloadGmt)
            val currentTime = TimeUtils.formatTimestamp(TimeUtils.now())
            val downloadTime = TimeUtils.formatTimestamp(downloadGmt)
            log("WeatherUpdater.validate(), name=$locationName, delay=$delayMinutes min, delay=$delay" +
                ", nextDownloadGmt=$nextDownloadTime, gmt=$currentTime, downloadTime=$downloadTime" +
                ", downloadTimeText=${cacheRecord.getDownloadTime()}, httpCacheAgeSec=0")
        }

        // A due or overdue time forces a refresh instead of arming the timer with a non-positive
        // delay.
        if (delay <= 0L) {
            if (debugLog) log("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=$delay")
            request.setNeedsRefresh(true)
            sendRequest()
            return
        }

        if (useTimer) {
            timer.setDelay(delay)
            timer.start()
        }
    }

    fun dispose() {
        // Must be called on the location's thread controller. disposed is set at once so pending
        // validate() posts do nothing, while the teardown itself is queued onto the main thread.
        threadController.checkThread()
        disposed = true
        Clock.mainThread().enqueue {
            validate_bgt(false)
            // The listener is removed from a possibly shared task so a later finish can't restart
            // this updater.
            loadTask?.let {
                it.onFinishSignal.remove(loadFinishListener)
                loadTask = null
            }
        }
        if (debugLog) log("WeatherUpdater.dispose(), name=$locationName")
    }

    /** Kept for every request set later: a stale record still counts as fresh this long (ms) after its download. */
    fun setDownloadDelay(ms: Long) {
        // Applied on the main thread, so it can't race with setRequest copying the value into a
        // new request.
        Clock.mainThread().post {
            downloadDelay = ms
            if (this::request.isInitialized) request.downloadDelay = ms
        }
    }

    fun setIntervals(intervals: IntArray) {
        // Takes effect from the next cached error. For example, intervals of {30, 120} give
        // retries 30 seconds and then every 120 seconds after the download.
        Clock.mainThread().checkThread()
        this.intervals = intervals
    }

    private fun onCacheRecordLoadFinish(event: TaskEvent) {
        // Cleared first, so a later update() may start a new cache load even if this callback
        // returns early.
        cacheLoadPending = false
        val cacheRecord = (event.task as WeatherCacheRecordLoadTask).record

        if (debugLog) {
            val providerId = cacheRecord?.getProviderId()
            log("WeatherUpdater.OnCacheRecordReady(), record.providerId=$providerId, request.providerId=" +
                request.getCacheKeyField())
        }

        if (location.isHome && cacheEnabled) {
            location.locationManager
            val requestId = request.requestId
            if (debugLog) log("WeatherUpdater.OnCacheRecordReady(), before findBestTransientWeatherRecord()")

            WeatherManager.loadWeather(requestId) { transientRecord ->
                onBestWeatherRecordReady(cacheRecord, transientRecord)
            }
        } else {
            // Without a cache record there is nothing to schedule from, so a download starts
            // immediately.
            if (cacheRecord == null) {
                sendRequest()
            } else {
                scheduleDownload(cacheRecord)
            }
        }
    }

    /**
     * Reached only for a home location with caching on. The result comes back asynchronously, so
     * running is checked again before acting.
     */
    private fun onBestWeatherRecordReady(cacheRecord: WeatherCacheRecord?, transientRecord: WeatherCacheRecord?) {
        if (!running) return

        // The record from loadWeather wins only when it counts as updated now; otherwise the
        // cached record is used.
        val bestRecord = if (transientRecord == null || !transientRecord.isUpdatedNow()) {
            cacheRecord
        } else {
            transientRecord
        }

        if (bestRecord == null) {
            log("WeatherUpdater, best-record is null")
            sendRequest()
            return
        }

        val currentTime = TimeUtils.now()
        if (debugLog) log("WeatherUpdater.OnBestWeatherRecordReady(), bestWeatherRecord=$bestRecord")

        val updateTime = bestRecord.getDownloadMillis()
        var nextUpdateTime = updateTime + bestRecord.getMaxAge() * 1000L
        var isUpToDate = bestRecord.isUpdatedNow()

        if (debugLog) log("updated=$isUpToDate, downloadDelay=${request.downloadDelay}")

        // A stale record still counts as fresh until downloadDelay has passed since its download.
        // For example, with a download at 10:00, a 15 minute delay and the time 10:10, it stays
        // fresh and the timer is armed for 5 minutes.
        if (!isUpToDate && request.downloadDelay != 0L && !TimeUtils.isUnset(updateTime)) {
            nextUpdateTime = updateTime + request.downloadDelay
            if (currentTime < nextUpdateTime) {
                log("WeatherUpdater, updated is true because of downloadDelay")
                isUpToDate = true
            }
        }

        // A stale record goes through the normal retry and expiry scheduling, and the
        // nextUpdateTime computed above is not used.
        if (!isUpToDate) {
            scheduleDownload(bestRecord)
            return
        }

        if (updateTime == 0L) {
            throw IllegalStateException("downloadGmt is NaN")
        }

        var delay = nextUpdateTime - currentTime
        log("WeatherUpdate, Deferring because bestWeatherRecord is updated, delay=${delay / 1000} sec" +
            ", bestWeatherRecord.locationId=${bestRecord.getLocationId()}")

        // A negative delay falls back to 5 minutes (300000 ms). It is reported only when debugLog
        // is on.
        if (delay < 0L) {
            if (debugLog) ErrorReporter.apply {
                putLong("delay", delay)
                putString("gmtNow", TimeUtils.formatTimestamp(currentTime))
                putString("downloadGmt", TimeUtils.formatTimestamp(updateTime))
                putString("nextDownloadGmt", TimeUtils.formatTimestamp(nextUpdateTime))
                putLong("bestWeatherRecord.getExpireAgeSec()", bestRecord.expireAgeSec)
                report(IllegalStateException("WeatherUpdater, delay < 0"))
            }
            delay = 5 * 1000 * 60L
        }

        if (useTimer) {
            timer.setDelay(delay)
            timer.start()
        }
    }

    companion object {
        @JvmField
        var debugLog = false

        /**
         * Retry backoff in seconds for errors other than unknown host; its last entry, 1800, is
         * the ceiling once retries run past the table.
         */
        @JvmField val defaultRetrySeconds = IntArray(6) {
            listOf(5, 10, 60, 300, 900, 1800)[it]
        }

        /**
         * Backoff for unknown-host errors starts at 1 second and ends at 300.
         */
        private val unknownHostRetrySeconds = IntArray(7) {
            listOf(1, 1, 5, 10, 20, 60, 300)[it]
        }

        @JvmField var shortUpdateIntervals = IntArray(4) {
            listOf(300, 600, 900, 1800)[it]
        }

        @JvmField var longUpdateIntervals = IntArray(3) {
            listOf(600, 1200, 2400)[it]
        }
    }
}
