/*
 * Builds the big clock widget's RemoteViews from the widget model, the widget settings and the
 * size given through setWidth and setHeight. The layout variant depends on height, bold font and
 * device theme. Clock, date and alarm are filled in one of two ways: from text this class formats,
 * refreshed by two ClockTickTimer instances, or by handing WidgetStore's computed time zone,
 * format and paddings to the layout's own views. createControllers must run before start, which
 * aims one timer just past the next minute and one past the next day and fires updateEvent on
 * every tick so the owner can rebuild. perform releases both timers and all updateEvent listeners.
 */
package clockwidget

import android.content.Intent
import android.os.Build
import android.text.TextUtils
import android.view.View
import android.widget.RemoteViews
import logging.Logger
import runtime.AppRuntime
import app.state2.PendingIntentBuilder
import app.state2.WidgetModel
import app.ui.intent.DimensionUtils
import app.ui.intent.PendingIntentFactory
import app.location.LocationRepository
import app.weather3.WeatherText
import app.widget3.RemoteViewsUtils
import debug.Assert
import i18n.Localizer
import i18n.CalendarNames
import app.time.TimeFormatterProvider
import time.TimeUtils
import app.time.MathUtils
import rs.core.event.EventDispatcher2
import rs.core.p
import clocklayout.WidgetStore
import app.textsize.TextSizer as TextMeasurer
import textlayout.PaddingCalculator as ClockTextLayouter
import clocklayout.AlarmHelper
import app.util.AdsState
import app.thumbnail.DimenResources
import yo.app.R
import yo.widget.WidgetSettings
import styling.WidgetStyler

class ClockBigViewController(private val model: WidgetModel) : WidgetAction() {
    /**
     * Lateinit and read by createRemoteViews and setTextColor, so it must be assigned before
     * either of them runs.
     */
    lateinit var widgetInfos: WidgetSettings
    private var configButtonBuilder: PendingIntentBuilder? = null
    private var refreshButtonBuilder: PendingIntentBuilder? = null
    private var weatherVisible = false
    private var width = 0
    private var height = 0
    /**
     * Set only in setHeight; it selects the 145 layouts and the larger clock and date text.
     */
    private var isTall = false

    private var clockTimer: ClockTickTimer? = null

    private var dateTimer: ClockTickTimer? = null

    @JvmField
    var updateEvent = EventDispatcher2()

    private val context = AppRuntime.instance.context

    /**
     * Receives size, moment and time zone in createRemoteViews, and its layout result decides
     * clock, date, alarm and location placement.
     */
    private val clockLayoutBuilder = WidgetStore(context)
    /**
     * Returned when the model has no pendingId, so a widget without a location still gets a view
     * tree.
     */
    private val placeholderViews = RemoteViews(context.packageName, R.layout.empty_layout)
    private val customClockEnabled = false
    private val textMeasurer = TextMeasurer(context)
    private val clockTextLayouter = ClockTextLayouter(context)

    private var logTag: String = "ClockBigViewController"

    init {
        // In debug ads mode the tag becomes the instance string, which tells log lines from
        // several controllers apart.
        if (AdsState.debugEnabled) {
            logTag = toString()
        }
    }

    /**
     * Month names are indexed with getMonth minus one, so getMonth is taken as 1-based (month 1
     * picks index 0), while the weekday value indexes weekdayNames directly. The current locale's
     * language is passed to formatDate with the three parts.
     */
    private fun formatLongDate(): String {
        val t = model.watcher.moment.localTime
        val month = CalendarNames.monthNames()[TimeUtils.getMonth(t) - 1]
        val dayOfMonth = TimeUtils.getDayOfMonth(t).toString()
        val dayOfWeek = CalendarNames.weekdayNames()[TimeUtils.getDayOfWeek(t)]
        return MathUtils.formatDate(month, dayOfWeek, dayOfMonth, Localizer.localeOf(Localizer.currentLocale()).language)
    }

    /**
     * Same assembly as formatLongDate but with short month names; used when the alarm text must
     * share the date row.
     */
    private fun formatShortDate(): String {
        val t = model.watcher.moment.localTime
        val month = CalendarNames.shortMonthNames()[TimeUtils.getMonth(t) - 1]
        val dayOfMonth = TimeUtils.getDayOfMonth(t).toString()
        val dayOfWeek = CalendarNames.weekdayNames()[TimeUtils.getDayOfWeek(t)]
        return MathUtils.formatDate(month, dayOfWeek, dayOfMonth, Localizer.localeOf(Localizer.currentLocale()).language)
    }

    private fun logDebug(s: String) {
        if (Logger.enabled) {
            p(logTag, s)
        }
    }

    /**
     * The timer is re-aimed before dispatching, so listeners that rebuild the views run with the
     * next tick already scheduled.
     */
    private fun onClockTick() {
        logDebug("onClockControllerTick")
        updateClockTimer()
        updateEvent.dispatch()
    }

    private fun onDateTick() {
        logDebug("onDateControllerTick")
        updateDateTimer()
        updateEvent.dispatch()
    }

    private fun updateClockTimer() {
        val forecast = model.watcher.moment
        // A moment that is not live keeps the timer on its previous interval.
        if (!forecast.isLive) return
        val t = forecast.localTime
        // wake up shortly after the next full minute
        val secondsLeft = 60L - TimeUtils.getSecond(t)
        // Example: at 42.300 s, secondsLeft is 18, giving 17 000 ms for whole seconds plus 1000 −
        // 300 + 100 = 800 ms, 17 800 ms in all, landing 100 ms past the next minute so the tick
        // formats the new minute.
        val intervalMillis = 1000L * (secondsLeft - 1) + (1000L - (t % 1_000L) + 100)
        logDebug("updateClockTimerInterval: next tick after $intervalMillis")
        clockTimer?.setIntervalMillis(intervalMillis)
    }

    private fun updateClockViews(views: RemoteViews) {
        val context = this.context
        val forecast = model.watcher.moment
        val formatter = TimeFormatterProvider.getFormatter()
        val momentMillis = forecast.localTime
        // Seconds and zone are left out since the text changes only once per minute.
        val clockText = formatter.formatTime(momentMillis, showSeconds = false, showTimeZone = false)
        views.setTextViewText(R.id.clock, clockText)
        // setText writes the same text again and also applies the widget text color.
        setText(views, R.id.clock, clockText)
        var ampmText = formatter.formatAmPm(momentMillis)
        // An empty AM/PM string keeps the ampm view hidden below.
        var showAmPm = ampmText != ""
        if (AdsState.debugEnabled) {
            ampmText = "AM"
            showAmPm = true
        }

        val baseClockDimen = DimensionUtils.dpToPx(context, 48)
        // Tall widgets use 64 dp text, others 48 dp, converted to pixels for the current density.
        val clockTextSize = if (isTall) DimensionUtils.dpToPx(context, 64) else baseClockDimen

        RemoteViewsUtils.setTextSizePx(views, R.id.clock, clockTextSize)
        val myT = clockTextSize
        val rowGap = DimensionUtils.dpToPx(context, 2)
        // The layouter returns a text size plus top and bottom padding for this text and a 2 dp
        // row gap; its size overwrites the one set just before.
        val clockPaddings = clockTextLayouter.compute(0, myT, clockText, rowGap)
        RemoteViewsUtils.setTextSizePx(views, R.id.clock, clockPaddings.textSize)

        views.setViewPadding(R.id.clock, 0, clockPaddings.paddingTop, 0, clockPaddings.paddingBottom)

        views.setViewVisibility(R.id.ampm, if (showAmPm) View.VISIBLE else View.GONE)
        if (showAmPm) {
            setText(views, R.id.ampm, ampmText)
            // The marker starts at a third of the clock size, e.g. 64 dp gives about 21 dp, and
            // gets its own paddings from the same layouter.
            val ampmTextSize = clockTextSize / 3
            val ampmPaddings = clockTextLayouter.compute(0, ampmTextSize, ampmText, rowGap)
            RemoteViewsUtils.setTextSizePx(views, R.id.ampm, ampmPaddings.textSize)
            views.setViewPadding(R.id.ampm, 0, ampmPaddings.paddingTop, 0, ampmPaddings.paddingBottom)
        }
        if (Logger.enabled) {
            p("ClockController, updated with text: $clockText")
        }
    }

    private fun updateDateViews(views: RemoteViews) {
        // The long date is set first and replaced by the short one only when the alarm fits beside
        // it.
        val dateText = formatLongDate()
        setText(views, R.id.date, dateText)

        val alarmText = AlarmHelper.getAlarmText(context)
        var alarmFits = !TextUtils.isEmpty(alarmText)
        if (alarmFits && alarmText != null) {
            val containerMarginStart = context.resources.getDimensionPixelSize(DimenResources.CONTAINER_MARGIN)
            val alarmIconSize = context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size) + containerMarginStart
            val dateTextSize = if (isTall)
                context.resources.getDimensionPixelSize(R.dimen.clock_widget_big_view_date_text_size)
            else
                context.resources.getDimensionPixelSize(R.dimen.clock_widget_small_view_date_text_size)
            val shortDateText = formatShortDate()

            textMeasurer.size = dateTextSize

            // Needed width is margin + icon (big date text dimension plus margin) + short date +
            // alarm text, measured at the row's text size; e.g. 8 + 32 + 60 + 40 = 140 px shows
            // the alarm only when width exceeds 140.
            val dateWidth = containerMarginStart + alarmIconSize + textMeasurer.measure(shortDateText) + textMeasurer.measure(alarmText)
            alarmFits = width > dateWidth
            if (alarmFits) {
                setText(views, R.id.date, shortDateText)
            }
        }
        // With no alarm text or too little room, the whole alarm container is removed and the long
        // date stays.
        views.setViewVisibility(R.id.alarm_container, if (alarmFits) View.VISIBLE else View.GONE)
        if (alarmFits) {
            setText(views, R.id.alarm_time, alarmText)
            RemoteViewsUtils.setColorFilter(views, R.id.alarm_icon, widgetInfos.textColor)

            // Tapping the alarm container launches the activity intent from
            // Assert.createAlarmIntent.
            val intent = PendingIntentFactory.getActivityIntent(context, 0, Assert.createAlarmIntent(), 0)
            views.setOnClickPendingIntent(R.id.alarm_container, intent)
        }
    }

    private fun updateDateTimer() {
        val forecast = model.watcher.moment
        if (!forecast.isLive) return
        val start = forecast.localTime
        // wake up shortly after the next day begins
        val dayTime = start % 86400000L
        val intervalMillis = 86400000L - dayTime + 100
        logDebug("updateDateTimerInterval: next tick after $intervalMillis")
        dateTimer?.setIntervalMillis(intervalMillis)
    }

    /**
     * All labels go through here so each one also receives the widget text color.
     */
    protected fun setText(remoteViews: RemoteViews, id: Int, s: String?) {
        remoteViews.setTextViewText(id, s)
        setTextColor(remoteViews, id)
    }

    /**
     * Teardown: removes updateEvent listeners, then releases and drops both timers; a second call
     * finds null timers and only clears listeners.
     */
    override fun perform() {
        logDebug("dispose")
        updateEvent.removeAll()
        dateTimer?.release()
        dateTimer = null
        clockTimer?.release()
        clockTimer = null
    }

    /**
     * This controller claims no intents.
     */
    override fun accepts(intent: Intent): Boolean {
        return false
    }

    /**
     * Size and moment reach the WidgetStore before its layout is read; with no pendingId the
     * placeholder is returned before widgetInfos is read.
     */
    fun createRemoteViews(): RemoteViews {
        clockLayoutBuilder.setSize(width, height)
        val location = model.model.pendingId ?: return placeholderViews
        val locationName = LocationRepository.requireById(location).getName()
        clockLayoutBuilder.setMoment(model.watcher)
        // Device theme takes precedence over bold, and tall height switches to the 145 set with
        // the same precedence.
        var clockLayout: Int = R.layout.clock_widget_layout
        if (widgetInfos.boldFont) {
            clockLayout = R.layout.clock_widget_layout_bold
        }
        if (widgetInfos.theme == WidgetSettings.ThemeType.THEME_DEVICE) {
            clockLayout = R.layout.clock_widget_layout_device_theme
        }
        if (isTall) {
            clockLayout = R.layout.clock_widget_layout_145
            if (widgetInfos.boldFont) {
                clockLayout = R.layout.clock_widget_layout_145_bold
            }
            if (widgetInfos.theme == WidgetSettings.ThemeType.THEME_DEVICE) {
                clockLayout = R.layout.clock_widget_layout_145_device_theme
            }
        }

        val views = RemoteViews(context.packageName, clockLayout)
        // Device-theme layouts keep their own background; the styled background is applied for the
        // other themes only.
        if (widgetInfos.theme != WidgetSettings.ThemeType.THEME_DEVICE) {
            val defaultLocation = model.isDefaultLocation()
            WidgetStyler.applyBackground(views, R.id.widget_background, widgetInfos, defaultLocation)
        }
        val showConfiguration = true
        var locationNameId = R.id.location_name
        if (customClockEnabled) {
            updateDateViews(views)
            updateClockViews(views)
        } else {
            // setTimeZone receives the location name; the resulting zone, format and paddings are
            // pushed to the clock, ampm and date views by calling their setTimeZone,
            // setFormat24Hour and setFormat12Hour methods by name, so those views must provide
            // them.
            clockLayoutBuilder.setTimeZone(locationName)
            val layoutInfo = clockLayoutBuilder.layout
            RemoteViewsUtils.setVisibleOrGone(views, R.id.ampm, layoutInfo.ampmVisible)
            views.setString(R.id.ampm, "setTimeZone", layoutInfo.timeZone)
            setTextColor(views, R.id.ampm)
            views.setString(R.id.clock, "setTimeZone", layoutInfo.timeZone)
            setTextColor(views, R.id.clock)

            RemoteViewsUtils.setTextSizePx(views, R.id.clock, layoutInfo.paddings.clock.textSize)
            views.setViewPadding(R.id.clock, 0, layoutInfo.paddings.clock.paddingTop, 0, layoutInfo.paddings.clock.paddingBottom)

            views.setViewPadding(R.id.ampm, 0, layoutInfo.paddings.ampm.paddingTop, 0, layoutInfo.paddings.ampm.paddingBottom)
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the ampm size is in pixels like the
            // clock's.
            views.setTextViewTextSize(R.id.ampm, 0, layoutInfo.paddings.ampm.textSize.toFloat())

            views.setCharSequence(R.id.date, "setFormat24Hour", layoutInfo.format)
            views.setCharSequence(R.id.date, "setFormat12Hour", layoutInfo.format)
            views.setString(R.id.date, "setTimeZone", layoutInfo.timeZone)
            setTextColor(views, R.id.date)

            // Only one of the two location views is used; the other is hidden here and the chosen
            // one is shown after the branch.
            locationNameId = if (layoutInfo.isLocationBelow()) R.id.location_name_below else R.id.location_name
            RemoteViewsUtils.setVisibleOrGone(views, if (!layoutInfo.isLocationBelow()) R.id.location_name_below else R.id.location_name, false)
            RemoteViewsUtils.setVisibleOrGone(views, R.id.alarm_container, layoutInfo.alarmVisible)
            // The empty gap views take the alarm row's place when it is hidden.
            RemoteViewsUtils.setVisibleOrGone(views, R.id.underline_box_top_empty_gap, !layoutInfo.alarmVisible)
            RemoteViewsUtils.setVisibleOrGone(views, R.id.underline_box_bottom_empty_gap, !layoutInfo.alarmVisible)

            if (layoutInfo.alarmVisible) {
                setText(views, R.id.alarm_time, layoutInfo.alarmText)
                RemoteViewsUtils.setColorFilter(views, R.id.alarm_icon, widgetInfos.textColor)

                val intent = PendingIntentFactory.getActivityIntent(context, 0, Assert.createAlarmIntent(), 0)
                views.setOnClickPendingIntent(R.id.alarm_container, intent)
            }
        }

        RemoteViewsUtils.setVisibleOrGone(views, locationNameId, true)
        setText(views, locationNameId, locationName)

        val weather = model.watcher.weather
        val tempString = WeatherText.formatWeatherTemperature(weather, false, false)
        // A "?" temperature marks missing weather: the icon is hidden and the wind text becomes
        // "?" as well.
        val isBlank = "?" == tempString
        setText(views, R.id.temperature, tempString)

        WidgetStyler.applyIcon(views, R.id.weather_icon, widgetInfos.resolveIconSet(context), model.watcher)
        RemoteViewsUtils.setVisibleOrGone(views, R.id.weather_icon, !isBlank)
        val speedString = WeatherText.describeWindSpeed(weather)
        val dirString = WeatherText.describeWindDirection(weather)
        // Direction is appended after a space only when it is not empty.
        var windString = if (TextUtils.isEmpty(dirString)) speedString else "$speedString $dirString"
        if (isBlank) windString = "?"

        setText(views, R.id.wind, windString)

        val info = model.info
        RemoteViewsUtils.setVisibleOrGone(views, R.id.buttons_container, info.showControls)

        WidgetStyler.apply(views, widgetInfos, weatherVisible)

        // On Android 12 (API 31) and later the configuration button is hidden; below that
        // showConfiguration keeps it visible.
        RemoteViewsUtils.setVisibleOrGone(views, R.id.configuration, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) false else showConfiguration)
        // A button whose builder was never set gets no click intent.
        if (configButtonBuilder != null) {
            views.setOnClickPendingIntent(R.id.btn_configuration, configButtonBuilder!!.build())
        }
        if (refreshButtonBuilder != null) {
            views.setOnClickPendingIntent(R.id.btn_refresh, refreshButtonBuilder!!.build())
        }

        // Device-theme views are nested inside the empty layout's root before returning.
        if (widgetInfos.theme == WidgetSettings.ThemeType.THEME_DEVICE) {
            val views2 = RemoteViews(context.packageName, R.layout.empty_layout)
            views2.addView(R.id.empty_layout_root, views)
            return views2
        }
        return views
    }

    fun createControllers(widgetController: ClockWidgetController) {
        // Timers are created only in custom clock mode, and start checks that they exist.
        if (!customClockEnabled) return

        dateTimer = ClockTickTimer()
        clockTimer = ClockTickTimer()
    }

    protected fun setTextColor(views: RemoteViews, id: Int) {
        if (widgetInfos.theme != WidgetSettings.ThemeType.THEME_DEVICE) {
            // OR-ing in the alpha byte makes the color fully opaque, e.g. 0x00336699 becomes
            // 0xFF336699; the device theme keeps the layout's own colors.
            val color = 0xFF000000.toInt() or widgetInfos.textColor
            views.setTextColor(id, color)
        }
    }

    fun setConfigButtonBuilder(configButtonBuilder: PendingIntentBuilder?) {
        this.configButtonBuilder = configButtonBuilder
    }

    fun setHeight(height: Int) {
        this.height = height
        // Compared against 145 dp in pixels; must be set before createRemoteViews since layout
        // choice and text sizes depend on it.
        this.isTall = height >= DimensionUtils.dpToPxRounded(context, 145)
    }

    fun setRefreshButtonBuilder(refreshButtonBuilder: PendingIntentBuilder?) {
        this.refreshButtonBuilder = refreshButtonBuilder
    }

    fun setWeatherVisible(weatherVisible: Boolean) {
        this.weatherVisible = weatherVisible
    }

    fun setWidth(width: Int) {
        this.width = width
    }

    fun start() {
        logDebug("start")
        // Outside custom clock mode start returns here and no timers run.
        if (!customClockEnabled) return

        // Throws when createControllers has not created the timers first.
        checkNotNull(dateTimer)
        // Intervals are computed before each start so the first tick lands at the right boundary.
        updateDateTimer()
        val dateTimer = dateTimer
        if (dateTimer != null) {
            dateTimer.tickEvent.add { onDateTick() }
        }
        dateTimer?.start()
        checkNotNull(clockTimer)
        val clockTimer = clockTimer
        if (clockTimer != null) {
            clockTimer.tickEvent.add { onClockTick() }
        }
        updateClockTimer()
        clockTimer?.start()
    }

    companion object
}
