/*
 * Service that refreshes every widget controller on each start command and asks the system to
 * restart it if killed.
 */
package yo.widget

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.background.AppHost
import rs.core.p

class WidgetUpdateService : Service() {
    /**
     * Returning null means the service cannot be bound and works only through start commands.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onDestroy() {
        p("WidgetUpdateService.onDestroy()")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        p("WidgetUpdateService.onStartCommand(), startId=" + startId)
        AppHost.weatherPanel.refreshControllers()
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }
}
