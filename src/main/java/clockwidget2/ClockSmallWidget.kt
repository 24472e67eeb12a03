/*
 * Holds the settings of a small clock home-screen widget and turns them into a RemoteViews on
 * demand. Callers fill text, size and padding params, visibility flags and click intents through
 * the setters. Nothing reaches the screen until `remoteViews` is read. Each read builds a fresh
 * RemoteViews from the layout and applies the background, texts, sizes, time zone and format,
 * weather icon, buttons and click handlers in one pass, so setters may be called in any order.
 * Minimal mode skips the background and all color tinting, leaving the layout's own colors.
 */
package clockwidget2

import android.app.PendingIntent
import android.graphics.Color
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import rs.core.MpLogger
import rs.core.p
import widgetlayout.PaddingParams
import yo.app.R
import logging.Logger
import widgets.WidgetBase as WidgetRemoteViews
import widget.WidgetIcons
import app.widget3.RemoteViewsUtils

class ClockSmallWidget : WidgetRemoteViews() {
    /**
     * When true, `remoteViews` leaves the background and every text and button color as the layout
     * defines them.
     */
    private var isMinimal = false
    private var buttonsVisible = false
    private var timeText: String = ""
    private var dateText: String = ""
    private var dateClickIntent: PendingIntent? = null
    private var timeClickIntent: PendingIntent? = null
    private var refreshClickIntent: PendingIntent? = null
    private var configClickIntent: PendingIntent? = null
    private var ampmVisible = false
    private var ampmText: String? = null
    private var temperatureText: String = ""
    private var weatherIcon: String? = null
    private var windText: String = ""
    private var weatherIconVisible: Boolean = false
    private var clockParams: PaddingParams? = null
    private var ampmParams: PaddingParams? = null
    private var dateParams: PaddingParams? = null
    private var temperatureParams: PaddingParams? = null
    private var locationParams: PaddingParams? = null
    private var locationText: String = ""
    /**
     * Alpha from 0 to 255 for the refresh icon, applied only when not minimal.
     */
    private var refreshAlpha = 0
    private var timeFormat: String? = null
    /**
     * Pushed to the date, ampm and clock views only when non-empty; null or empty leaves their own
     * zone.
     */
    private var timeZone: String? = null
    private var weatherIconColor = 0
    private var rootClickIntent: PendingIntent? = null

    init {
        setLayout(R.layout.clock_small_widget_layout)
    }

    fun setTimeZone(value: String?) {
        timeZone = value
    }

    fun setMinimal(value: Boolean) {
        isMinimal = value
    }

    fun setWeatherIcon(value: String?) {
        weatherIcon = value
    }

    fun setWeatherIconVisible(value: Boolean) {
        weatherIconVisible = value
    }

    /**
     * A null value keeps the layout's text but still recolors it. ORing with 0xff000000 forces
     * full opacity, so a textColor of 0x80FF0000 is drawn as 0xFFFF0000.
     */
    private fun bindText(rv: RemoteViews, id: Int, value: String?) {
        if (value != null) {
            rv.setTextViewText(id, value)
        }
        if (!isMinimal) {
            rv.setTextColor(id, 0xff000000.toInt() or textColor)
        }
    }

    /**
     * Null or empty text hides the view with GONE so it takes no space, and skips binding;
     * location and wind use this.
     */
    private fun bindOptionalText(rv: RemoteViews, id: Int, value: String?) {
        val visible = !TextUtils.isEmpty(value)
        rv.setViewVisibility(id, if (visible) View.VISIBLE else View.GONE)
        if (visible) {
            bindText(rv, id, value)
        }
    }

    override val remoteViews: RemoteViews
        get() {
            // A new RemoteViews per read means nothing from an earlier build carries over; every
            // view state must be set again here.
            var rv = RemoteViews(context.packageName, layoutId)
            if (!isMinimal) {
                // The background color is cleared before the image is set so only the tinted
                // drawable shows.
                rv.setInt(R.id.widget_background, "setBackgroundColor", Color.TRANSPARENT)
                rv.setImageViewResource(R.id.widget_background, backgroundRes)
                // The float is scaled and truncated, so a backgroundAlpha of 0.5 gives 127.
                val imageAlpha = (backgroundAlpha * 255).toInt()
                RemoteViewsUtils.setImageAlpha(rv, R.id.widget_background, imageAlpha)
                RemoteViewsUtils.setColorFilter(rv, R.id.widget_background, 0xff000000.toInt() or backgroundColor)
            }
            bindText(rv, R.id.clock, timeText)
            val timeViewParams = clockParams
            if (timeViewParams != null) {
                // Text size is given in pixels, and only top and bottom padding are applied; left
                // and right are set to 0.
                RemoteViewsUtils.setTextSizePx(rv, R.id.clock, timeViewParams.textSize.toFloat())
                rv.setViewPadding(R.id.clock, 0, timeViewParams.paddingTop, 0, timeViewParams.paddingBottom)
                if (Logger.enabled) {
                    Logger.log("ClockSmallView", "getRemoteViews: timeViewParams ${timeViewParams}")
                }
            }
            MpLogger.rd
            // Visibility is set from the flag alone, even when ampmText is null.
            rv.setViewVisibility(R.id.ampm, if (ampmVisible) View.VISIBLE else View.GONE)
            bindText(rv, R.id.ampm, ampmText)
            val ampmParams = ampmParams
            if (ampmParams != null) {
                RemoteViewsUtils.setTextSizePx(rv, R.id.ampm, ampmParams.textSize.toFloat())
                rv.setViewPadding(R.id.ampm, 0, ampmParams.paddingTop, 0, ampmParams.paddingBottom)
            }
            bindText(rv, R.id.date, dateText)
            val dateViewParams = dateParams
            if (dateViewParams != null) {
                RemoteViewsUtils.setTextSizePx(rv, R.id.date, dateViewParams.textSize.toFloat())
                rv.setViewPadding(R.id.date, 0, dateViewParams.paddingTop, 0, dateViewParams.paddingBottom)
                if (Logger.enabled) {
                    Logger.log("ClockSmallView", "getRemoteViews: dateViewParams ${dateViewParams}")
                }
            }
            // The same pattern goes to both the 24-hour and 12-hour setters, so the date view
            // shows it whatever the device's clock setting is.
            if (!TextUtils.isEmpty(timeFormat)) {
                rv.setCharSequence(R.id.date, "setFormat24Hour", timeFormat)
                rv.setCharSequence(R.id.date, "setFormat12Hour", timeFormat)
            }
            // All three time views get the same zone so date, am/pm and clock agree.
            if (!TextUtils.isEmpty(timeZone)) {
                rv.setString(R.id.date, "setTimeZone", timeZone)
                rv.setString(R.id.ampm, "setTimeZone", timeZone)
                rv.setString(R.id.clock, "setTimeZone", timeZone)
            }
            bindOptionalText(rv, R.id.location_name, locationText)
            val locationViewParams = locationParams
            if (locationViewParams != null) {
                RemoteViewsUtils.setTextSizePx(rv, R.id.location_name, locationViewParams.textSize.toFloat())
                rv.setViewPadding(R.id.location_name, 0, locationViewParams.paddingTop, 0, locationViewParams.paddingBottom)
                p("ClockSmallView", "getRemoteViews: locationViewParams ${locationViewParams}")
            }
            bindOptionalText(rv, R.id.wind, windText)
            bindText(rv, R.id.temperature, temperatureText)
            val temperatureParams = temperatureParams
            if (temperatureParams != null) {
                RemoteViewsUtils.setTextSizePx(rv, R.id.temperature, temperatureParams.textSize.toFloat())
                // Temperature is the only view here that also takes a left padding from its
                // params.
                rv.setViewPadding(R.id.temperature, temperatureParams.paddingLeft, temperatureParams.paddingTop, 0, temperatureParams.paddingBottom)
                Logger.log("ClockSmallView", "getRemoteViews: temperatureViewParams $temperatureParams")
            }
            // INVISIBLE rather than GONE keeps the icon's space so the layout does not shift when
            // it is hidden.
            val visibility = if (weatherIconVisible) View.VISIBLE else View.INVISIBLE
            rv.setViewVisibility(R.id.weather_icon, visibility)
            if (weatherIconVisible) {
                // When the icon is visible, weatherIcon must be set; a null value throws
                // IllegalStateException.
                WidgetIcons.applyIconSet(rv, R.id.weather_icon, weatherIcon ?: error("Required value was null."), weatherIconColor)
            }
            RemoteViewsUtils.setVisibleOrGone(rv, R.id.buttons_container, buttonsVisible)
            // The configuration button is shown only below Android 12 (API 31).
            RemoteViewsUtils.setVisibleOrGone(rv, R.id.configuration, Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            if (!isMinimal) {
                RemoteViewsUtils.setColorFilter(rv, R.id.iv_configuration, textColor)
                RemoteViewsUtils.setColorFilter(rv, R.id.iv_refresh, textColor)
                RemoteViewsUtils.setImageAlpha(rv, R.id.iv_refresh, refreshAlpha)
            }
            // Root, configuration and refresh intents are set even when null. Time and date get a
            // handler only when their intent is non-null.
            rv.setOnClickPendingIntent(R.id.root, rootClickIntent)
            timeClickIntent?.let { rv.setOnClickPendingIntent(R.id.time, it) }
            dateClickIntent?.let { rv.setOnClickPendingIntent(R.id.date, it) }
            rv.setOnClickPendingIntent(R.id.btn_configuration, configClickIntent)
            rv.setOnClickPendingIntent(R.id.btn_refresh, refreshClickIntent)
            return rv
        }

    fun getAmpmParams(): PaddingParams? {
        return ampmParams
    }

    fun isAmpmVisible(): Boolean {
        return ampmVisible
    }

    fun getClockParams(): PaddingParams? {
        return clockParams
    }

    fun setAmpmText(value: String?) {
        ampmText = value
    }

    fun setAmpmParams(value: PaddingParams?) {
        ampmParams = value
    }

    fun setAmpmVisible(value: Boolean) {
        ampmVisible = value
    }

    fun setDateText(value: String) {
        dateText = value
    }

    fun setTimeFormat(value: String?) {
        timeFormat = value
    }

    fun setWeatherIconColor(value: Int) {
        weatherIconColor = value
    }

    fun setLocationText(value: String) {
        locationText = value
    }

    fun setConfigClickIntent(value: PendingIntent?) {
        configClickIntent = value
    }

    fun setDateClickIntent(value: PendingIntent?) {
        dateClickIntent = value
    }

    fun setRefreshClickIntent(value: PendingIntent?) {
        refreshClickIntent = value
    }

    fun setRootClickIntent(value: PendingIntent?) {
        rootClickIntent = value
    }

    fun setTimeClickIntent(value: PendingIntent?) {
        timeClickIntent = value
    }

    fun setRefreshAlpha(value: Int) {
        refreshAlpha = value
    }

    fun setButtonsVisible(value: Boolean) {
        buttonsVisible = value
    }

    fun setTemperatureText(value: String) {
        temperatureText = value
    }

    fun setTemperatureParams(value: PaddingParams?) {
        temperatureParams = value
    }

    fun setTimeText(value: String) {
        timeText = value
    }

    fun setClockParams(value: PaddingParams?) {
        clockParams = value
    }
}
