/*
 * Runs a rain check on the shared rain notification controller when WorkManager starts this
 * worker. The check runs synchronously inside the getFuture callback, so startWork returns a
 * future that is already completed.
 */
package yo.notification.rain

import android.content.Context
import android.widget.Toast
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import app.background.AppHost
import rs.core.p
import app.util.AdsState

class RainNotificationWorker(appContext: Context, workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {
    /**
     * Read once from AppHost when the worker is constructed.
     */
    private val controller = AppHost.rainNotificationController

    override fun startWork(): ListenableFuture<Result?> {
        p(TAG, "startWork")
        // The toast is shown only when the ads debug flag is enabled.
        if (AdsState.debugEnabled) {
            Toast.makeText(applicationContext, "Rain check ...", Toast.LENGTH_LONG).show()
        }
        val future: ListenableFuture<Result?> = CallbackToFutureAdapter.getFuture { completer ->
            try {
                controller.checkForRain()
                completer.set(Result.success())
            } finally {
                // The running flag is cleared after the check ends, whether or not it succeeded.
                controller.setRunning(false)
            }
            // CallbackToFutureAdapter uses the returned object as the future's debug tag in its
            // toString.
            this
        }
        return future
    }

    companion object {
        private const val TAG = "RainCheckWorker"
    }
}
