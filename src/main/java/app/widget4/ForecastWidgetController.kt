/*
 * Drives one forecast home-screen widget: it turns location, weather and moment-model changes into
 * rebuilt RemoteViews and pushes them to AppWidgetManager. onStart subscribes to the location
 * event bus, remote config, the moment model and the widget selection controller, and onDisposed
 * removes those subscriptions again. Each rebuild in createRemoteViews disposes the previous
 * WidgetViewController list and makes one controller per reported widget size. Those controllers
 * call back through onChange, the pending-intent providers and the updater. Click intents open the
 * main activity in portrait and go back to ForecastWidgetProvider as update broadcasts otherwise.
 */
package app.widget4

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.util.SizeF
import android.widget.RemoteViews
import app.background.AppHost
import app.background.MomentChangeEvent
import app.util.BuildConfig
import clockwidget.RemoteViewsFactory
import debug.Assert
import app.weather3.WeatherManager
import config.FeatureFlags
import widgets.WidgetLocationParams
import forecastwidget.WidgetViewController
import app.widget4.PendingIntentProvider
import app.widget4.PendingIntentProvider as LocationIntentProvider
import app.location.PendingState as LocationDelta
import app.location.LocationInfo
import app.moment.MomentModelDelta
import app.navigation.MainIntents
import app.state2.WidgetOptions
import rs.core.event.ActorSlot
import rs.core.event.ChangeListener
import rs.core.event.DeltaEvent
import rs.core.event.ItemSource
import rs.core.logMessage
import styling.WidgetStyler
import weather.DownloadTask
import time.TimeUtils
import app.ui.intent.DimensionUtils
import app.ui.intent.PendingIntentFactory
import app.weather2.WeatherUpdater
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.widget.WidgetController
import yo.widget.WidgetInfo
import yo.widget.forecast.ForecastWidgetConfigurationActivity
import yo.widget.forecast.ForecastWidgetProvider

class ForecastWidgetController : WidgetController, RemoteViewUpdater, Parcelable {
    private var widgetOptions: WidgetOptions? = null
    /**
     * Any orientation change triggers a rebuild, unless a refresh is already in progress.
     */
    private val orientationListener: AppHost.OrientationListener = object : AppHost.OrientationListener {
        override fun onPortraitChanged(isPortrait: Boolean) {
            logInfo(logName, "onOrientationChanged: isPortrait=%b", isPortrait)
            updateIfEnabled()
        }
    }

    /**
     * Runs on every remote config change, so background forecast downloads for the selected
     * location follow the current aggressive-download flag.
     */
    private val remoteConfigListener2: ActorSlot = ActorSlot {
        val value = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()
        val location = widgetModel.location
        val forecastWeather = location.computeController.forecastWeather
        forecastWeather.setActive(value)
    }

    /**
     * Handed to every view controller, which calls it to get the click intent for a forecast item.
     */
    private val updateIntentFactory = PendingIntentProvider { index, isPortrait, location, date ->
        createUpdatePendingIntent(index, isPortrait, location, date)
    }

    private val locationIntentFactory = LocationIntentProvider { index, isPortrait, location, date ->
        createLocationPendingIntent(index, isPortrait, location, date)
    }

    /**
     * Replaced wholesale on each createRemoteViews call; the first entry receives incoming widget
     * intents.
     */
    private val viewControllers = ArrayList<WidgetViewController>()

    /**
     * Registers the orientation listener here, while onDisposed removes it, so each constructed
     * controller must eventually be disposed.
     */
    constructor(context: Context, info: WidgetInfo) : super(context, info, "ForecastWidgetController") {
        AppHost.addListener(orientationListener)
        hasForecast = true
    }

    constructor(parcel: Parcel) : super(TODO("context"), TODO(), TODO())

    /**
     * Starts a forecast download when the location changes.
     */
    private val locationDeltaListener: (DeltaEvent) -> Unit = { e -> onLocationDelta(e) }

    /**
     * A rebuild is needed only when the delta is total, touches location or weather, or carries a
     * moment; other deltas are ignored.
     */
    private fun updateItemValues(delta: MomentModelDelta) {
        if (delta.all || delta.location || delta.weather || delta.moment != null) {
            updateIfIdle()
        }
    }

    /**
     * Updates the views when the moment model changes.
     */
    private val momentListener: (ItemSource) -> Unit = { e -> onMomentDelta(e) }

    private val valueListener: ChangeListener<MomentChangeEvent> = object : ChangeListener<MomentChangeEvent> {
        override fun onEvent(value: MomentChangeEvent) {
            // Only selection events for the widget's selected location, compared
            // case-insensitively, reach the view controllers; all others are dropped.
            if (value.momentId.equals(widgetModel.location.selectedId, ignoreCase = true)) {

                for (viewController in viewControllers) {
                    viewController.onSelectionChanged(value)
                }
            }
        }
    }

    /**
     * Adds widget id, location id and formatted date. A date of 0 also marks the intent as live,
     * but the formatted date is still added.
     */
    private fun putForecastExtras(intent: Intent, date: Long) {
        intent.putExtra("appWidgetId", widgetModel.info.widgetId)
        intent.putExtra("locationId", widgetModel.location.selectedId)
        intent.putExtra("date", TimeUtils.formatDate(date))
        if (date == 0L) {
            intent.putExtra("live", true)
        }
    }

    /**
     * Returns the inherited options when they are set. Otherwise it builds sizes from the current
     * appWidgetOptions bundle and returns a copy passed through adjustSuspiciousWidgetSize.
     */
    private fun loadWidgetSizes(): WidgetOptions {
        var widgetOptions = options
        if (widgetOptions == null) {
            val info = this.appWidgetOptions
            val sizes = WidgetOptions(info)
            widgetOptions = adjustSuspiciousWidgetSize(sizes)
            this.widgetOptions = sizes
        }
        return widgetOptions
    }

    /**
     * In portrait, a reported width that does not fit the screen is replaced by one derived from the screen width.
     */
    private fun adjustSuspiciousWidgetSize(options: WidgetOptions): WidgetOptions {
        // A width counts as suspicious when, converted to pixels, it is zero or negative or wider
        // than the shorter display side. For example, 600dp at density 2 is 1200px, which is wider
        // than a 1080px screen.
        val dm = context.resources.displayMetrics
        val cellWidth = DimensionUtils.dpToPx(context, options.minWidth)
        val screenWidth = kotlin.math.min(dm.widthPixels, dm.heightPixels)
        val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val isSuspiciousDevice = cellWidth > screenWidth || cellWidth <= 0
        val result = options.copy()
        if (isSuspiciousDevice && isPortrait) {
            logInfo(logName, "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousDevice, isPortrait)
            logInfo(logName, "checkProblemWidgetSize: %s", options)
            val scrollbarWidth = context.resources.getDimensionPixelSize(R.dimen.forecast_cell_width)
            // The width is the display width minus forecast_cell_width, converted back to dp. With
            // 1080px, an 80px cell and density 2, the result is (1080-80)/2 = 500dp.
            val minWidth = ((dm.widthPixels - scrollbarWidth) / dm.density).toInt()
            result.minWidth = minWidth
            // The zero defaults fill only sizes the bundle left empty, so reported non-zero values
            // survive.
            if (result.maxWidth == 0) {
                result.maxWidth = minWidth
            }
            if (result.minHeight == 0) {
                result.minHeight = 124
            }
            if (result.maxHeight == 0) {
                result.maxHeight = result.minHeight
            }
            logInfo(
                    logName, "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d",
                    dm.widthPixels, dm.heightPixels, dm.density, minWidth)
        }
        // Runs for every portrait case, suspicious or not, and takes the original maxHeight,
        // overwriting any default set above.
        if (isPortrait) {
            result.minHeight = options.maxHeight
        }
        return result
    }

    /**
     * The selected day is read from the shared selection controller only while enabled; a disabled
     * widget always starts on day 0.
     */
    private fun createViewController(widthDp: Int, heightDp: Int): WidgetViewController {
        val style = style
        val settings = widgetModel.momentModel
        val viewController = WidgetViewController(settings)
        // Any change inside the view controller rebuilds and republishes the whole widget via
        // onUpdate.
        viewController.onChange.add(fun(_: Any?) {
            onUpdate()
        })
        val info = widgetModel.info
        viewController.setLocationParams(WidgetLocationParams.create(style, info))
        viewController.setSize(widthDp, heightDp)
        viewController.setUpdateIntentProvider(updateIntentFactory)
        viewController.setLocationIntentProvider(locationIntentFactory)
        viewController.setUpdater(this)
        val desc = style.getWidgetInfo(this.widgetId)
        val selectedDay: Int
        if (this.isEnabled) {
            selectedDay = AppHost.widgetSelectionController.getSelectedDay(info.widgetId)
        } else {
            selectedDay = 0
        }
        logInfo(logName, "createView: id=%d, selectedDay=%d", info.widgetId, selectedDay)
        viewController.setSelectedDay(selectedDay)
        viewController.setLocationParams(WidgetLocationParams.create(style, info))
        viewController.setRefreshing(refreshing)
        if (desc != null) {
            viewController.setShowControls(desc.showControls)
        }
        return viewController
    }

    /**
     * Disposes each controller before the list is cleared, so old controllers stop reacting to
     * changes once views are rebuilt.
     */
    private fun clearViewControllers() {
        for (i in viewControllers) {
            i.dispose()
        }
        viewControllers.clear()
    }

    /**
     * Skips the update while refreshing; updateIfIdle makes any further idle decision.
     */
    fun updateIfEnabled() {
        if (refreshing) {
            return
        }
        updateIfIdle()
    }

    fun onHidden() {
    }

    /**
     * Pushes the enabled flag down to every current view controller, so they match the widget
     * state without a rebuild.
     */
    override var isEnabled: Boolean
        get() = super.isEnabled
        set(value) {
            super.isEnabled = value
            for (i in viewControllers) {
                i.isEnabled = value
            }
        }

    /**
     * Portrait taps launch the main activity with action "open". Other taps return to
     * ForecastWidgetProvider as an update broadcast carrying the tapped item index.
     */
    private fun createLaunchIntent(isPortrait: Boolean, momentIndex: Int): Intent {
        if (isPortrait) {
            val intent = MainIntents.createMainIntent(context)
            intent.action = "open"
            return intent
        }
        val intent = Intent(context, ForecastWidgetProvider::class.java)
        intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        intent.putExtra("extra_item_id", momentIndex)
        return intent
    }

    /**
     * The isPortrait choice must match createLaunchIntent: activity intents are wrapped as
     * activity PendingIntents and provider broadcasts as broadcast ones.
     */
    private fun createBroadcastPendingIntent(intent: Intent, isPortrait: Boolean, id: Int): PendingIntent {
        if (isPortrait) {
            return PendingIntentFactory.getActivityIntent(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        }
        return PendingIntentFactory.getBroadcastIntent(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * A fresh request code per item keeps PendingIntents with equal intents apart, so
     * FLAG_UPDATE_CURRENT does not overwrite another item's extras.
     */
    private fun createUpdatePendingIntent(momentIndex: Int, isPortrait: Boolean, place: LocationInfo, momentId: Long): PendingIntent {
        val data = createLaunchIntent(isPortrait, momentIndex)
        putForecastExtras(data, momentId)
        val requestCode = getNextRequestCode()
        return createBroadcastPendingIntent(data, isPortrait, requestCode)
    }

    private fun createLocationPendingIntent(momentIndex: Int, isPortrait: Boolean, location: LocationInfo, momentId: Long): PendingIntent {
        // Passes -1 as the item index, so location taps carry no forecast item.
        val data = createLaunchIntent(isPortrait, -1)
        putLocationExtras(data, location, momentId)
        val requestCode = getNextRequestCode()
        return createBroadcastPendingIntent(data, isPortrait, requestCode)
    }

    protected fun putLocationExtras(intent: Intent, location: LocationInfo, momentId: Long) {
        location.id
        intent.putExtra("locationId", widgetModel.location.selectedId)
        // A moment id of 0 marks the live state; any other value is sent as a formatted time.
        if (momentId == 0L) {
            intent.putExtra("live", true)
        } else {
            intent.putExtra("time", TimeUtils.formatTime(momentId))
        }
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetModel.info.widgetId)
    }

    /**
     * The new bundle replaces the cached sizes before the update, so the next rebuild uses the
     * reported dimensions.
     */
    override fun onAppWidgetOptionsChanged(optionsBundle: Bundle) {
        super.onAppWidgetOptionsChanged(optionsBundle)
        this.widgetOptions = WidgetOptions(optionsBundle)
        updateIfIdle()
    }

    override fun onReceiveIntent(intent: Intent?) {
        logInfo(logName, "onReceive: widgetId=%d, intent=%s", widgetModel.info.widgetId, intent)
        // Intents are dropped while disabled or before any views have been built.
        if (!isEnabled || viewControllers.isEmpty()) {
            return
        }
        viewControllers[0].handleIntent(intent)
    }

    override var options: WidgetOptions?
        get() = super.options
        set(value) {
            super.options = value
        }

    /**
     * Styling is applied even when disabled, but click handlers for refresh and configuration are
     * attached only when enabled.
     */
    override fun applyTo(remoteViews: RemoteViews) {
        WidgetStyler.apply(remoteViews, style, refreshing)
        if (!isEnabled) {
            return
        }

        setRefreshClick(remoteViews)

        // Increments the shared static counter so the configuration PendingIntent gets its own
        // request code.
        val requestCode = ++WidgetController.updateCounter
        val configIntent = createWidgetIntent(ForecastWidgetConfigurationActivity::class.java)
        val configurationIntent = PendingIntentFactory.getActivityIntent(context, requestCode, configIntent, PendingIntent.FLAG_UPDATE_CURRENT)
        remoteViews.setOnClickPendingIntent(R.id.btn_configuration, configurationIntent)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Returns null once disposed, so onUpdate pushes nothing to AppWidgetManager.
     */
    override fun createRemoteViews(): RemoteViews? {
        if (disposed) {
            return null
        }
        val startTime = System.currentTimeMillis()
        clearViewControllers()
        val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        val options = loadWidgetSizes()
        var remoteViews: RemoteViews
        val sizes = options.getSizes()
        // On API level S and higher, with a size list, one RemoteViews is built per size and the
        // launcher picks among them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && sizes != null && !sizes.isEmpty()) {
            //here we have a responsive layout
            val map = HashMap<SizeF, RemoteViews?>()
            for (size in sizes) {
                val viewController = createViewController(
                        Math.round(DimensionUtils.dpToPx(context, size.width)),
                        Math.round(DimensionUtils.dpToPx(context, size.height)))
                viewControllers.add(viewController)
                val remoteViewsHolder = viewController.createRemoteViews()
                map[size] = remoteViewsHolder
            }

            // With exactly two sizes, a ready state and the flag on, the platform
            // landscape/portrait RemoteViews constructor is used. For sizes 200 and 350 wide, 350
            // becomes landscape; with equal widths the pair is swapped.
            if (sizes.size == 2 && isReady && FeatureFlags.orientationLayouts) {
                // the wider size goes first (landscape), the other one second (portrait)
                var usedSize = sizes[0]
                var compactSize = sizes[1]
                if (!(usedSize.width > compactSize.width)) {
                    val x = compactSize
                    compactSize = usedSize
                    usedSize = x
                }
                val usedViews = map.get(usedSize)
                val compactViews = map.get(compactSize)
                remoteViews = RemoteViews(usedViews, compactViews)
            } else {
                // All other size lists go to RemoteViewsFactory as a size-to-views map.
                remoteViews = RemoteViewsFactory.create(map)
            }
        } else {
            // Single-layout fallback follows the launcher convention: portrait uses the minimum
            // width and maximum height, landscape the maximum width and minimum height.
            val viewController = createViewController(
                    DimensionUtils.dpToPx(context, if (isPortrait) options.minWidth else options.maxWidth),
                    DimensionUtils.dpToPx(context, if (isPortrait) options.maxHeight else options.minHeight))
            viewControllers.add(checkNotNull(viewController))
            remoteViews = viewController.createRemoteViews()
        }

        val currentTime = System.currentTimeMillis() - startTime
        logMessage(logName, "createView: finished in $currentTime ms")
        return remoteViews
    }

    /**
     * Mirrors onStart and the constructor by removing each listener they added. The location
     * listener is removed only if the bus still has it.
     */
    override fun onDisposed() {
        val location = widgetModel.location
        if (location.eventBus.has(locationDeltaListener)) {
            location.eventBus.remove(locationDeltaListener)
        }
        widgetModel.momentModel.onChange.remove(momentListener)
        AppHost.widgetSelectionController.onChange.remove(valueListener)
        AppHost.removeListener(orientationListener)
        eventDispatcher.removeAll()
        YoModel.remoteConfig.onChange.removeListener(remoteConfigListener2)
        clearViewControllers()
    }

    /**
     * Throws when no location is selected, because the download request and the intent extras rely
     * on the selected id.
     */
    override fun onStart() {
        val location = widgetModel.location
        if (location.selectedId == null) {
            throw IllegalStateException("location.getId() is null")
        }

        val computeController = location.computeController
        location.eventBus.add(locationDeltaListener)
        // Online builds configure the forecast loader with caching and default retry intervals,
        // then activate it according to remote config.
        if (!BuildConfig.offline) {
            if (Assert.downloadForecast) {
                AppHost.model.start()
                val request = WeatherManager.buildRequest(location.selectedId, "forecast")
                val task = DownloadTask(request).apply { request.saved = true }
                task.start()
            }
            val forecastWeather = computeController.forecastWeather
            val loader = forecastWeather.getLoader()
            loader.cacheEnabled = true
            loader.setIntervals(WeatherUpdater.defaultRetrySeconds)
            val isDownloadAllowed = YoModel.remoteConfig.isAggressiveBackgroundDownloadAllowed()

            forecastWeather.setActive(isDownloadAllowed)
        }
        YoModel.remoteConfig.onChange.addListener(remoteConfigListener2)

        // The first update runs before the moment and selection listeners are attached, so their
        // events reach only an already built view.
        updateIfIdle()

        widgetModel.momentModel.onChange.add(momentListener)
        AppHost.widgetSelectionController.onChange.add(valueListener)
    }

    /**
     * Rebuilds all views and publishes them for this widget id; nothing is published when the
     * controller is disposed.
     */
    override fun onUpdate() {
        logInfo(logName, "doUpdateRemoteViews")
        val views = createRemoteViews()
        if (views == null) {
            return
        }
        val m = AppWidgetManager.getInstance(context)
        m.updateAppWidget(widgetId, views)
    }

    /**
     * Only providers flagged as limited in the background get the configured delay, taken from the
     * limit_background_weather_delay_ms parameter, as their last request time.
     */
    override fun onLimitedDelay() {
        val forecastWeather = widgetModel.location.computeController.forecastWeather
        if (YoModel.remoteConfig.isProviderLimitedInBackground(forecastWeather.getProvider())) {
            forecastWeather.setLastRequestTime(YoModel.remoteConfig.getLongParameter("limit_background_weather_delay_ms"))
        }
    }

    /**
     * Clears the last request time for every provider, but starts a new fetch task only for
     * providers limited in the background.
     */
    override fun onUnlimitedDelay() {
        val forecastWeather = widgetModel.location.computeController.forecastWeather
        forecastWeather.setLastRequestTime(0L)
        if (YoModel.remoteConfig.isProviderLimitedInBackground(forecastWeather.getProvider())) {
            forecastWeather.createFetchTask(true, 300000L, false).start()
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
    }

    /**
     * Only deltas that mark the location dirty, in online builds with forecast download asserted,
     * start a saved forecast download.
     */
    private fun onLocationDelta(e: DeltaEvent) {
        val delta = e.delta as LocationDelta
        if (!delta.locationDirty) {
            return
        }
        if (BuildConfig.offline) {
            return
        }

        if (Assert.downloadForecast) {
            val location = widgetModel.location
            val request = WeatherManager.buildRequest(location.selectedId, "forecast")
            val task = DownloadTask(request).apply { request.saved = true }
            task.start()
        }
    }

    /**
     * Moment deltas are ignored during a refresh; otherwise the event is cast to a DeltaEvent
     * carrying a MomentModelDelta.
     */
    private fun onMomentDelta(event: ItemSource) {
        if (refreshing) {
            return
        }
        val delta = (event as DeltaEvent).delta
        updateItemValues(delta as MomentModelDelta)
    }

    /**
     * Parcelable creator that builds instances through the parcel constructor; newArray returns an
     * array filled with nulls.
     */
    companion object CREATOR : Parcelable.Creator<ForecastWidgetController> {
        override fun createFromParcel(parcel: Parcel): ForecastWidgetController {
            return ForecastWidgetController(parcel)
        }

        override fun newArray(size: Int): Array<ForecastWidgetController?> {
            return arrayOfNulls(size)
        }
    }
}
