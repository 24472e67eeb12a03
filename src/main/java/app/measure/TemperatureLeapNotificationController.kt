package app.measure

import analytics.Analytics
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.alarm.NotificationOptions
import app.background.AppHost
import app.location.LocationRepository
import app.location.LocationSelector
import app.navigation.MainIntents
import app.notify.WidgetTheme
import app.ui.intent.NotificationChannels
import app.ui.intent.PendingIntentFactory
import config.FeatureFlags
import i18n.Localizer
import rs.core.p
import time.TimeUtils
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import java.util.concurrent.TimeUnit

/**
 * The controller of the temperature-leap notification ("Warming expected tomorrow", built by LeapInfoBuilder). The
 * host makes it once loaded and starts it unless background work is off, in which case it cancels the check. start()
 * schedules the check, the unique work "temperature_change_check" (TemperatureLeapWorker, once a day), which loads
 * the home location's weather as the rain check does; the forecast temperature now and at the same time tomorrow
 * then differ by at least the remote config's "temperature_leap_threshold" degrees for a leap (README).
 */
class TemperatureLeapNotificationController(private val context: Context) {
    val location = LocationSelector(AppHost.model.locationManager, "temperatureLeap").apply {
        selectLocationDefault("#home")
        computeController.enabled = true
    }

    fun start() {
        val request = PeriodicWorkRequest.Builder(TemperatureLeapWorker::class.java, 1, TimeUnit.DAYS)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build()
        if (FeatureFlags.workEnabled) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("temperature_change_check", ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }

    /** Main thread, after the worker's load: posts the notification when tomorrow's temperature leaps. */
    fun checkForLeap() {
        if (!NotificationOptions.temperatureLeapOptions.isEnabled) return
        val forecast = location.computeController.forecast
        val now = TimeUtils.now()
        val today = forecast.getIntervalAt(now)?.let { ValueExtractor.extractValue(it) }
        val tomorrow = forecast.getIntervalAt(now + TimeUtils.DAY)?.let { ValueExtractor.extractValue(it) }
        p("TemperatureLeapNotificationController", "checkForLeap: today=$today, tomorrow=$tomorrow")
        if (today == null || tomorrow == null) return
        // Tomorrow's value first: LeapInfoBuilder tells of the span's start, against its end.
        val span = Span(now + TimeUtils.DAY, tomorrow, now, today)
        if (span.valueDelta < YoModel.remoteConfig.getLongParameter(YoRemoteConfig.TEMPERATURE_LEAP_THRESHOLD)) return
        val info = LocationRepository.requireById(checkNotNull(location.getResolvedId()))
        val builder = LeapInfoBuilder()
        builder.setSource(span)
        builder.setCityName(info.getName().orEmpty())
        builder.setThreshold(info.getTimeZone() * TimeUtils.HOUR)
        showNotification(builder.buildInfo())
    }

    private fun showNotification(leap: LeapInfo) {
        val channelId = "temperature_notification"
        NotificationChannels.createChannel(context, channelId, Localizer.translate("Sudden warming or cooling"), null,
            NotificationManagerCompat.IMPORTANCE_DEFAULT)
        val views = RemoteViews(context.packageName, R.layout.rain_notification)
        val theme = WidgetTheme.fromThemeId(NotificationOptions.theme)
        theme.backgroundColor?.let { views.setInt(R.id.background, "setBackgroundColor", it.toInt()) }
        views.setImageViewResource(R.id.icon, leap.getCurrentTemp())
        views.setTextViewText(R.id.top, leap.getTopText())
        views.setTextViewText(R.id.bottom, leap.getBottomText())
        theme.textColor?.let { views.setTextColor(R.id.top, it.toInt()) }
        theme.accentColor?.let { views.setTextColor(R.id.bottom, it.toInt()) }
        val intent = MainIntents.createMainIntent(context)
        intent.addCategory("temperature_leap_notification")
        intent.putExtra("locationId", location.getResolvedId())
        val builder = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(leap.getReferenceTemp())
            .setColor(leap.getTimestamp())
            .setAutoCancel(true)
            .setContent(views)
            .setContentTitle(leap.getTopText())
            .setContentText(leap.getBottomText())
            .setSubText(leap.getTimeText())
            .setContentIntent(PendingIntentFactory.getActivityIntent(context, 36, intent, PendingIntent.FLAG_UPDATE_CURRENT))
        // Id 33: the landscapes' is 31, the rain's 32, the alerts' 34.
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(33, builder.build())
        Analytics.logEvent("temperature_leap_notification", null)
    }
}
