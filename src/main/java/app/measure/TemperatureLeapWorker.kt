/*
 * Hands the temperature leap controller's location selector to the weather-update worker as its
 * request. Once a run ends neither cancelled nor failed, it posts the controller's check to the
 * main thread, which then reads the forecast loaded into that same selector.
 */
package app.measure

import android.content.Context
import androidx.work.WorkerParameters
import app.alarm.NotificationOptions
import app.background.AppHost
import app.notify.awaitOrNull
import app.util.Clock
import com.google.common.util.concurrent.ListenableFuture
import yo.notification.AbstractWeatherUpdateWorker

/** The temperature leap's check, the unique work "temperature_change_check": loads the home location's weather, then the controller checks it. */
class TemperatureLeapWorker(appContext: Context, workerParams: WorkerParameters) : AbstractWeatherUpdateWorker("TemperatureLeapWorker", appContext, workerParams) {
    private val controller = AppHost.temperatureLeapNotificationController

    override fun onStartWork() = setWeatherRequest(controller.location)

    override fun shouldCheckWeather() = NotificationOptions.temperatureLeapOptions.isEnabled

    override fun onWorkFinished(future: ListenableFuture<Result?>) {
        // Posted rather than called, because checkForLeap runs on the main thread. A null or
        // non-success result skips the check.
        if (!future.isCancelled && future.awaitOrNull() == Result.success()) Clock.mainThread().post { controller.checkForLeap() }
    }
}
