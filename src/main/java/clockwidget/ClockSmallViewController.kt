/*
 * Builds the small clock widget's remote views for one location from a ModelChangeSet. It picks a
 * layout by theme, boldness and size, then fills in the background, time or date pattern, time
 * zone, location name, temperature, weather icon and click intents. Callers assign
 * viewConfiguration and use the setters and setSize before calling createRemoteViews. When
 * useControllers is true, initControllers creates two ClockTickTimer instances and start arms
 * them. Each tick re-arms its timer and fires updateSignal so the owner can rebuild the views, and
 * dispose removes those listeners.
 */
package clockwidget

import widgets.WidgetLocationParams
import widgets.WidgetBase as WidgetRemoteViews
import widgetcolor.WidgetColors.ColorScheme
import debug.Assert
import i18n.CalendarNames
import i18n.Localizer
import app.time.ForecastState
import app.time.MathUtils
import app.time.TimeFormatterProvider
import time.TimeUtils
import runtime.AppRuntime
import logging.Logger
import app.background.AppHost
import app.location.LocationRepository
import app.location.LocationSelector
import app.moment.ModelChangeSet
import app.state2.PendingIntentBuilder
import app.ui.intent.DimensionUtils
import app.ui.intent.PendingIntentFactory
import app.util.AdsState
import app.weather3.MomentWeather
import app.weather3.WeatherIconPicker
import app.weather3.WeatherText
import clockwidget2.ClockSmallWidget
import rs.core.event.EventDispatcher2
import rs.core.p
import rs.core.severe
import widget.WidgetIcons
import widgetlayout.ClockLayoutConfigurator
import yo.app.R
import yo.widget.WidgetController
import yo.widget.WidgetSettings

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.text.format.DateFormat
import android.view.View

import java.util.Locale

class ClockSmallViewController(private val momentModel: ModelChangeSet) {
  /**
   * Replaced by this instance's toString() in init when AdsState.debugEnabled, so log lines can
   * tell instances apart.
   */
  private var logTag = "ClockSmallViewController"

  val updateSignal = EventDispatcher2()
  /**
   * Gates timer creation, start, release and the branch in createRemoteViews that writes time and
   * date text directly.
   */
  private val useControllers: Boolean = false

  /**
   * Zero means unset; createRemoteViews uses it only when positive, otherwise it picks a drawable
   * from roundCorners.
   */
  private var backgroundResId = 0

  /**
   * Set this field to explain how widget view should be configured
   */
  lateinit var viewConfiguration: WidgetLocationParams
  /**
   * When true, the refresh alpha drops and no click intents are attached.
   */
  private var dimmed = false
  /**
   * Separate from viewConfiguration.showButtons: this one decides whether click intents are wired,
   * while the configuration decides whether the buttons are visible.
   */
  private var showButtons = false
  private var leftButtonBuilder: PendingIntentBuilder? = null
  private var rightButtonBuilder: PendingIntentBuilder? = null
  private var width = 0
  private var height = 0
  var colorScheme: ColorScheme? = null
  private val context: Context = AppRuntime.instance.context
  private val moment: ForecastState
  private val location: LocationSelector
  /**
   * Lateinit and created only by initControllers, so start and dispose rely on it having run first
   * when useControllers is true.
   */
  private lateinit var dateController: ClockTickTimer
  private lateinit var clockController: ClockTickTimer

  init {
    if (AdsState.debugEnabled) {
      logTag = toString()
    }
    moment = momentModel.moment
    location = momentModel.location
  }

  /**
   * Delays the date timer until 100 ms past the next local midnight. Example: at 23:00, time % day
   * is 82,800,000, so the delay is 86,400,000 − 82,800,000 + 100 = 3,600,100 ms.
   */
  private fun scheduleDateTimer() {
    if (!moment.isLive) {
      return
    }
    val time = moment.localTime
    val day = 1000 * 60 * 60 * 24.toLong()
    val delay = day - time % day + 100
    logDebug("updateDateTimerInterval: next tick after %d", delay)
    dateController.setIntervalMillis(delay)
  }

  private val datePattern: String
    get() = "" + DateFormat.getBestDateTimePattern(Locale.getDefault(), "EE MMMM dd")

  /**
   * The 72 dp floor is compared in pixels, but the final test uses the width field rather than w.
   * Example: if the touch width is 40 dp and buttons are hidden, the requirement becomes 260 dp.
   */
  private fun isLargeWidth(w: Int): Boolean {
    if (w < DimensionUtils.dpToPx(context, 72)) return false
    // The requirement is in dp, while the button touch width from dimension resources is in
    // pixels, so the touch width is converted to dp before it is subtracted.
    var widthRequirement = 300
    if (!viewConfiguration.showButtons) {
      widthRequirement -= DimensionUtils.pxToDp(
        context,
        context.resources.getDimensionPixelSize(
          R.dimen.widget_config_button_touch_width
        )
      ).toInt()
    }
    return DimensionUtils.pxToDp(context, width) >= widthRequirement
  }

  private fun logDebug(s: String, vararg args: Any?) {
    // Returns before String.format so disabled logging costs no formatting.
    if (!Logger.enabled) return
    p(logTag, String.format(s, *args))
  }

  /**
   * Re-arms first so the next interval is computed from the current time, then notifies listeners.
   */
  private fun onClockTick() {
    logDebug("onClockControllerTick")
    scheduleClockTimer()
    updateSignal.dispatch()
  }

  private fun onDateTick() {
    logDebug("onDateControllerTick")
    scheduleDateTimer()
    updateSignal.dispatch()
  }

  /**
   * Returns an icon offset, not text; the second argument is the night flag, hence the negation.
   */
  private fun formatConditionText(weather: MomentWeather, isDaytime: Boolean): Int {
    val i = WeatherIconPicker()
    return i.pickIconAdjusted(weather, !isDaytime)
  }

  private fun scheduleClockTimer() {
    if (!moment.isLive) {
      return
    }
    val time = moment.localTime
    // whole seconds left in the current minute plus the rest of the current second
    val offset = (60L - TimeUtils.getSecond(time) - 1L) * 1000 + (1000
      - time % 1000 + 100)
    logDebug("updateClockTimerInterval: next tick after %d", offset)
    clockController.setIntervalMillis(offset)
  }

  fun dispose() {
    logDebug("dispose")
    updateSignal.removeAll()
    if (useControllers) {
      clockController.release()
    }
    if (useControllers) {
      dateController.release()
    }
  }

  fun createRemoteViews(): WidgetRemoteViews? {
    val remoteViews =
      ClockSmallWidget()
    remoteViews.setMinimal(viewConfiguration.theme == WidgetSettings.ThemeType.THEME_DEVICE)
    // Device theme is checked after bold, so it takes precedence; the same order is repeated for
    // the large variants.
    var layoutRes = R.layout.clock_small_widget_layout
    if (viewConfiguration.bold) {
      layoutRes = R.layout.clock_small_widget_layout_bold
    }
    if (viewConfiguration.theme == WidgetSettings.ThemeType.THEME_DEVICE) {
      layoutRes = R.layout.clock_small_widget_layout_device_theme
    }
    val big = isLargeWidth(height)
    if (big) {
      layoutRes = R.layout.clock_small_widget_layout_58
      if (viewConfiguration.bold) {
        layoutRes = R.layout.clock_small_widget_layout_58_bold
      }
      if (viewConfiguration.theme == WidgetSettings.ThemeType.THEME_DEVICE) {
        layoutRes = R.layout.clock_small_widget_layout_58_device_theme
      }
    }
    remoteViews.setLayout(layoutRes)
    val backgroundRes: Int = (if (viewConfiguration.roundCorners) {
      R.drawable.small_widget_background
    } else {
      R.drawable.small_widget_square_background
    })
    // An explicit backgroundResId wins over the corner-based drawable.
    remoteViews.backgroundRes = if (backgroundResId > 0) backgroundResId else backgroundRes
    val locationId = location.pendingId
    val selectedLocationId = AppHost.widgetSelectionController.location
    val hostSelectedLocationId: String? = AppHost.model.locationManager.selectedId
    val isFollow = Assert.isEqual(locationId, selectedLocationId)
    // Follow mode means the widget location matches the widget selection controller but not the
    // host's selected location; it forces a fixed alpha and color.
    val follow = isFollow && locationId != hostSelectedLocationId
    var backgroundAlpha = viewConfiguration.backgroundAlpha
    var backgroundColor = viewConfiguration.backgroundColor
    if (follow) {
      backgroundAlpha = 0.8f
      backgroundColor = -15630671
    }
    remoteViews.backgroundColor = backgroundColor
    remoteViews.backgroundAlpha = backgroundAlpha
    // A color scheme overrides both the configured and the follow-mode background values, since it
    // is applied last.
    if (colorScheme != null) {
      remoteViews.backgroundColor = colorScheme!!.color
      remoteViews.backgroundAlpha = colorScheme!!.alpha
    }
    remoteViews.textColor = viewConfiguration.textColor
    val formatter = TimeFormatterProvider.getFormatter()
    val momentTime = moment.localTime
    var timeText = formatter.formatTime(momentTime, false, false)
    if (timeText == null) timeText = ""
    val ampmText = formatter.formatAmPm(momentTime)
    // The AM/PM label is shown only when the formatter yields non-empty text, for example in
    // 12-hour formats.
    remoteViews.setAmpmVisible(!TextUtils.isEmpty(ampmText))
    if (useControllers) {
      remoteViews.setTimeText(timeText)
      remoteViews.setAmpmText(ampmText)
      val time = moment.localTime
      val month = TimeUtils.getMonth(time) - 1
      val day = TimeUtils.getDayOfMonth(time)
      val dayOfWeek = TimeUtils.getDayOfWeek(time)
      val monthName = CalendarNames.monthNames()[month]
      val dayText = "" + day
      val weekdayName = CalendarNames.weekdayNames()[dayOfWeek]
      val l = Localizer.localeOf(Localizer.currentLocale())
      val dateText = MathUtils.formatDate(monthName, weekdayName, dayText, l.language)
      remoteViews.setDateText(dateText)
    } else {
      val configurator =
        ClockLayoutConfigurator(context)
      configurator.height = height
      configurator.width = width
      configurator.large = big
      configurator.showButtons = viewConfiguration.showButtons
      configurator.apply(remoteViews)
      var timeZone = moment.timeZone
      // moment.timeZone is compared after multiplying by 60 against the device offset. When they
      // differ, gmtOffset() divided by 60 is added before formatting.
      val isDeviceTimeZone = timeZone * 60f == TimeUtils.defaultTimeZoneOffset().toFloat()
      if (!isDeviceTimeZone) {
        val localGmt = TimeUtils.gmtOffset() / 60f
        timeZone += localGmt
      }
      val gmtString = MathUtils.formatGmt(timeZone)
      remoteViews.setTimeZone(gmtString)
      p(
        "ClockSmallViewController, gmtString=" + gmtString
          + ", timeZone=" + timeZone + ", isDeviceTimeZone=" + isDeviceTimeZone + ", localGmtCorrectionMinutes=" + TimeUtils.gmtOffset()
      )
      remoteViews.setTimeFormat(datePattern)
    }
    val locationInfo = LocationRepository.findById(locationId)
    if (locationInfo == null) {
      severe("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped")
      // Returns null after the layout and background were already set, so the caller gets no views
      // for an unknown location.
      return null
    }
    remoteViews.setLocationText(locationInfo.getName().orEmpty())
    val weather = momentModel.weather
    val showWeather: Boolean
    val tempText = WeatherText.formatWeatherTemperature(weather, false, false)
    remoteViews.setTemperatureText(tempText)
    // The icon shows only when weather exists and is not forced; otherwise it is hidden but still
    // takes its space.
    showWeather = !(!weather.hasWeather || weather.isForced)
    val weatherIconVisibility = if (showWeather) View.VISIBLE else View.INVISIBLE
    remoteViews.setWeatherIconVisible(weatherIconVisibility == View.VISIBLE)
    val statusIconId = viewConfiguration.statusIconId
    remoteViews.setWeatherIcon(statusIconId)
    if (weatherIconVisibility == View.VISIBLE) {
      val isDayTime = momentModel.astro.isDaylight
      // The picker's result is added as an offset to the base icon resource id.
      val conditionIconId = WidgetIcons.defaultIconRes + formatConditionText(weather, isDayTime)
      remoteViews.setWeatherIconColor(conditionIconId)
    }
    remoteViews.setButtonsVisible(viewConfiguration.showButtons)
    // 51 is a fifth of full opacity, so a dimmed refresh button looks disabled.
    remoteViews.setRefreshAlpha(if (dimmed) 51 else 255)
    if (!dimmed && showButtons) {
      remoteViews.setRootClickIntent(
        WidgetController.createPendingIntent(
          context,
          viewConfiguration.widgetId,
          location.selectedId,
          6
        )
      )
      // Pre-incrementing updateCounter gives each PendingIntent its own request code, so Android
      // does not merge it with earlier intents.
      remoteViews.setTimeClickIntent(
        PendingIntentFactory.getActivityIntent(
          context,
          ++WidgetController.updateCounter,
          Assert.createAlarmIntent(),
          0
        )
      )
      val intent = Intent(Intent.ACTION_VIEW)
      intent.setComponent(
        ComponentName(
          "com.google.android.gmtCalendar",
          "com.android.gmtCalendar.LaunchActivity"
        )
      )
      // The date click is attached only if some activity resolves the calendar intent; otherwise
      // the date stays unclickable.
      if (Assert.canResolve(context, intent)) {
        remoteViews.setDateClickIntent(
          PendingIntentFactory.getActivityIntent(
            context,
            ++WidgetController.updateCounter,
            intent,
            0
          )
        )
      }
      // Builders are optional; a null builder leaves that button without a click intent.
      if (leftButtonBuilder != null) {
        remoteViews.setConfigClickIntent(leftButtonBuilder!!.build())
      }
      if (rightButtonBuilder != null) {
        remoteViews.setRefreshClickIntent(rightButtonBuilder!!.build())
      }
    }
    return remoteViews
  }

  fun initControllers() {
    if (useControllers) {
      dateController = ClockTickTimer()
      clockController = ClockTickTimer()
    }
  }

  fun setBackgroundResId(value: Int) {
    backgroundResId = value
  }

  fun setLeftButtonBuilder(value: PendingIntentBuilder?) {
    leftButtonBuilder = value
  }

  fun setShowButtons(value: Boolean) {
    showButtons = value
  }

  fun setRightButtonBuilder(value: PendingIntentBuilder?) {
    rightButtonBuilder = value
  }

  fun setDimmed(value: Boolean) {
    dimmed = value
  }

  /**
   * Only stores the size; big is computed here just for the log line, and createRemoteViews
   * recomputes it.
   */
  fun setSize(w: Int, h: Int, portrait: Boolean) {
    width = w
    height = h
    val big = isLargeWidth(h)
    p(logTag, "setSize: w=$w, h=$h, port=$portrait, big=$big")
  }

  fun start() {
    logDebug("start")
    if (!useControllers) {
      return
    }
    // Listeners are added before the timers start, and each interval is set before its start call,
    // so the first tick follows the computed delay.
    dateController.tickEvent.add { onDateTick() }
    clockController.tickEvent.add { onClockTick() }
    scheduleDateTimer()
    dateController.start()
    scheduleClockTimer()
    clockController.start()
  }

  companion object
}
