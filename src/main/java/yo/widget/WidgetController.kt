/*
 * Drives one home-screen weather widget: it owns the widget's model, starts and refreshes weather
 * loads, and asks subclasses to rebuild their RemoteViews through onUpdate. start attaches
 * listeners for location, remote config and screen on/off. refresh launches the current-weather
 * task and, when hasForecast is set, the forecast task, tracking each unfinished one in a field
 * that its listener clears. onLoadFinish redraws only once both fields are null. dispose detaches
 * everything, and its disposed flag stops a delayed finish from redrawing. The companion object
 * builds the intents and pending intents used by widget clicks and holds a shared request-code
 * counter.
 */
package yo.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.widget.RemoteViews
import app.background.AppHost
import debug.Assert
import weather.DownloadTask
import app.ui.intent.PendingIntentFactory
import app.weather2.WeatherUpdater
import i18n.Localizer
import app.location.PendingState as LocationDelta
import logging.Logger
import app.navigation.MainIntents
import rs.core.MpLogger
import rs.core.p
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.EventDispatcher
import rs.core.event.SimpleEvent
import rs.core.task.Task
import rs.core.task.TaskResult
import app.util.BuildConfig
import app.util.Clock
import app.state2.WidgetModel
import app.state2.WidgetOptions
import app.weather3.WeatherManager
import app.weather3.WeatherText
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.widget.small.NanoWidgetProvider
import java.util.concurrent.TimeUnit
import rs.core.event.SignalListener

abstract class WidgetController(context: Context, info: WidgetInfo, logTag2: String) {
    @JvmField var context: Context
    private var logTag: String
    protected val info: WidgetInfo
    open var options: WidgetOptions? = null
    @JvmField val widgetModel: WidgetModel
    /** The widget model under the name its readers use (WidgetStateCheck). */
    val model: WidgetModel get() = widgetModel
    var style: WidgetSettings
    private val providerId: Int

    /**
     * Runs once per refresh when the current-weather task finishes. It unsubscribes itself and
     * clears the field so onLoadFinish can see this task is done.
     */
    private val weatherListener = object : ChangeListener<TaskResult> {
        override fun onEvent(value: TaskResult) {
            val task = value.task
            logInfo(logTag, "onEvent: " + value + ", finished=" + task.isFinished)
            task.onFinishSignal.remove(this)
            currentWeatherTask = null
            onLoadFinish(false)
        }
    }
    /**
     * Does the same for the forecast task. onLoadFinish waits until both task fields are null.
     */
    private val forecastListener = object : ChangeListener<TaskResult> {
        override fun onEvent(value: TaskResult) {
            val task = value.task
            logInfo(logTag, "onEvent: " + value + ", finished=" + task.isFinished)
            task.onFinishSignal.remove(this)
            forecastTask = null
            onLoadFinish(false)
        }
    }
    private val locationListener: ChangeListener<DeltaEvent>
    private val remoteConfigListener: SignalListener
    private val deviceThemeListener: SignalListener
    private val backgroundDelayListener: SignalListener
    /**
     * isReady and isEnabled are not read here.
     */
    open var isEnabled: Boolean = true
    var isReady: Boolean = false
    var disposed: Boolean = false
    /**
     * When false, redraws are skipped, but the doUpdateRemoteViews event is still dispatched.
     */
    private var updatesEnabled: Boolean = true
    private var currentWeatherTask: Task? = null
    private var forecastTask: Task? = null
    var eventDispatcher: EventDispatcher<SimpleEvent> = EventDispatcher<SimpleEvent>()
    var isStarted: Boolean = false
        private set
    protected var refreshing: Boolean = false
    protected var hasForecast: Boolean = false
    /**
     * Wall-clock time when the current refresh began. onLoadFinish uses it to line the end of a
     * refresh up with a whole second.
     */
    private var refreshStartTime: Long = 0

    init {
        this.context = context
        this.logTag = logTag2
        if (info.locationId == null) {
            throw IllegalStateException("locationId is null")
        }
        widgetModel = WidgetModel(info)
        providerId = info.providerId
        this.info = info
        logInfo(logTag, "init: " + info.widgetId)
        style = AppHost.model.widgetSettings

        // The listeners are created once and kept in fields, so dispose can remove the same
        // instances that start added.
        locationListener = ChangeListener { e -> onLocationDelta(this, e) }
        remoteConfigListener = SignalListener {
            onRemoteConfigChanged(this)
        }

        deviceThemeListener = SignalListener {
            onBackgroundUnlimited(this)
        }

        backgroundDelayListener = SignalListener {
            onBackgroundLimited(this)
        }
    }

    val logName: String
        get() = if (MpLogger.rd) this.toString() else logTag


    /**
     * Uses the counter shared by every controller, so request codes stay distinct across widgets.
     */
    fun getNextRequestCode(): Int {
        updateCounter++
        return updateCounter
    }


    abstract fun createRemoteViews(): RemoteViews?

    fun start() {
        if (Logger.enabled) {
            p("WidgetController.start(), id=" + widgetId)
        }
        isStarted = true
        val model = widgetModel.model
        model.eventBus.add(locationListener)
        val yoModel = model.computeController

        // In test builds, no downloads are started and the provider settings are left unchanged.
        val feature = BuildConfig.isTest
        if (!feature) {
            if (Assert.isCurrentLocationEnabled) {
                AppHost.model.start()
                // The request is marked forceUpdate before the task starts, so this first download
                // ignores any cached result.
                val request = WeatherManager.buildRequest(widgetModel.info.locationId, "current")
                val task = DownloadTask(request)
                request.forceUpdate = true
                task.start()
            }
            val provider = yoModel.current
            val updater = provider.updater
            // The current-weather updater gets caching and short intervals. It is only enabled
            // when remote config allows aggressive background downloads, and the config listener
            // below keeps this in step.
            updater.cacheEnabled = true
            updater.setIntervals(WeatherUpdater.shortUpdateIntervals)
            provider.setEnabled(YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed())
        }
        YoModel.remoteConfig.onChange.addListener(remoteConfigListener)
        AppHost.screenOnEvent.addListener(this.deviceThemeListener)
        AppHost.screenOffEvent.addListener(this.backgroundDelayListener)
        // Subclass setup runs last, after every listener is registered.
        onStart()
    }


    protected abstract fun onStart()

    /**
     * Redraws only after every pending task has finished. If f is false, the finish is first
     * pushed to the next whole second after refreshStartTime. Example: finishing 2350 ms after the
     * start gives 350 ms past a second, so it waits 650 ms and then calls again with f true, which
     * skips the wait. A remainder of 20 ms or less redraws at once.
     */
    private fun onLoadFinish(f: Boolean) {
        p(logTag, "onLoadFinish: f=" + f)
        if (this.currentWeatherTask != null) {
            logInfo(logTag, "onLoadFinish: tasks NOT ready")
            return
        }
        if (this.forecastTask != null) {
            logInfo(logTag, "onLoadFinish: tasks NOT ready")
            return
        }
        var delay = System.currentTimeMillis() - (this.refreshStartTime)
        val oneSecond = ONE_SECOND_MS
        delay = delay % oneSecond
        if (!f && delay > 20) {
            delay = oneSecond - delay
            logInfo(logTag, "onLoadFinish: delaying because of animation %d", delay)
            // The delayed call goes through onDelayedLoadFinish, which does nothing if the
            // controller has been disposed in the meantime.
            Clock.threadController().postDelayed({ onDelayedLoadFinish(this) }, delay)
            return
        }
        p(logTag, "onLoadFinish: all tasks finished")
        // refreshing is cleared before the redraw, so onUpdate draws the finished state and
        // refreshPendingIntent works again.
        this.refreshing = false
        updateRemoteViews()
    }

    /**
     * Observers are told about every redraw attempt, even when updates are disabled.
     */
    private fun updateRemoteViews() {
        eventDispatcher.dispatch(SimpleEvent("doUpdateRemoteViews"))
        if (updatesEnabled) {
            // Reading the options can throw WidgetServiceDeadException, which the try block below
            // does not catch.
            val options = WidgetOptions(this.appWidgetOptions)
            if (BuildConfig.DEBUG) {
                if (options.getSizes() != null) {
                    for (s in options.getSizes()!!) {
                        logInfo(this.logName, "updating view: widget size %s", s)
                    }
                } else {
                    logInfo(this.logName, "updating view: %s", options)
                }
            }
            try {
                onUpdate()
            } catch (e: Exception) {
                Logger.error(e)
                if (BuildConfig.throwOnError) {
                    throw RuntimeException(e)
                }
            }
        }
    }


    /**
     * Unsubscribes from both tasks, the model, remote config and screen events in the reverse
     * order of start, then lets the subclass clean up. The widget model is disposed last.
     */
    fun dispose() {
        logInfo(logTag, "dispose: id=" + this.widgetId)
        // Set first, so a delayed load finish that is already posted ends as a no-op.
        disposed = true
        val task = this.currentWeatherTask
        if (task != null) {
            val signal = task.onFinishSignal
            if (signal != null) {
                signal.remove(weatherListener)
            }
        }
        this.currentWeatherTask = null
        val forecastTask = this.forecastTask
        if (forecastTask != null) {
            val signal2 = forecastTask.onFinishSignal
            if (signal2 != null) {
                signal2.remove(this.forecastListener)
            }
        }
        this.forecastTask = null
        val model = widgetModel.model
        if (model.eventBus.has(locationListener)) {
            model.eventBus.remove(locationListener)
        }
        YoModel.remoteConfig.onChange.removeListener(remoteConfigListener)
        AppHost.screenOnEvent.removeListener(this.deviceThemeListener)
        AppHost.screenOffEvent.removeListener(this.backgroundDelayListener)
        eventDispatcher.removeAll()
        onDisposed()
        widgetModel.dispose()
    }

    protected abstract fun onDisposed()


    fun setUpdatesEnabled(value: Boolean) {
        updatesEnabled = value
    }

    fun setLogTag(tag: String) {
        logTag = tag
    }

    /**
     * Selects the widget's own location in its model, with an empty callback, and redraws unless a
     * refresh is running.
     */
    fun updateLocation() {
        widgetModel.model.selectLocation(widgetModel.info.locationId) {}
        updateIfIdle()
    }

    /**
     * While refreshing, the redraw is left to onLoadFinish.
     */
    fun updateIfIdle() {
        if (refreshing) return
        updateRemoteViews()
    }

    /**
     * Repeated calls during a refresh are ignored. A task that finishes synchronously inside start
     * is not tracked, and if none are left pending, refreshing stays false and the redraw below
     * already shows the final state.
     */
    fun refresh() {
        p(logTag, "onRefreshWeather: myIsRefreshing=" + this.refreshing)
        if (this.refreshing) {
            return
        }
        this.refreshStartTime = System.currentTimeMillis()
        val controller = widgetModel.watcher.location.computeController
        val weatherTask = controller.current.createLoadTask(true, 0, true)
        weatherTask.start()
        // This local starts false and becomes true only for a task that is still running. It is
        // written to the field once both tasks are checked.
        var refreshing = false
        val weatherTaskFinished = weatherTask.isFinished
        if (!weatherTaskFinished) {
            refreshing = true
            this.currentWeatherTask = weatherTask
            weatherTask.onFinishSignal.add(weatherListener)
        }
        p(logTag, "onRefreshWeather: currentWeatherReloadTask=" + weatherTask + ", finished=" + weatherTaskFinished)
        if (this.hasForecast) {
            val forecastTask = controller.forecast.createFetchTask(true, 0, true)
            forecastTask.start()
            val finished = forecastTask.isFinished
            if (!finished) {
                refreshing = true
                this.forecastTask = forecastTask
                forecastTask.onFinishSignal.add(this.forecastListener)
            }
            p(logTag, "onRefreshWeather: forecastTask=" + forecastTask + ", finished=" + finished)
        }
        this.refreshing = refreshing
        p(logTag, "onRefreshWeather: show refreshing=" + refreshing)
        // Redraws right away, so the widget can show the refreshing state while tasks run.
        updateRemoteViews()
    }

    protected abstract fun onUpdate()

    protected fun createWidgetIntent(c: Class<*>?): Intent {
        return createWidgetIntent(c, context, widgetModel.info.widgetId)
    }

    protected fun logInfo(tag: String?, format: String?, vararg args: Any?) {
        if (Logger.enabled) {
            // Formats only when arguments are given, so a plain message containing '%' is not
            // passed to String.format.
            p(checkNotNull(tag), if (args.isEmpty()) format.orEmpty() else String.format(format.orEmpty(), *args))
        }
    }

    val widgetId: Int
        get() = widgetModel.info.widgetId

    /**
     * The broadcast carries this widget's id, so the receiver can find which controller to
     * refresh.
     */
    private fun createRefreshIntent(): Intent {
        val intent = Intent()
        intent.setAction("yo.widget.ACTION_REFRESH")
        intent.setPackage(context.getPackageName())
        intent.putExtra("extra_widget_id", widgetModel.info.widgetId)
        return intent
    }

    /**
     * Any failure, including a null options bundle, is wrapped as WidgetServiceDeadException.
     */
    protected val appWidgetOptions: Bundle
        get() {
            val manager = AppWidgetManager.getInstance(context)
            try {
                return manager.getAppWidgetOptions(widgetModel.info.widgetId)!!
            } catch (e: Exception) {
                throw WidgetServiceDeadException(e)
            }
        }

    /**
     * Only logs the new options and orientation. Subclasses override it to react.
     */
    open fun onAppWidgetOptionsChanged(newOptions: Bundle) {
        val options = WidgetOptions(newOptions)
        val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        p(logTag, "onAppWidgetOptionsChanged: isPortrait=" + isPortrait + ", " + options)
    }

    open fun onReceiveIntent(intent: Intent?) {
        // do nothing
    }


    protected fun addPressureText(remoteViews: RemoteViews, viewId: Int) {
        var text: String
        val weather = widgetModel.watcher.weather
        val pressure = weather.pressure
        text = Localizer.translate("Pressure") + " "
        // Shows "?" when the pressure has a status set or there is no weather yet.
        if (pressure.status != null || !weather.hasWeather) {
            text += "?"
        } else {
            text += WeatherText.describePressure(weather)
        }
        setTextWithColor(remoteViews, viewId, text)
    }

    protected fun applyTextColor(remoteViews: RemoteViews, viewId: Int) {
        val style = this.style
        if (style.theme != WidgetSettings.ThemeType.THEME_DEVICE) {
            // ORing with -0x1000000 forces full alpha, for example 0x336699 becomes 0xFF336699.
            // Under the device theme, the layout's own colour is kept.
            val fullColor = style.textColor or -0x1000000
            remoteViews.setTextColor(viewId, fullColor)
        }
    }

    protected fun setTextWithColor(remoteViews: RemoteViews, viewId: Int, text: String?) {
        remoteViews.setTextViewText(viewId, text)
        applyTextColor(remoteViews, viewId)
    }

    protected fun launchApp(date: String? = null, time: String? = null) {
        // Opens the app at the location currently selected in the widget model, not necessarily
        // the stored info.locationId.
        val lid = widgetModel.model.selectedId
        openApp(context, lid, date, time)
    }

    protected fun setRefreshClick(remoteViews: RemoteViews) {
        val intent = this.refreshPendingIntent
        remoteViews.setOnClickPendingIntent(R.id.btn_refresh, intent)
    }

    protected val refreshPendingIntent: PendingIntent?
        get() {
            // No intent is built while a refresh is running, so null is returned.
            if (refreshing) return null
            val intent = this.createRefreshIntent()
            // A fresh request code makes each PendingIntent distinct, so FLAG_UPDATE_CURRENT does
            // not replace the extras of another widget's intent.
            val requestCode = ++updateCounter
            return PendingIntentFactory.getBroadcastIntent(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

    protected val openPendingIntent: PendingIntent?
        get() {
            val widgetId = widgetModel.info.widgetId
            // Clicking broadcasts an update for this widget, with its selected location and
            // provider id.
            return createPendingIntent(context, widgetId, widgetModel.model.selectedId, providerId)
        }


    /**
     * Hook called after the screen-on handler has cleared the background delay.
     */
    protected open fun onUnlimitedDelay() {
    }

    /**
     * Hook called after the screen-off handler has applied any background delay.
     */
    protected open fun onLimitedDelay() {
    }

    class WidgetServiceDeadException(cause: Exception?) : RuntimeException(cause)

    companion object {
        private val ONE_SECOND_MS: Long = TimeUnit.SECONDS.toMillis(1)

        /**
         * Shared by every controller and increased before each use, so the first request code is
         * 1001.
         */
        var updateCounter: Int = 1000

        private fun onDelayedLoadFinish(controller: WidgetController) {
            if (controller.disposed) return
            controller.onLoadFinish(true)
        }

        /**
         * Keeps the current-weather provider enabled only while remote config allows aggressive
         * background downloads.
         */
        private fun onRemoteConfigChanged(controller: WidgetController) {
            val flag: kotlin.Boolean = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()
            val yoModel = controller.widgetModel.model.computeController
            val provider = yoModel.current
            provider.setEnabled(flag)
        }

        /**
         * Runs when the screen turns off. Providers that remote config limits in the background
         * get the configured delay, and others are left alone.
         */
        private fun onBackgroundLimited(controller: WidgetController) {
            val yoModel = controller.widgetModel.model.computeController
            val provider = yoModel.current
            if (YoModel.remoteConfig.isProviderLimitedInBackground(provider.providerId)) {
                var longParameter = YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms")
                provider.setBackgroundDelay(longParameter)
            }
            controller.onLimitedDelay()
        }

        /**
         * Runs when the screen turns on. It clears the background delay and, for limited
         * providers, starts a load task with a 300000 ms delay argument.
         */
        private fun onBackgroundUnlimited(controller: WidgetController) {
            val yoModel = controller.widgetModel.model.computeController
            val provider = yoModel.current
            provider.setBackgroundDelay(0)
            var delayMs: Long = 300000L // 5 min
            if (YoModel.remoteConfig.isProviderLimitedInBackground(provider.providerId)) {
                provider.createLoadTask(true, delayMs, false).start()
            }
            controller.onUnlimitedDelay()
        }

        /**
         * Only location changes marked dirty start a forced current-weather download, and only
         * outside test builds with current location enabled.
         */
        private fun onLocationDelta(c: WidgetController, e: DeltaEvent) {
            val delta = e.data as LocationDelta
            if (delta.locationDirty && !BuildConfig.isTest && Assert.isCurrentLocationEnabled) {
                val model = c.widgetModel.model
                YoModel.locationManager
                val locationId = model.selectedId
                val request = WeatherManager.buildRequest(locationId, "current")
                var task = DownloadTask(request)
                request.forceUpdate = true
                task.start()
            }
        }

        var logEnabled = true

        @JvmStatic
        fun createPendingIntent(context: Context?, widgetId: Int, locationId: String?, providerId: Int): PendingIntent? {
            // The intent targets NanoWidgetProvider for every controller, and the provider id
            // travels as an extra.
            val intent = Intent(context, NanoWidgetProvider::class.java)
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            intent.putExtra("locationId", locationId)
            intent.putExtra("date", null as String?)
            intent.putExtra("extra_target_id", providerId)
            val requestCode = ++updateCounter
            return PendingIntentFactory.getBroadcastIntent(context!!, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }

        fun createWidgetIntent(c: Class<*>?, context: Context?, widgetId: Int): Intent {
            val intent = Intent(context, c)
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TASK
            // makes the target start in a fresh task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            intent.putExtra("extra_new_widget", false)
            return intent
        }

        @JvmStatic
        fun openApp(context: Context, locationId: String?, date: String?, time: String?) {
            // Opens the main screen with the "open" action, and the location, date and time as
            // extras, replacing any existing task.
            val intent = MainIntents.createMainIntent(context)
            intent.setAction("open")
            intent.putExtra("locationId", locationId)
            intent.putExtra("date", date)
            intent.putExtra("time", time)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(intent)
        }
    }
}
