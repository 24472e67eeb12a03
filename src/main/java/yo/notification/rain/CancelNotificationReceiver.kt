package yo.notification.rain

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat

/**
 * Removes the morning rain notification (id 32, posted by RainNotificationController), when the
 * controller cancels it or its noon alarm fires.
 */
class CancelNotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NotificationManagerCompat.from(context).cancel(32)
    }
}
