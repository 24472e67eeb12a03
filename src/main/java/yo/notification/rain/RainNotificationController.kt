/*
 * Decides once a day, in the morning, whether today's weather at the home location brings rain,
 * hail or a thunderstorm, and posts an umbrella reminder when it does. start() subscribes to TV
 * status, option and location signals and calls updateControllerState, which arms an exact alarm
 * through scheduleAutomaticCheck and registers a screen-on receiver. onAutomaticCheckAlarm and the
 * screen-on receiver both lead to startRainCheck. That method gates on the stored rainCheckTime,
 * silence hours and the running flag, then enqueues unique WorkManager work. checkForRain builds a
 * ForecastCache from the current moment and today's forecast intervals, posts the notification,
 * schedules its noon cancel and records the check time, which schedules the next alarm. Most entry
 * points return early unless start() has set started, and stop() removes the subscriptions again.
 */
package yo.notification.rain

import runtime.AppRuntime
import a2.DeviceFlags
import logging.Logger
import app.alarm.NotificationOptions
import app.background.AppHost
import app.location.LocationDelta
import app.location.LocationInfo
import app.location.LocationRepository
import app.location.LocationSelector
import app.navigation.MainIntents
import app.notify.WidgetTheme
import app.ui.intent.AlarmScheduler
import app.ui.intent.NotificationChannels
import app.ui.intent.PendingIntentFactory
import app.util.BuildFlags
import app.util.Clock
import app.weather3.MomentWeather
import app.widget3.RemoteViewsUtils
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.widget.RemoteViews
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import debug.Assert
import i18n.Localizer
import analytics.Analytics
import report.ErrorReporter
import config.FeatureFlags
import time.TimeUtils
import app.time.MathUtils
import app.init.AppInitializer
import app.util.CacheBuster
import rs.core.MpLogger
import rs.core.RsError
import rs.core.d
import rs.core.p
import rs.core.event.DeltaEvent
import sun.SunTimes
import yo.app.R
import yo.core.options.AppOptions
import yo.lib.mp.model.YoModel
import java.util.concurrent.TimeUnit

/**
 * The context is used for alarms, broadcasts, notifications, drawable lookup and WorkManager.
 */
class RainNotificationController(private val context: Context) {
    private val locationSettings = AppHost.model.locationManager
    /**
     * Set by runTestCheck. While it is true, isCheckDueToday returns true, isInSilenceHours
     * returns false, forecast change events are ignored and checkForRain shows error toasts.
     * checkForRain clears it 5 seconds after posting a notification.
     */
    private var testMode = false
    /**
     * Only read by isInSilenceHours, which returns false while this is true.
     */
    private var silenced = false
    /**
     * Home id captured in start(). onLocationChanged fills it once, when a home id first appears,
     * and schedules the first check at that moment.
     */
    private var lastLocationId: String? = null
    private val handler: Handler = AppRuntime.instance.mainHandler
    /**
     * Non-null exactly while the screen-on receiver is registered. updateControllerState treats it
     * as the marker that the enabled state is already armed.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Changed only through setRunning. startRainCheck refuses to enqueue work while it is true.
     */
    private var running = false
    private var started = false
    /**
     * A selector of its own for the home location, so runTestCheck can point it elsewhere for one
     * check. Its compute controller is enabled here, and forecast changes call onForecastChanged
     * for the controller's whole life.
     */
    private val session = LocationSelector(locationSettings, "rainNotification").apply {
        selectLocationDefault("#home")
        val controller = computeController
        controller.enabled = true
        controller.forecast.changeEvents.add(::onForecastChanged)
    }

    /**
     * Priority is thunderstorm, then hail, then rain. buildNotificationText uses it for the
     * secondary titles after the headline.
     */
    private fun getTitleForForecast(weather: MomentWeather): String {
        if (weather.sky.thunderstorm.getHave()) {
            return Localizer.translate("Thunderstorm")
        }
        if (weather.sky.precipitation.isHail()) {
            return Localizer.translate("Hail")
        }
        return Localizer.translate("Rain")
    }

    /**
     * Every check path returns early when no fixed home id is set.
     */
    private fun hasLocation(): Boolean {
        return locationSettings.fixedHomeId != null
    }

    /**
     * A forecast update re-runs checkForecastChanged, which withdraws the notification once no
     * rain remains. It is skipped in test mode.
     */
    private fun onForecastChanged(e: Any?) {
        p("RainNotificationController", "onForecastChanged")
        if (testMode) return
        checkForecastChanged()
    }

    private fun onLocationChanged(e: DeltaEvent) {
        if (!hasLocation()) {
            return
        }
        // The delta must be a LocationDelta; any other type throws ClassCastException here.
        val manager = e.delta as LocationDelta
        if (manager.isHomeChanged) {
            checkForecastChanged()
            val settings = locationSettings
            // True only the first time a home id appears after start() ran with no home. Later
            // home changes do not reschedule from here.
            if (lastLocationId == null && settings.fixedHomeId != null) {
                lastLocationId = settings.fixedHomeId
                scheduleNextCheck()
            }
        }
    }

    /**
     * Any option change re-evaluates whether the feature is enabled.
     */
    private fun onSettingsChanged(e: Any?) {
        updateControllerState()
    }

    private fun onScreenOn() {
        p("RainNotificationController", "onScreenOn:")
        startRainCheck("screenOn")
    }

    /**
     * The gates run in a fixed order: started, home known, first run, already checked today,
     * silence hours, already running. Only when all pass is work enqueued.
     */
    private fun startRainCheck(reason: String) {
        p("RainNotificationController", "onStartRainCheck: $reason")
        reportTvMisuse()
        if (!started) {
            return
        }
        if (!hasLocation()) {
            return
        }
        // Computed before the first-run branch. On the first run rainCheckTime is 0, so this is
        // false, and the branch below only stores the current time. The first real check therefore
        // happens on a later calendar day.
        val isDue: Boolean = isCheckDueToday()
        val options = AppOptions
        if (options.rainCheckTime == 0L) {
            options.rainCheckTime = System.currentTimeMillis()
            return
        }
        if (!isDue) {
            Logger.info("RainNotificationController", "onStartRainCheck: rain check already performed today")
            return
        }
        if (isInSilenceHours()) {
            Logger.info("RainNotificationController", "Rain checks NOT allowed during silence hours")
            return
        }
        if (running) {
            Logger.info("RainNotificationController", "onStartRainCheck: already running")
            return
        }
        // Runs before enqueueing because enqueueRainCheck uses ExistingWorkPolicy.KEEP. Under
        // KEEP, a still pending "rain_check" chain would make the new request a no-op.
        RainWeatherUpdateWorker.cancel(context)
        enqueueRainCheck(1000L, reason)
    }

    /**
     * Becoming a TV stops the controller. Leaving TV mode does not restart it.
     */
    private fun onTvStatusChange(isTv: Boolean) {
        p("RainNotificationController", "onTvStatusChange: $isTv, started=$started")
        if (isTv && started) {
            stop()
        }
    }

    private fun registerScreenReceiver() {
        if (FeatureFlags.screenReceiverEnabled) {
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_SCREEN_ON)
            val instance = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    onScreenOn()
                }
            }
            receiver = instance
            context.registerReceiver(instance, filter, 2)
        }
    }

    /**
     * Only reports the misuse; callers go on running.
     */
    private fun reportTvMisuse() {
        if (DeviceFlags.isTv) {
            ErrorReporter.report(IllegalStateException("Rain notification NOT allowed on TV"))
        }
    }

    /**
     * Works in home-local time. Example with sunrise at 6.5: at 05:00, with a check due, the alarm
     * lands at a random moment between 06:30 and 08:30. At 09:00, with a check due, it fires in 10
     * seconds. After a check, or after noon, it lands between 06:30 and 08:30 tomorrow.
     */
    private fun scheduleAutomaticCheck() {
        val nextCheckTime: Long
        val now = getNowMillis()
        val nowHour = TimeUtils.getHour(now).toFloat()
        if (isCheckDueToday() && nowHour < 12.0f) {
            if (nowHour >= SunTimes.sunriseHour()) {
                // Between sunrise and noon: check again in a few seconds.
                nextCheckTime = now + 10000
            } else {
                // Random moment within two hours after sunrise
                val checkAt = TimeUtils.setHours(now, SunTimes.sunriseHour())
                // A uniform random offset in [0, 2 hours), in milliseconds.
                val randomHours = (Math.random() * 2 * 3600000L).toLong()
                nextCheckTime = checkAt + randomHours
            }
        } else {
            // Moves one day ahead, then sets the clock to sunrise, giving tomorrow's sunrise in
            // local time.
            val checkAt = TimeUtils.setHours(now + 86400000L, SunTimes.sunriseHour())
            val randomHours = (Math.random() * 2 * 3600000L).toLong()
            nextCheckTime = checkAt + randomHours
        }
        // The delay is taken between two local-frame values. Adding it to Clock.now() yields a
        // real wall-clock alarm time without converting time zones.
        val delay = nextCheckTime - now
        val alarmGmt = Clock.now() + delay

        val logString = String.format("now=%s, checkAt=%s, alarmGmt=%s",
            TimeUtils.formatTime(now), TimeUtils.formatTime(nextCheckTime),
            TimeUtils.formatTime(alarmGmt))
        if (BuildFlags.isDebug) p("RainNotificationController", "scheduleAutomaticCheck: $logString")
        val pendingIntent = buildPendingIntent(context)
        AlarmScheduler.setExactAlarm(context, alarmGmt, pendingIntent)
    }

    /**
     * Runs only before local noon. At 12:00 or later no cancel alarm is set.
     */
    private fun scheduleNotificationCancel() {
        val hour = TimeUtils.getHour(getNowMillis())
        if (hour >= 12) {
            return
        }
        val alarmManager = (context.getSystemService(Context.ALARM_SERVICE)) as AlarmManager
        val intent = Intent(context, CancelNotificationReceiver::class.java)
        // Request code 35 keeps this intent apart from the content intent (34) and the check alarm
        // (40).
        val flags = PendingIntent.FLAG_UPDATE_CURRENT
        val pendingIntent = PendingIntentFactory.getBroadcastIntent(context, 35, intent, flags)
        var gmt = getCancelDelayTime()
        // getCancelDelayTime is in the local frame, so it is converted with the home time zone
        // before use as an RTC time.
        gmt = TimeUtils.localToGmt(gmt, getWeatherSettings().getTimeZone())
        if (BuildFlags.TRACE) p("RainNotificationController", "scheduleNotificationCancel: after " + MathUtils.formatDuration((gmt - System.currentTimeMillis()) / 1000))
        // RTC does not wake the device; the cancel runs at the next wakeup after noon.
        alarmManager.set(AlarmManager.RTC, gmt, pendingIntent)
    }

    /**
     * Builds a custom RemoteViews layout. It also sets the content title and text, which carry the
     * same strings as the layout.
     */
    private fun postNotification(title: String, bottom: String, iconResId: Int) {
        p("RainNotificationController", "showNotification: $title, $bottom")
        val alarmManager = (context.getSystemService(Context.NOTIFICATION_SERVICE)) as NotificationManager
        val channelIdentifier = "warnings"
        val builder = NotificationCompat.Builder(context, channelIdentifier)
        builder.setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        builder.setAutoCancel(true)
        // Called on every post, with low importance, for the "warnings" channel the builder uses.
        NotificationChannels.createChannel(
            context, channelIdentifier,
            Localizer.translate("Umbrella reminder"),
            Localizer.translate("Rain warning in the morning"),
            NotificationManagerCompat.IMPORTANCE_LOW
        )
        builder.setChannelId(channelIdentifier)
        builder.setSmallIcon(R.drawable.ic_umbrella_white600_48dp)
        if (Assert.supportsGroups()) {
            builder.setGroup("rain")
            builder.setGroupSummary(true)
        }
        val views = RemoteViews(context.packageName, R.layout.rain_notification)
        val theme = WidgetTheme.fromThemeId(NotificationOptions.theme)
        val backgroundColor = theme.backgroundColor
        if (backgroundColor != null) {
            RemoteViewsUtils.setBackgroundColor(views, R.id.background, backgroundColor.toInt())
        }
        // The extra umbrella icon is shown only below Android 12 (API level S).
        val showIcon = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        RemoteViewsUtils.setVisibleOrGone(views, R.id.icon, showIcon)
        if (showIcon) {
            views.setImageViewResource(R.id.icon, R.drawable.umbrella_blue_fixed)
        }
        views.setImageViewResource(R.id.weather_icon, iconResId)
        views.setTextViewText(R.id.top, title)
        val textColor = theme.textColor
        if (textColor != null) {
            views.setTextColor(R.id.top, textColor.toInt())
        }
        val intent = MainIntents.createMainIntent(context)
        intent.addCategory("rain_notification")
        // Opening the notification passes the home id to the main screen.
        intent.putExtra("locationId", locationSettings.getHomeId())
        builder.setContentIntent(PendingIntentFactory.getActivityIntent(context, 34, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        // The bottom line and its accent colour are applied only when there is text.
        if (!TextUtils.isEmpty(bottom)) {
            views.setTextViewText(R.id.bottom, bottom)
            val accentColor = theme.accentColor
            if (accentColor != null) {
                views.setTextColor(R.id.bottom, accentColor.toInt())
            }
        }
        builder.setContent(views)
        builder.setContentTitle(title)
        builder.setContentText(bottom)
        val notification: Notification = builder.build()
        // The fixed id 32 means a later post replaces the previous reminder.
        alarmManager.notify(32, notification)
        Analytics.logEvent("morning_rain_notification", null)
    }

    /**
     * The loop starts at index 1 and finds the first non-zero timestamp. If that is index 1 and a
     * later one is non-zero too, no time label is added. Example: timestamps [x, t1, 0, t3] gives
     * no label, but [x, 0, t2, t3] labels from t2. The bottom text reads e.g. "In the evening.
     * Chance 45%. <place>".
     */
    private fun showNotification(cache: ForecastCache) {
        p("RainNotificationController", "showNotification")
        val msg = buildNotificationText(cache)
        val textBuilder = StringBuilder()
        val count = cache.timestamps.size
        var i = -1
        var index = 1
        while (index < count) {
            val timestamp = cache.timestamps[index]
            if (timestamp != 0L) {
                if (i == -1) {
                    i = index
                } else if (i <= 1) {
                    i = -1
                    break
                }
            }
            index += 1
        }
        if (i != -1) {
            val timeStamp = cache.timestamps[i]
            textBuilder.append(getTimeOfDayLabel(timeStamp))
        }
        val forecast = checkNotNull(cache.morningForecast)
        val morningProbability = forecast.sky.precipitation.probability
        if (!morningProbability.isNaN()) {
            // Probability is a 0..1 fraction, so 0.45 becomes 45.
            val percentage = Math.round(morningProbability * 100.0f)
            Logger.info("RainNotificationController", "showNotification: prob=%d", percentage)
            if (textBuilder.isNotEmpty()) textBuilder.append(". ")
            textBuilder.append(Localizer.format("Chance {0}%", percentage.toString()))
        }
        if (textBuilder.isNotEmpty()) textBuilder.append(". ")
        // The place name is always the last part of the bottom text.
        textBuilder.append(getWeatherSettings().displayName)
        val bottom = textBuilder.toString()
        val iconResId = getIconResId(forecast)
        this.postNotification(msg, bottom, iconResId)
    }

    private fun unregisterScreenReceiver() {
        val instance = receiver ?: return
        context.unregisterReceiver(instance)
        receiver = null
    }

    /**
     * When enabled and started, it schedules the alarm and registers the receiver once. When
     * disabled or stopped, it withdraws the notification and tears down the alarm, the worker and
     * the receiver.
     */
    private fun updateControllerState() {
        val enabled = NotificationOptions.rainOptions.isEnabled
        p("RainNotificationController", "updateControllerState: enabled=$enabled, started=$started")
        if (enabled && started) {
            // Returns without rescheduling when already armed. With the screen receiver off,
            // receiver stays null, so each option change schedules the alarm again.
            if (receiver != null) {
                return
            }
            if (hasLocation()) {
                scheduleNextCheck()
            }
            registerScreenReceiver()
        } else {
            cancelNotification()
            // With the screen receiver on, alarm, worker and receiver teardown runs only if the
            // enabled branch registered a receiver earlier; with it off, teardown always runs.
            if (receiver == null && FeatureFlags.screenReceiverEnabled) {
                return
            }
            cancelAutomaticCheck()
            RainWeatherUpdateWorker.cancel(context)
            unregisterScreenReceiver()
        }
    }

    /**
     * Withdraws the notification through a "cancel" broadcast to CancelNotificationReceiver, the
     * same receiver the noon alarm targets.
     */
    private fun cancelNotification() {
        d("RainNotificationController", "cancelNotification")
        val intent = Intent(context, CancelNotificationReceiver::class.java)
        intent.setAction("cancel")
        context.sendBroadcast(intent)
    }

    /**
     * buildPendingIntent produces an equal intent with request code 40, so this cancels the alarm
     * scheduleAutomaticCheck set.
     */
    private fun cancelAutomaticCheck() {
        val pendingIntent = buildPendingIntent(context)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }

    /**
     * Storing now makes isCheckDueToday false until the day of year changes, so scheduleNextCheck
     * picks tomorrow's sunrise window.
     */
    private fun onRainCheckFinished() {
        d("RainNotificationController", "doAfterRainCheckFinished")
        val options = AppOptions
        options.rainCheckTime = System.currentTimeMillis()
        scheduleNextCheck()
    }

    /**
     * An empty slot takes the new weather. A new weather with NaN (unknown) probability always
     * replaces the slot. A stored NaN is kept. Otherwise the strictly higher probability wins, so
     * new 0.3 against stored 0.5 keeps 0.5, and ties keep the stored one.
     */
    private fun keepHigherProbability(cache: ForecastCache, index: Int, weather: MomentWeather) {
        val probability = weather.sky.precipitation.probability
        val weather2 = cache.forecasts[index]
        if (weather2 == null) {
            cache.forecasts[index] = weather
            return
        }
        val probability2 = weather2.sky.precipitation.probability
        if (probability.isNaN()) {
            cache.forecasts[index] = weather
            return
        }
        if (probability2.isNaN() || probability <= probability2) {
            return
        }
        cache.forecasts[index] = weather
    }

    /**
     * Merges current weather into today's upcoming intervals. Without forecast intervals only the
     * current moment counts, and no error is set.
     */
    private fun collectRainForecast(): ForecastCache {
        val currentRain = collectCurrentRain()
        val controller = session.computeController
        if (!controller.forecast.hasIntervals()) {
            return currentRain
        }
        val upcomingRain = collectUpcomingRain()
        val morningForecast = currentRain.morningForecast
        if (morningForecast != null) {
            val index = ForecastCache.getPrecipitationType(morningForecast)
            val upcoming = upcomingRain.forecasts[index]
            val probability = morningForecast.sky.precipitation.probability
            val upcomingProbability = upcoming?.sky?.precipitation?.probability ?: Float.NaN
            // The current moment takes its type's slot and morningForecast when either probability
            // is unknown, or the upcoming one is lower. Example: current 0.6 against upcoming 0.4
            // takes it; against 0.7 it does not.
            if (probability.isNaN() || upcomingProbability.isNaN() || upcomingProbability < probability) {
                upcomingRain.morningForecast = morningForecast
                upcomingRain.forecasts[index] = morningForecast
            }
            if (upcomingRain.timestamps[0] == 0L) {
                upcomingRain.resetTimestamps()
            }
        }
        // The error is set only when no morning forecast remains; checkForRain shows it as a toast
        // in test mode.
        if (upcomingRain.morningForecast == null) {
            upcomingRain.error = RsError("error", "rain not found")
        }
        return upcomingRain
    }

    /**
     * The current moment counts only if it has weather and shows rain, hail or a thunderstorm.
     */
    private fun collectCurrentRain(): ForecastCache {
        val cache = ForecastCache()
        val weather = session.computeController.current.moment
        val precipitation = weather.sky.precipitation
        if (weather.hasWeather && (precipitation.isRain() || precipitation.isHail() || weather.sky.thunderstorm.getHave())) {
            cache.morningForecast = weather
        }
        return cache
    }

    /**
     * Scans intervals from the one containing now up to the index for 23:59 local today, with an
     * exclusive end. If now falls outside all intervals, the scan starts at 0.
     */
    private fun collectUpcomingRain(): ForecastCache {
        val cache = ForecastCache()
        val controller = session.computeController
        val tList = controller.forecast.getIntervals()
        val nowMillis = TimeUtils.now()
        val offset = getWeatherSettings().getTimeZone()
        var findIndex = controller.forecast.findIndex(nowMillis)
        if (findIndex == -1) {
            findIndex = 0
        }
        val findIndex2 = controller.forecast.findIndex(TimeUtils.localToGmt(TimeUtils.setHours(getNowMillis(), 23.99f), offset))
        for (i in findIndex until findIndex2) {
            val period = tList[i]
            val weather = period.weather
            val index = ForecastCache.getPrecipitationType(weather)
            if (index == -1) continue
            val probability = weather.sky.precipitation.probability
            // Intervals qualify at 20% or more, or when their probability is unknown.
            if (probability.isNaN() || probability >= 0.2f) {
                keepHigherProbability(cache, index, weather)
                // Slot 0 also collects the highest-probability interval across all precipitation
                // types.
                keepHigherProbability(cache, 0, weather)
                var at = TimeUtils.toLocalTime(period.startMs, getWeatherSettings().getTimeZone())
                val index2 = ForecastCache.getDayPartIndex(at)
                // Stored in local time. Each day-part slot keeps the latest qualifying interval
                // start, since later ones overwrite it.
                cache.timestamps[index2] = at
            }
        }
        return cache
    }

    /**
     * Local midnight plus 12 hours, which is noon in the home time zone.
     */
    private fun getCancelDelayTime(): Long {
        return TimeUtils.startOfDay(getNowMillis()) + 43200000L
    }

    private fun getIconResId(weather: MomentWeather): Int {
        val index = AppHost.model.locationCache.pickIcon(weather, false)
        // When pickIcon finds no match (-1), the app icon drawable is used instead. getIdentifier
        // returns 0 for an unknown name.
        val id = if (index != -1) "weather_icons_color_large_" + CacheBuster.formatNumber(index) else "ic_yowindow"
        return context.resources.getIdentifier(id, "drawable", context.packageName)
    }

    /**
     * Wall-clock time shifted into the home time zone. TimeUtils.getHour and setHours are applied
     * to values in this frame.
     */
    private fun getNowMillis(): Long {
        val info = getWeatherSettings()
        return TimeUtils.nowLocal(info.getTimeZone())
    }

    private fun getWeatherSettings(): LocationInfo {
        return LocationRepository.requireById(locationSettings.getHomeId())
    }

    private fun getHeadline(weather: MomentWeather): String {
        if (weather.sky.thunderstorm.getHave()) {
            return Localizer.translate("Thunderstorm expected")
        }
        if (weather.sky.precipitation.isHail()) {
            return Localizer.translate("Hail expected")
        }
        return Localizer.translate("Rain expected")
    }

    /**
     * Starts with the headline for morningForecast, then appends ". " and a title for each other
     * slot. It skips empty slots and the morningForecast object itself, and skips slot 1 when
     * morningForecast equals nightForecast.
     */
    private fun buildNotificationText(cache: ForecastCache): String {
        val sb = StringBuilder()
        val forecast = checkNotNull(cache.morningForecast)
        sb.append(getHeadline(forecast))
        val n = cache.forecasts.size
        for (i in 0 until n) {
            val weather: MomentWeather? = cache.forecasts[i]
            if (weather == null || weather == cache.morningForecast || i == 1 && cache.morningForecast == cache.nightForecast) continue
            sb.append(". ")
            sb.append(getTitleForForecast(weather))
        }
        return sb.toString()
    }

    /**
     * Day-part indexes map as 0 morning, 1 daytime, 2 evening, and anything else night.
     */
    private fun getTimeOfDayLabel(gmt: Long): String {
        val i = ForecastCache.getDayPartIndex(gmt)
        return when {
            i == 0 -> Localizer.translate("In the morning")
            i == 1 -> Localizer.translate("During the daytime")
            i == 2 -> Localizer.translate("In the evening")
            else -> Localizer.translate("At night")
        }
    }

    /**
     * Compares day-of-year only. A last check on day 100 with today being day 101 is due. A
     * rainCheckTime of 0 (never checked) is never due.
     */
    fun isCheckDueToday(): Boolean {
        if (testMode) {
            // for debugging purposes
            return true
        }
        var options = AppOptions
        var rainCheckTime = options.rainCheckTime
        if (rainCheckTime == 0L) {
            return false
        }
        val day1 = TimeUtils.getDayOfYear(System.currentTimeMillis())
        val day2 = TimeUtils.getDayOfYear(rainCheckTime)
        return day1 != day2
    }

    fun isTestMode(): Boolean {
        return testMode
    }

    /**
     * Alarm entry point; it goes through startRainCheck's full gating.
     */
    fun onAutomaticCheckAlarm() {
        p("RainNotificationController", "onAutomaticCheckAlarm:")
        reportTvMisuse()
        if (!started) {
            return
        }
        startRainCheck("auto")
    }

    /**
     * Does nothing unless the rain option is enabled and the controller is started.
     */
    fun scheduleNextCheck() {
        reportTvMisuse()
        if (!NotificationOptions.rainOptions.isEnabled || !started) {
            return
        }
        scheduleAutomaticCheck()
    }

    fun setRunning(value: Boolean) {
        running = value
    }

    /**
     * Subscriptions are added before updateControllerState, so the first arming already sees the
     * current home id.
     */
    fun start() {
        p("RainNotificationController", "start")
        started = true
        check(!FeatureFlags.isRainNotificationBlocked())
        DeviceFlags.tvStatus.add(::onTvStatusChange)
        YoModel.options.onChange.add(::onSettingsChanged)
        lastLocationId = locationSettings.fixedHomeId
        locationSettings.changeSignal.add(::onLocationChanged)
        updateControllerState()
    }

    /**
     * started is cleared first, so updateControllerState takes the teardown branch.
     */
    fun stop() {
        p("RainNotificationController", "stop")
        started = false
        DeviceFlags.tvStatus.remove(::onTvStatusChange)
        YoModel.options.onChange.remove(::onSettingsChanged)
        locationSettings.changeSignal.remove(::onLocationChanged)
        updateControllerState()
    }

    /**
     * Throws when not started and does nothing unless MpLogger.rd is set. Otherwise it points the
     * session at the selected location and skips the daily and silence-hour gates.
     */
    fun runTestCheck() {
        if (!started) {
            throw Error("Controller NOT started")
        }
        if (!MpLogger.rd) {
            return
        }
        val locationId = locationSettings.selectedId
        session.selectLocationDefault(locationId)
        testMode = true
        RainWeatherUpdateWorker.cancel(context)
        enqueueRainCheck(1000L, "test")
    }

    /**
     * Whether or not rain is found, the check time is recorded and the next alarm scheduled.
     */
    fun checkForRain() {
        p("RainNotificationController", "checkForRain")
        val startAt = Clock.now()
        val cache = collectRainForecast()
        Logger.info("RainNotificationController", "checkForRain: find rain finished in %d ms", System.currentTimeMillis() - startAt)
        if (testMode) {
            cache.error?.message?.let {
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            }
        }
        if (cache.morningForecast == null) {
            p("RainNotificationController", "checkForRain: no rain found")
            onRainCheckFinished()
            return
        }
        showNotification(cache)
        scheduleNotificationCancel()
        if (testMode) {
            // Restores the home location at once, but keeps test mode for 5 more seconds.
            session.selectLocationDefault("#home")
            handler.postDelayed({ testMode = false }, 5000L)
        }
        onRainCheckFinished()
    }

    /**
     * Can only withdraw a posted notification when rain is gone; it never posts one.
     */
    fun checkForecastChanged() {
        p("RainNotificationController", "checkForecastChanged")
        if (!hasLocation()) {
            return
        }
        AppInitializer.ensureInitialized()
        val cache = collectRainForecast()
        if (cache.morningForecast == null) {
            p("RainNotificationController", "checkForecastChanged: no rain found")
            cancelNotification()
            return
        }
    }

    /**
     * Checks may run only from 06:00 to 11:59 local. Hour 11 is allowed; hour 12 is silenced.
     */
    fun isInSilenceHours(): Boolean {
        if (testMode || silenced) {
            return false
        }
        val hour = TimeUtils.getHour(getNowMillis())
        return hour < 6 || hour >= 12
    }

    /**
     * Chains RainWeatherUpdateWorker and then RainNotificationWorker under the unique name
     * "rain_check". The chain needs a network connection, retries with exponential backoff
     * starting at 5 minutes, and is enqueued only when FeatureFlags.workEnabled is true.
     */
    fun enqueueRainCheck(delay: Long, reason: String) {
        p("RainNotificationController", "enqueue: after " + (delay / 1000) + " sec")
        val instance = WorkManager.getInstance(context)
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build()
        val inputData = Data.Builder()
            .putString("reason", reason).build()
        val build = OneTimeWorkRequest.Builder(RainWeatherUpdateWorker::class.java)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .setInputData(inputData)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5L, TimeUnit.MINUTES)
            .build()
        if (FeatureFlags.workEnabled) {
            val rainCheckContinuation = instance.beginUniqueWork("rain_check", ExistingWorkPolicy.KEEP, build)
            rainCheckContinuation.then(OneTimeWorkRequest.Builder(RainNotificationWorker::class.java).build()).enqueue()
        }
    }

    val computeSession: LocationSelector
        get() = session

    companion object {
        /**
         * A fixed package, receiver and request code 40 give the same PendingIntent each time, so
         * FLAG_UPDATE_CURRENT reuses it and cancelAutomaticCheck can match it.
         */
        private fun buildPendingIntent(context: Context): PendingIntent {
            val broadcastIntent = Intent(context, CheckAlarmReceiver::class.java)
            broadcastIntent.setPackage(context.packageName)
            val flags = PendingIntent.FLAG_UPDATE_CURRENT
            val requestCode = 40
            return PendingIntentFactory.getBroadcastIntent(context, requestCode, broadcastIntent, flags)
        }
    }
}
