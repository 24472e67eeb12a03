/*
 * Schedules and runs a one-off showcase version check once a network is available. Scheduling does
 * nothing while FeatureFlags.workEnabled is off. When the work runs, it posts the forced check to
 * the main thread and reports success at once, whatever the check later finds.
 */
package yo.host.worker

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import config.FeatureFlags
import java.util.concurrent.TimeUnit
import yo.lib.mp.model.YoModel

/**
 * Checks the landscape showcase's version with the server: when it runs, the model's showcase
 * repository loads the showcase with the version check forced, on the main thread.
 */
class CheckShowcaseVersionWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // The load is only posted here. Success is returned before it runs, so WorkManager never
        // sees it fail.
        WorkerExecutors.mainExecutor.execute { YoModel.showcaseRepo.requestLoadShowcaseTask(true) }
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            // Runs as soon as the network condition allows.
            schedule(0L, context)
        }

        fun schedule(delayMs: Long, context: Context) {
            if (!FeatureFlags.workEnabled) return
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // Holds back until the delay has passed and a connected network is present.
            val request = OneTimeWorkRequest.Builder(CheckShowcaseVersionWorker::class.java)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            // REPLACE: a new schedule cancels a pending check and starts the delay over, so only
            // the newest request runs.
            WorkManager.getInstance(context)
                .enqueueUniqueWork("CheckShowcaseVersionWorker", ExistingWorkPolicy.REPLACE, request)
        }
    }
}
