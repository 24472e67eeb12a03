/*
 * Retries the ongoing-notification service start through an exact alarm. scheduleAlarm sets a
 * one-shot broadcast to this receiver about a second ahead, and only when exact alarms are
 * allowed. When the START action arrives, onReceive calls onStartServiceAlarm on
 * AppHost.ongoingNotificationService.
 */
package yo.host.service

import app.background.AppHost

import app.ui.intent.AlarmScheduler
import app.ui.intent.PendingIntentFactory

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import rs.core.p

class OngoingNotificationServiceReceiver : BroadcastReceiver() {
    companion object {
        fun scheduleAlarm(context: Context) {
            val isPermitted: Boolean = AlarmScheduler.canScheduleExactAlarms(context)
            p(
                "OngoingNotificationServiceReceiver",
                "scheduleAlarm: canScheduleExactAlarms=" + isPermitted
            )
            // Without exact-alarm permission no retry is scheduled, and nothing reports that.
            if (!isPermitted) {
                return
            }

            val intent = Intent(context, OngoingNotificationServiceReceiver::class.java)
            // The intent names this receiver's class and package, so no other app receives it.
            intent.setPackage(context.packageName)
            intent.setAction("yo.host.service.START")

            // FLAG_CANCEL_CURRENT replaces an earlier pending intent with the same request code,
            // so only the latest alarm stays scheduled.
            val pendingIntent = PendingIntentFactory.getBroadcastIntent(
                context,
                42,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            // Wall-clock milliseconds, one second from now.
            val alarmManagerTimeMs = System.currentTimeMillis() + 1 * 1000
            AlarmScheduler.setExactAlarm(context, alarmManagerTimeMs, pendingIntent)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        p("OngoingNotificationServiceReceiver", "onReceive: " + intent)
        // Other actions, and a null intent or service, are ignored.
        if (intent != null && "yo.host.service.START" == intent.action) {
            val service = AppHost.ongoingNotificationService
            if (service != null) {
                service.onStartServiceAlarm()
            }
        }
    }
}
