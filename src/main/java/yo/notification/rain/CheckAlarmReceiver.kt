package yo.notification.rain

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.background.AppHost
import app.util.DeferredTask

/**
 * The rain check's alarm (set by RainNotificationController.scheduleAutomaticCheck): once the host
 * is ready, the controller runs its automatic check.
 */
class CheckAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        AppHost.whenReady(DeferredTask { AppHost.rainNotificationController.onAutomaticCheckAlarm() })
    }
}
