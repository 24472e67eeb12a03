/*
 * Runs a WorkManager job that waits until the app host is ready, then loads current weather and
 * fetches the forecast for a location selector supplied by a subclass. startWork calls onStartWork
 * first, so a subclass can set the selector there before run reads it. run then does one of three
 * things: cancels the future, fails it, or starts a combined load whose finish completes the
 * future. A listener on the future cancels any unfinished load and then passes the future to
 * onWorkFinished.
 */
package yo.notification

import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.background.AppHost
import app.location.LocationSelector
import logging.Logger
import rs.core.p
import rs.core.task.LoadTask
import debug.Assert
import yo.host.worker.WorkerExecutors

abstract class AbstractWeatherUpdateWorker(private val myLogTag: String, appContext: Context, workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {
    /**
     * Assigned inside the future callback just before run is called. Both run and the finish
     * listener complete the future through it.
     */
    private lateinit var myCompleter: CallbackToFutureAdapter.Completer<Result?>
    private var weatherRequest: LocationSelector? = null
    /**
     * Holds the running load so the future listener can cancel it. run asserts that it is null on
     * entry.
     */
    private var task: LoadTask? = null

    private fun run () {
        Logger.debug(myLogTag, "checkWeather")
        Assert.assertNull(task, "Ouch!")
        // A false check cancels the future rather than failing it, so onWorkFinished sees a
        // cancelled future.
        if (!shouldCheckWeather()) {
            myCompleter.setCancelled()
            return
        }
        Assert.assertNotNull(weatherRequest, "Location null")
        val controller = weatherRequest?.computeController
        // If there is no selector or no compute controller, the work fails without loading
        // anything.
        if (controller == null) {
            myCompleter.set(Result.failure())
            return
        }
        val providerWeatherContainer = controller.currentWeather
        val providerForecastCache = controller.forecastWeather
        val task = LoadTask()
        // Background loads, saved, with the cache time the ongoing notification's refresh uses.
        val weatherTask = providerWeatherContainer.createLoadTask(true, 300000L, false)
        task.add(weatherTask, false, "successive")
        val forecastTask = providerForecastCache.createFetchTask(true, 300000L, false)
        task.add(forecastTask, false, "successive")
        this.task = task
        // Fires once. Any error on the combined task makes the result a failure; otherwise it is a
        // success.
        task.onFinishSignal.addOnce {
            myCompleter.set(if (task.error == null) Result.success() else Result.failure())
        }
        task.start()
    }


    protected open fun shouldCheckWeather(): Boolean = true

    protected fun setWeatherRequest(weatherRequest: LocationSelector?) {
        this.weatherRequest = weatherRequest
    }

    override fun startWork(): ListenableFuture<Result?> {
        onStartWork()

        val reason = inputData.getString(ARG_REASON)?:"Unknown"
        p(myLogTag, "startWork: reason=" + reason)

        val future: ListenableFuture<Result?> = CallbackToFutureAdapter.getFuture { completer ->
            AppHost.whenReady {
                myCompleter = completer
                run()
            }
        }

        // Runs after any completion, including cancellation by WorkManager. Listeners are removed
        // before cancelling so the cancelled task cannot complete the future again.
        future.addListener({
            val task = task
            if (task != null && !task.isFinished) {
                task.onFinishSignal.removeAll()
                task.cancel()
                this.task = null
            }
            onWorkFinished(future)
        }, WorkerExecutors.executor)

        return future
    }


    /**
     * Called synchronously, before the host is ready. Subclasses call setWeatherRequest here.
     */
    protected abstract fun onStartWork()

    protected abstract fun onWorkFinished(future: ListenableFuture<Result?>)

    companion object {
        const val ARG_REASON = "reason"
    }
}
