// Stand-in for the forecast widget renderer (README 'Stand-ins'): it puts the plain values it is handed into a plain layout and draws no forecast.
package forecastwidget

import android.content.Intent
import android.content.res.Configuration
import android.widget.RemoteViews
import app.background.MomentChangeEvent
import app.location.LocationRepository
import app.moment.ModelChangeSet
import app.weather3.WeatherText
import app.widget3.RemoteViewsUtils
import app.widget4.PendingIntentProvider
import app.widget4.RemoteViewUpdater
import rs.core.event.EventDispatcher2
import runtime.AppRuntime
import styling.WidgetStyler
import widgets.WidgetLocationParams
import yo.app.R
import yo.widget.WidgetSettings

/** The views of a forecast widget (ForecastWidgetController, and the clock widget's forecast part): imported as forecastview.WidgetViewController too. */
class WidgetViewController(private val changeSet: ModelChangeSet) {
    /**
     * The context is read once, when the controller is constructed.
     */
    private val context = AppRuntime.instance.context

    /** Fires when the views must be built again. */
    @JvmField
    val onChange = EventDispatcher2()

    /**
     * The flags and values below are only stored by their setters. Nothing is redrawn until
     * createRemoteViews is called again, usually after onChange fires.
     */
    var isEnabled = true
    var showHeader = true
    var showBackground = true
    var isEmbedded = false
    var bold = false
    private var params: WidgetLocationParams? = null
    private var width = 0
    /**
     * Callers may read the height, but not the width.
     */
    var height = 0
        private set
    private var updateIntentProvider: PendingIntentProvider? = null
    private var locationIntentProvider: PendingIntentProvider? = null
    private var updater: RemoteViewUpdater? = null
    /**
     * This is the day index handed to the temperature click intent, and handleIntent sets it.
     */
    private var selectedDay = 0
    private var refreshing = false
    private var showControls = true
    private var dimmed = false

    fun setLocationParams(params: WidgetLocationParams?) {
        this.params = params
    }

    fun setSize(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun setUpdateIntentProvider(provider: PendingIntentProvider?) {
        updateIntentProvider = provider
    }

    fun setLocationIntentProvider(provider: PendingIntentProvider?) {
        locationIntentProvider = provider
    }

    fun setUpdater(updater: RemoteViewUpdater?) {
        this.updater = updater
    }

    fun setSelectedDay(day: Int) {
        selectedDay = day
    }

    fun setRefreshing(refreshing: Boolean) {
        this.refreshing = refreshing
    }

    fun setShowControls(show: Boolean) {
        showControls = show
    }

    fun setDimmed(dimmed: Boolean) {
        this.dimmed = dimmed
    }

    /**
     * This is true only when the location's forecast has intervals.
     */
    fun hasForecast(): Boolean = changeSet.location.computeController.forecast.hasIntervals()

    /**
     * The event is not read: any moment change just asks listeners to rebuild the views.
     */
    fun onSelectionChanged(event: MomentChangeEvent) {
        onChange.dispatch()
    }

    /** A click on a forecast item (its index in "extra_item_id") selects that item. */
    fun handleIntent(intent: Intent?) {
        // A missing intent or a missing extra both give -1, so nothing changes. An extra of 2 sets
        // selectedDay to 2 and fires onChange.
        val index = intent?.getIntExtra("extra_item_id", -1) ?: -1
        if (index < 0) return
        selectedDay = index
        onChange.dispatch()
    }

    fun createRemoteViews(): RemoteViews {
        // Each call builds a new RemoteViews from the layout; none are kept between calls.
        val rv = RemoteViews(context.packageName, R.layout.forecast_widget_layout)
        val params = params
        // With no params the device theme is used, and text colour and background styling are
        // skipped. This is why params!! below is only reached when params is set.
        val deviceTheme = params == null || params.theme == WidgetSettings.ThemeType.THEME_DEVICE
        val weather = changeSet.weather
        // Without a pending location id, info is null: the name text is empty and no click intents
        // are attached.
        val info = changeSet.location.pendingId?.let { LocationRepository.findById(it) }
        setText(rv, R.id.location_name, info?.getName(), params, deviceTheme)
        setText(rv, R.id.temperature, WeatherText.formatWeatherTemperature(weather, false, false), params, deviceTheme)
        setText(rv, R.id.description, WeatherText.describeWeather(weather), params, deviceTheme)
        RemoteViewsUtils.setVisibleOrGone(rv, R.id.location_name, showHeader)
        // The buttons show only when both the header and the controls are on.
        RemoteViewsUtils.setVisibleOrGone(rv, R.id.buttons_container, showHeader && showControls)
        RemoteViewsUtils.setVisibleOrGone(rv, R.id.widget_background, showBackground)
        if (showBackground && !deviceTheme) {
            WidgetStyler.applyBackground(rv, R.id.widget_background, params!!.roundCorners, params.backgroundAlpha, params.backgroundColor)
        }
        val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        if (info != null) {
            // The location click passes -1 as the day, and the temperature click passes the
            // selected day.
            locationIntentProvider?.let { rv.setOnClickPendingIntent(R.id.location_name, it.createPendingIntent(-1, isPortrait, info, 0L)) }
            updateIntentProvider?.let { rv.setOnClickPendingIntent(R.id.temperature, it.createPendingIntent(selectedDay, isPortrait, info, 0L)) }
        }
        // The updater runs last, so it can override anything set above.
        updater?.applyTo(rv)
        return rv
    }

    private fun setText(rv: RemoteViews, viewId: Int, text: String?, params: WidgetLocationParams?, deviceTheme: Boolean) {
        rv.setTextViewText(viewId, text)
        // OR-ing with -0x1000000 sets the alpha byte to 0xFF, so the text is fully opaque. For
        // example, 0x00336699 becomes 0xFF336699.
        if (!deviceTheme) rv.setTextColor(viewId, params!!.textColor or -0x1000000)
    }

    fun dispose() {
        // Only the listeners are removed; the stored providers and updater stay referenced.
        onChange.removeAll()
    }
}
