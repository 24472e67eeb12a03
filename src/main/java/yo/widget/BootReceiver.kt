/*
 * Listens for device boot broadcasts and passes the boot-completed event to the ongoing
 * notification service, if one exists.
 */
package yo.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.background.AppHost
import rs.core.p

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        p("BootReceiver.onReceive()")
        val action = intent.action
        // Broadcasts with no action or any other action are ignored.
        if (action == null || Intent.ACTION_BOOT_COMPLETED != action) {
            return
        }
        AppHost.ongoingNotificationService?.onBootCompleted()
    }
}
