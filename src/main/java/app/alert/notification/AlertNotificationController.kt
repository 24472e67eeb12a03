/*
 * Keeps one system notification in step with the severe weather alerts of the home location.
 * start() selects the home location, subscribes checkHomeAlerts to alert report changes and to
 * alert storage changes, then runs it once. Each run first forgets or cancels the remembered alert
 * if its notification is gone, or if it has expired, been muted or been dismissed. It then picks a
 * qualifying alert from the report and either shows it through showNotification or cancels the
 * notification. The notification id 34 and the activeAlert field are the state these methods
 * share.
 */
package app.alert.notification

import analytics.Analytics
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import app.alarm.NotificationOptions
import app.location.LocationSelector
import app.navigation.MainIntents
import app.notify.WidgetTheme
import app.ui.intent.NotificationChannels
import app.ui.intent.PendingIntentFactory
import app.util.AppContextHolder
import app.weather3.WeatherManager
import app.weather3.WeatherRules
import app.widget3.RemoteViewsUtils
import config.FeatureFlags
import debug.Assert
import i18n.Localizer
import rs.core.log
import rs.core.logTagged
import alerts.AlertReport as WeatherAlertReport
import alerts.WeatherAlert
import yo.app.R
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ui.AndroidImages

class AlertNotificationController() {
    /**
     * Set only in start(); checkHomeAlerts and showNotification read it, so running them before
     * start() throws UninitializedPropertyAccessException.
     */
    private lateinit var location: LocationSelector
    /**
     * Resolved on first use, through the context supplied by AppContextHolder.
     */
    private val notificationManagerLazy = lazy {
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    val context: Context
        get() = AppContextHolder.getContext()
    val notificationManager: NotificationManager get() = notificationManagerLazy.value
    /**
     * The alert last posted under id 34, or null; it is cleared once the system no longer lists
     * that notification, for example after the user swipes it away.
     */
    private var activeAlert: WeatherAlert? = null

    /**
     * Handles alerts for the home location
     * 1) allow only severe alerts
     * 2) show native notification window
     * 3) mark alerts as notified
     */
    private fun checkHomeAlerts() {
        if (!NotificationOptions.alertsOptions.isEnabled) return
        if (!YoModel.locationManager.isStarted()) return
        val hasNotification = hasActiveNotification()
        // A notification that is no longer posted leaves nothing to cancel, so the remembered
        // alert is dropped before the cleanup below.
        if (!hasNotification) {
            activeAlert = null
        }
        // Local copy so the null check smart-casts.
        val activeAlert = activeAlert
        if (activeAlert != null) {
            val info = WeatherManager.alertStorage.getAlert(activeAlert.id)
            // A null info means storage has no record for the alert; then only expiry can cancel
            // the notification.
            if (activeAlert.isExpired || info?.isMuted() == true || info?.isDismissed() == true) {
                // 34 is the id of the alert notification
                notificationManager.cancel(34)
                this.activeAlert = null
            }
        }

        // A null report leaves notifyAlert null, which cancels the notification further down.
        val alertReport = location.computeController.alertReport
        log("checkHomeAlerts(), alertReport...\n" + alertReport)
        var notifyAlert: WeatherAlert? = null
        if (alertReport != null) {
            // The loop never breaks, so the last qualifying alert in report order wins; with
            // severe alerts A then B, B is shown.
            for (alert in alertReport.alerts) {
                val info = WeatherManager.alertStorage.getAlert(alert.id)
                // Keeps alerts that compare at or above "severe", are not expired, and are not
                // muted or dismissed; a missing storage record counts as neither muted nor
                // dismissed.
                if (WeatherRules.compareSeverities(alert.severity, "severe") >= 0 &&
                    !alert.isExpired &&
                    info?.isMuted() != true &&
                    info?.isDismissed() != true
                ) {
                    notifyAlert = alert
                }
            }
        }
        if (notifyAlert != null) {
            // Falls back to the generic icon for the alert's severity when the alert's own icon
            // has no image.
            val icon = AndroidImages.getOrNull(notifyAlert.icon)
                ?: AndroidImages.get(WeatherRules.alertIcon(notifyAlert.severity))
            // Stores the alert and marks it notified before the notification is posted.
            WeatherManager.alertStorage.upsertAlert(notifyAlert).setNotified(true)
            this.activeAlert = notifyAlert
            showNotification(notifyAlert.title, notifyAlert.text, icon)
        } else {
            notificationManager.cancel(34)
        }
    }

    private fun hasActiveNotification(): Boolean {
        // Android lists only the notifications this app has posted, so a match on id 34 means the
        // alert notification is still showing.
        val notifications = notificationManager.getActiveNotifications()
        for (notification in notifications) {
            if (notification.id == 34) return true
        }
        return false
    }

    private fun onHomeAlertReportChange(report: WeatherAlertReport?) {
        // The report argument is not used; the check rereads the current report from the location.
        this.checkHomeAlerts()
    }

    private fun onAlertInfoChange() {
        this.checkHomeAlerts()
    }

    private fun showNotification(caption: String, message: String, iconId: Int) {
        logTagged("AlertNotificationController", "showNotification: $caption, $message")
        val notificationLayoutId = R.layout.alert_notification
        // Auto-cancel removes the notification when it is tapped, and hasActiveNotification then
        // reports it gone.
        val builder = NotificationCompat.Builder(context, "alerts")
            .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
        // On Android 8 and later a notification is only shown if its channel exists, so the
        // channel is set up before the notification is posted.
        NotificationChannels.createChannel(context, "alerts", Localizer.translate("Severe weather alerts"), null, NotificationManager.IMPORTANCE_DEFAULT)
        builder.setChannelId("alerts")
        builder.setSmallIcon(iconId)
        // Group and summary flags are set only when Assert.supportsGroups() allows them.
        if (Assert.supportsGroups()) {
            builder.setGroup("alert")
            builder.setGroupSummary(true)
        }
        val notificationView = RemoteViews(context.getPackageName(), notificationLayoutId)
        val theme = NotificationOptions.theme
        val widgetTheme = WidgetTheme.fromThemeId(theme)
        // Each theme colour is optional; a null colour keeps the layout's own colour.
        widgetTheme.backgroundColor?.let {
            RemoteViewsUtils.setBackgroundColor(notificationView, R.id.background, it.toInt())
        }
        notificationView.setTextViewText(R.id.top, caption)
        widgetTheme.textColor?.let {
            notificationView.setTextColor(R.id.top, it.toInt())
        }

        // Tapping opens the main screen, tagged with the alert category and the id of the resolved
        // home location.
        val intent = MainIntents.createMainIntent(context)
        intent.addCategory("alert_notification")
        intent.putExtra("alertLocationId", location.getResolvedId())
        // Request code 39 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
        // extras on each call.
        val pendingIntent = PendingIntentFactory.getActivityIntent(context, 39, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(pendingIntent)
        notificationView.setTextViewText(R.id.bottom, message)
        widgetTheme.accentColor?.let {
            notificationView.setTextColor(R.id.bottom, it.toInt())
        }

        builder.setContent(notificationView)
            .setContentTitle(caption)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))

        val notification: Notification = builder.build()
        // Reusing id 34 replaces any earlier alert notification instead of adding a second one.
        notificationManager.notify(34, notification)
        Analytics.logEvent("alert_notification", null)
    }

    fun start() {
        // Refuses to start when FeatureFlags.MASTER is true.
        if (FeatureFlags.MASTER) throw IllegalStateException("Check failed.")
        location = LocationSelector(YoModel.locationManager, "alertsNotification")
        location.selectLocationDefault("#home")
        location.computeController.onAlertReportChange.add(this::onHomeAlertReportChange)
        // Muting or dismissing an alert in storage triggers a new check, which can cancel the
        // notification.
        WeatherManager.alertStorage.changeEvent.add { onAlertInfoChange() }
        checkHomeAlerts()
    }

    companion object
}
