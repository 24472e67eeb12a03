/*
 * Combines a small clock view and an embedded forecast view into one RemoteViews through
 * RemoteViewsBuilder. setSize decides whether the forecast fits below the clock and splits the
 * height between them. setMomentState must supply params before createRemoteViews, which throws
 * otherwise, and it passes the same params to both inner controllers. Intents reach the forecast
 * only while it is enabled, and refresh forwards the clock's update signal to updateEvent.
 */
package clockwidget

import android.content.Intent
import android.widget.RemoteViews
import runtime.AppRuntime
import widgets.WidgetLocationParams
import forecastwidget.WidgetViewController
import app.moment.ModelChangeSet
import cellcolors.CellColors
import widgetbuilder.RemoteViewsBuilder
import app.widget4.PendingIntentProvider
import app.widget4.PendingIntentProvider as PendingIntentSource
import yo.widget.WidgetSettings
import yo.app.R
import app.thumbnail.DimenResources
import rs.core.event.EventDispatcher2
import rs.core.p

class ClockSmallExtendedViewController(momentModel: ModelChangeSet) : WidgetAction() {
    private var momentState: WidgetLocationParams? = null
    private var forecastEnabled = false
    private var pickedStyle: PendingIntentProvider? = null
    private var forecastSource: PendingIntentSource? = null
    private var forecastIndex = 0
    private var clockBold = false
    private var dimmed = false
    private var updateSignalBound = false
    @JvmField
    var updateEvent = EventDispatcher2()

    private val context = AppRuntime.instance.context

    private val clockViewController = ClockSmallViewController(momentModel)

    private val forecastViewController = WidgetViewController(momentModel)

    val clockController: ClockSmallViewController get() = clockViewController

    /**
     * The forecast is drawn inside this widget, so its own header and background are turned off.
     */
    init {
        forecastViewController.showHeader = false
        forecastViewController.showBackground = false
        forecastViewController.isEmbedded = true
    }

    override fun perform() {
        updateEvent.removeAll()
        clockViewController.dispose()
    }

    /**
     * Returning true marks the intent as handled by the forecast; with the forecast off nothing is
     * claimed.
     */
    override fun accepts(intent: Intent): Boolean {
        if (!forecastEnabled) return false
        forecastViewController.handleIntent(intent)
        return true
    }

    fun createRemoteViews(): RemoteViews {
        clockViewController.setShowButtons(clockBold)
        forecastViewController.bold = clockBold
        val builder = RemoteViewsBuilder()
        val params = checkNotNull(momentState)
        builder.setDeviceTheme(params.theme == WidgetSettings.ThemeType.THEME_DEVICE)
        // Dimmed params choose the rounded small background, others the square one.
        builder.backgroundResId = if (params.dimmed) R.drawable.small_widget_background else R.drawable.small_widget_square_background
        builder.width = params.width
        builder.height = params.height

        val showForecast = forecastEnabled && forecastViewController.hasForecast()
        // The clock gets the top-rounded background only when dimmed and a forecast sits below it;
        // 0 means no background.
        val backgroundResId = if (!params.dimmed || !forecastEnabled) 0 else R.drawable.small_widget_top_rounded_background
        clockViewController.setBackgroundResId(backgroundResId)

        // Reset on every call and set only when forecast data is shown, so an earlier scheme never
        // carries over.
        clockViewController.colorScheme = null
        if (showForecast) {
            val colorScheme = CellColors.pickCellColorParams(params, true)
            clockViewController.colorScheme = colorScheme
        }

        builder.setClockViews(clockViewController.createRemoteViews())
        var layout: Int = R.layout.clock_small_extended_widget_layout
        if (forecastEnabled) {
            forecastViewController.setSelectedDay(forecastIndex)
            forecastViewController.setUpdateIntentProvider(pickedStyle)
            forecastViewController.setLocationIntentProvider(forecastSource)
            builder.setForecastViews(forecastViewController.createRemoteViews())
            // With forecast data the full forecast layout is used and the builder size comes from
            // the color scheme; otherwise the small forecast layout keeps the params size.
            layout = if (showForecast) R.layout.clock_small_extended_widget_forecast_layout else R.layout.clock_small_extended_widget_small_forecast_layout
            if (showForecast) {
                builder.width = checkNotNull(clockViewController.colorScheme).width
                builder.height = checkNotNull(clockViewController.colorScheme).height
            }
        }
        builder.setLayout(layout)

        return builder.build()
    }

    fun attach(widgetController: ClockWidgetController) {
        clockViewController.initControllers()
    }

    fun setPickedStyle(pickedStyle: PendingIntentProvider?) {
        this.pickedStyle = pickedStyle
    }

    fun setClockBold(clockBold: Boolean) {
        this.clockBold = clockBold
    }

    fun setDimmed(dimmed: Boolean) {
        this.dimmed = dimmed
        clockViewController.setDimmed(dimmed)
        forecastViewController.setDimmed(dimmed)
    }

    fun setForecastIndex(forecastIndex: Int) {
        this.forecastIndex = forecastIndex
    }

    fun setSize(w: Int, h: Int, flag: Boolean) {
        val minClockWidgetHeight = context.resources.getDimensionPixelSize(R.dimen.small_clock_widget_min_big_height)
        val space = context.resources.getDimensionPixelSize(DimenResources.WIDGET_SPACE)
        // Reset each call so a smaller size turns the forecast off again.
        forecastEnabled = false

        // Example: min height 100 px, space 8 px, forecast height 120 px; h = 240 ≥ 228, so the
        // clock gets 100 and the forecast 132, while h = 200 leaves the forecast off and the clock
        // takes all 200. The compared forecast height is its height before this call resizes it.
        if (h > minClockWidgetHeight) {
            clockViewController.setSize(w, h, flag)
            val forecastHeight = forecastViewController.height

            // the forecast is shown only when it fits below the clock
            if (h >= (forecastHeight + space + minClockWidgetHeight)) {
                clockViewController.setSize(w, minClockWidgetHeight, flag)
                forecastViewController.setSize(w, h - minClockWidgetHeight - space)
                forecastEnabled = true
            }
        }

        p("ClockSmallExtendedViewController", "setSize: w=$w, h=$h, forecast=$forecastEnabled")

        if (!forecastEnabled) {
            clockViewController.setSize(w, h, flag)
        }
    }

    fun setForecastSource(pendingIntentSource: PendingIntentSource?) {
        forecastSource = pendingIntentSource
    }

    fun setMomentState(params: WidgetLocationParams?) {
        // Null params throw here, before any state is changed.
        checkNotNull(params)
        momentState = params
        clockViewController.viewConfiguration = params
        forecastViewController.setLocationParams(params)
    }

    fun refresh() {
        val eventDispatcher = clockViewController.updateSignal
        // The forwarding listener is added on the first call only, so each update dispatches
        // updateEvent once.
        if (!updateSignalBound) {
            eventDispatcher.add { updateEvent.dispatch() }
            updateSignalBound = true
        }
        clockViewController.start()
    }

    companion object
}
