/*
 * Specializes the weather update worker for rain notifications. It marks the rain controller as
 * running and points the load at the controller's compute session. The load only runs if settings
 * and timing allow it. When the work ends, the result decides whether the controller stays running
 * and whether the next check is scheduled.
 */
package yo.notification.rain

import app.alarm.NotificationOptions
import android.content.Context
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.notify.awaitOrNull
import app.background.AppHost
import a2.DeviceFlags
import logging.Logger
import rs.core.p
import debug.Assert
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.YoRemoteConfig
import yo.notification.AbstractWeatherUpdateWorker

class RainWeatherUpdateWorker(appContext: Context, workerParams: WorkerParameters) : AbstractWeatherUpdateWorker(TAG, appContext, workerParams) {
    private val controller = AppHost.rainNotificationController
    private var remoteConfig: YoRemoteConfig = YoModel.remoteConfig

    private fun canCheckWeather(): Boolean {
        // The assert flags a run while disabled, but a false value is still handled below.
        val enabled: Boolean = NotificationOptions.rainOptions.isEnabled && !DeviceFlags.isRestricted
        Assert.isTrue(enabled, "Ouch!")
        // Test mode allows a check even when none is due today.
        val isTimeForCheck = controller.isCheckDueToday() || controller.isTestMode()
        // The gates run in order: enabled and due, then silence hours, then the remote config
        // flag. The first gate that fails cancels the work.
        if (enabled && isTimeForCheck) {
            val isSilentNow = controller.isInSilenceHours()
            if (isSilentNow) {
                p(TAG, "checkWeather: isSilenceTime=$isSilentNow. Cancelling ...")
                return false
            }
            val weatherRequestsAllowed = remoteConfig.getBoolean("rain_notification_checks_weather")
            if (!weatherRequestsAllowed) {
                p(TAG, "checkWeather: weatherRequestsAllowed=false. Cancelling ...")
                return false
            }
            return true
        }

        p(TAG, "checkWeather: enabled=$enabled, isTimeForCheck=$isTimeForCheck. Cancelling ...")
        return false
    }


    override fun onWorkFinished(future: ListenableFuture<Result?>) {
        var result: Result? = null
        val isCancelled = future.isCancelled
        // A cancelled future is not awaited, so result stays null.
        if (!isCancelled) {
            result = future.awaitOrNull()
        }
        p(TAG, "onFinished: cancelled=$isCancelled, result=$result")
        // The running flag stays set only when the result equals Result.retry(). A cancellation or
        // a null result clears it.
        controller.setRunning(result == Result.retry())
        if (result != Result.retry() && result != null) {
            // Only a failure schedules the next check. Success, retry and cancellation do not.
            if (result == Result.failure()) {
                controller.scheduleNextCheck()
            }
        }
    }

    override fun onStartWork() {
        Logger.debug(TAG, "doOnStartWork")
        // Set before the host-ready wait, so the controller counts as running from the start of
        // the work.
        controller.setRunning(true)
        setWeatherRequest(controller.computeSession)
    }

    override fun shouldCheckWeather(): Boolean {
        return canCheckWeather()
    }

    companion object {
        private const val TAG = "RainCheckWeatherUpdateWorker"

        fun cancel (context: Context) {
            p(TAG, "cancel")
            val instance: WorkManager = WorkManager.getInstance(context)
            // Stops any work enqueued under this unique name.
            instance.cancelUniqueWork("rain_check")
        }
    }
}
