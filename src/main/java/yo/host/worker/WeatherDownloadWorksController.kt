/*
 * Keeps the app's background weather downloads in step with whoever needs them: the home
 * location's current and forecast weather for the wallpaper, the ongoing notification or alert
 * notifications, and the per-location current and forecast weather for widgets. After start(),
 * every relevant change event funnels into updateDownloadWork(). That method rebuilds the full set
 * of wanted downloads from scratch and cancels any unfinished "weather_download" work outside that
 * set. When enqueuing is enabled, it then enqueues work for every wanted download. A change of
 * home instead starts immediate loads for the home items that are currently enabled.
 */
package yo.host.worker

import app.alarm.NotificationOptions
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.background.AppHost
import debug.Assert
import config.FeatureFlags
import app.location.CityIdResolver
import app.location.LocationRepository
import app.weather3.WeatherLoadTask
import app.weather3.WeatherManager
import report.ErrorReporter
import rs.core.event.ChangeListener
import rs.core.p
import yo.lib.mp.model.YoModel
import java.util.UUID
import rs.core.event.SignalListener

class WeatherDownloadWorksController {
    /**
     * Read-only outside this class; recomputed by each updateDownloadWork() that gets past the
     * background-work check, and read by onHomeChanged() to decide which home loads to start.
     */
    var isForecastEnabled = false
        private set
    var isCurrentEnabled = false
        private set
    private var backgroundWorkAllowed = true

    private val ongoingNotificationListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            // Read only for the log line; updateDownloadWork() reads the service state again
            // itself.
            val isEnabled = AppHost.ongoingNotificationService?.lastServiceStarting
            p("WeatherDownloadWorksController.onOngoingNotificationSwitch(), b=" + isEnabled)
            updateDownloadWork()
        }
    }

    private val onWallpaperInstalledHandler = SignalListener { onWallpaperInstalledChanged() }

    private val onWidgetInfosHandler = SignalListener { onWidgetInfosChanged() }

    private val onRemoteConfigHandler = SignalListener { onRemoteConfigChanged() }

    private val onHomeHandler = SignalListener { onHomeChanged() }

    /**
     * Reacts to changes that require to update the demanded requests set.
     */
    private val optionsListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            updateDownloadWork()
        }
    }

    private fun onRemoteConfigChanged() {
        // False only when remote config allows aggressive background download and the named switch
        // is also on; either being off re-allows the work.
        backgroundWorkAllowed = !(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()
                && YoModel.remoteConfig.getBoolean("disable_job_controller_if_aggressive_background_download_allowed"))

        updateDownloadWork()
    }

    /**
     * Start or stop download work based on wallpaper install status
     */
    private fun onWallpaperInstalledChanged() {
        p("onWallpaperInstalledSwitch(), b=" + AppHost.hasActiveClients())
        updateDownloadWork()
    }

    /**
     * A new home (the IP detection's, or the first fixed one): the home's work keeps its key and ran
     * for the old home, so the new home's weather is loaded for the home items now, as
     * DownloadGeoLocationInfoWorker does when a geo fix gives the home.
     */
    private fun onHomeChanged() {
        // Example: with current enabled and forecast disabled, this yields ["current"], so only
        // one load task starts.
        val requestIds = listOfNotNull("current".takeIf { isCurrentEnabled }, "forecast".takeIf { isForecastEnabled })
        for (requestId in requestIds) {
            val request = WeatherManager.buildRequest("#home", requestId)
            request.clientItem = "homeChange"
            WeatherLoadTask(request).start()
        }
    }

    private fun onWidgetInfosChanged() {
        p("onWidgetInfosChange()")
        updateDownloadWork()
    }

    /**
     * One wanted download: location and request kind form the map key, and clientItem records
     * which consumer first asked for it.
     */
    private class WorkKey(
        var abstractLocationId: String,
        var requestId: String,
        var clientItem: String
    ) {
        val key: String
            get() = abstractLocationId + "/" + requestId
    }

    private fun updateDownloadWork() {
        val workManager = WorkManager.getInstance(AppHost.context)
        val locationManager = AppHost.model.locationManager
        // Returns a ListenableFuture; each get() below blocks the calling thread until WorkManager
        // answers.
        val futureWorkInfos = workManager.getWorkInfosByTag("weather_download")

        if (!backgroundWorkAllowed) {
            // When background work is disallowed, all unfinished work is cancelled, and the flags
            // keep their previous values.
            for (workInfo in futureWorkInfos.get()) {
                if (!workInfo.state.isFinished) {
                    workManager.cancelWorkById(workInfo.id)
                }
            }
            return
        }

        val model = AppHost.model
        val requestsMap = HashMap<String, WorkKey>()
        val isOngoingNotificationOn = AppHost.ongoingNotificationService?.lastServiceStarting ?: false
        val isWallpaperInstalled = AppHost.hasActiveClients()
        val isWeatherAlertsByNotificationAllowed = NotificationOptions.alertsOptions.isEnabled && !FeatureFlags.isAlertsNotificationDisabled()
        // Both flags start false and are raised only by the home-related branches below, so they
        // end up describing home downloads only.
        isCurrentEnabled = false
        isForecastEnabled = false
        if (isOngoingNotificationOn || isWallpaperInstalled || isWeatherAlertsByNotificationAllowed) {
            // Wallpaper takes precedence over notification, which takes precedence over alerts;
            // the chosen label is attached to both home requests.
            val clientItem = when {
                isWallpaperInstalled -> "wallpaper"
                isOngoingNotificationOn -> "notification"
                else -> "alertsNotification"
            }

            isCurrentEnabled = true
            var workKey = WorkKey("#home", "current", clientItem)
            requestsMap[workKey.key] = workKey

            if (NotificationOptions.isForecastEnabled) {
                isForecastEnabled = true
                workKey = WorkKey("#home", "forecast", clientItem)
                requestsMap[workKey.key] = workKey
            }
        }

        for (widgetInfo in model.widgetSettings.getWidgetInfos()) {
            val home = widgetInfo.locationId == "#home"
            if (home) {
                isCurrentEnabled = true
            }
            val locationId = CityIdResolver.normalize(widgetInfo.locationId)
            var key = "$locationId/current"
            // The elvis keeps an existing entry, so a widget never replaces a key added earlier
            // and its clientItem stays that of the first requester. Example: if normalizing
            // "#home" gives "#home", a wallpaper plus a home widget yields one "#home/current"
            // entry labelled "wallpaper".
            requestsMap[key] = requestsMap[key] ?: WorkKey(locationId, "current", "widget")
            // Only widgets whose providerId is 3 or 6 also get forecast work; all other widgets
            // stop after current.
            if (widgetInfo.providerId != 3 && widgetInfo.providerId != 6) continue
            if (home) {
                isForecastEnabled = true
            }
            key = "$locationId/forecast"
            requestsMap[key] = requestsMap[key] ?: WorkKey(locationId, "forecast", "widget")
        }

        // IDs of every work item, finished or not, registered under the unique names of the wanted
        // downloads; tagged work outside this set is treated as no longer wanted.
        val requestedWork = LinkedHashSet<UUID>()
        for ((_, workKey) in requestsMap) {
            val futureInfos = workManager.getWorkInfosForUniqueWork(WeatherDownloadWorker.uniqueWorkName(workKey.abstractLocationId, workKey.requestId))
            for (workInfo in futureInfos.get()) {
                requestedWork.add(workInfo.id)
            }
        }

        // cancel work
        for (workInfo in futureWorkInfos.get()) {
            val workId = workInfo.id
            if (!requestedWork.contains(workId)) {
                // Finished work is left alone because cancelling it would have no effect.
                if (workInfo.state.isFinished) continue
                workManager.cancelWorkById(workId)
                p("work cancelled $workInfo")
            }
        }

        // Missing work is enqueued only while FeatureFlags.workEnabled is set.
        if (FeatureFlags.workEnabled) {
            // add missing work
            for ((_, workKey) in requestsMap) {
                val locationInfo = LocationRepository.findById(locationManager.resolveId(workKey.abstractLocationId))
                // An unresolvable location is reported with its key parts and skipped, so the
                // remaining downloads are still enqueued.
                if (locationInfo == null) {
                    ErrorReporter.put("locationId", workKey.abstractLocationId)
                    ErrorReporter.put("clientItem", workKey.clientItem)
                    ErrorReporter.put("requestId", workKey.requestId)
                    ErrorReporter.reportError(IllegalStateException("info not found, background download skipped"))
                    continue
                }
                WeatherDownloadWorker.enqueue(workKey.abstractLocationId, workKey.requestId, workKey.clientItem)
            }
        }
    }

    /**
     * Computes the initial state once before subscribing, so the flags and the work set are valid
     * even if no event ever fires.
     */
    fun start() {
        p("WeatherDownloadWorksController.start()")
        updateDownloadWork()
        val model = AppHost.model
        AppHost.ongoingNotificationService?.changeEvent?.addListener(ongoingNotificationListener)
        AppHost.foregroundEvent.add(onWallpaperInstalledHandler)
        model.widgetSettings.changeNotifier.add(onWidgetInfosHandler)
        YoModel.remoteConfig.onChange.add(onRemoteConfigHandler)
        model.locationManager.homeSignal.add(onHomeHandler)
        YoModel.options.onChange.addListener(optionsListener)
    }
}
