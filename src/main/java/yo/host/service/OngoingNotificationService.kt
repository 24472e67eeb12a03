package yo.host.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.background.AppHost
import app.notification.OngoingNotificationController
import rs.core.p

/**
 * The foreground service that keeps the ongoing weather notification up while ForegroundService
 * wants it. It shows the controller's placeholder notification at once, as a foreground service
 * must, and the controller's own notification once the host has loaded; it stops the controller
 * when it ends.
 */
class OngoingNotificationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        isRunning = true
        if (logEnabled) p("OngoingNotificationService", "onCreate()")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val controller = AppHost.locationService
        if (controller == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        try {
            startForeground(OngoingNotificationController.notificationId, controller.postStubNotification())
        } catch (e: IllegalStateException) {
            // The system refused a foreground start from the background.
            AppHost.ongoingNotificationService?.onServiceStartFailed()
            stopSelf()
            return START_NOT_STICKY
        }
        AppHost.whenReady {
            if (isRunning) {
                val notification = controller.start()
                if (notification != null) startForeground(OngoingNotificationController.notificationId, notification)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        val controller = AppHost.locationService
        if (controller != null && controller.started) controller.stop()
        super.onDestroy()
    }

    companion object {
        @JvmField
        var isRunning = false

        @JvmField
        var logEnabled = false

        /** Set by the host at start. */
        @JvmField
        var enabled = false
    }
}
