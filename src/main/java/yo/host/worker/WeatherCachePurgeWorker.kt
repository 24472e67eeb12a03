/*
 * Enqueues the weather cache purge as unique background work, and runs it by posting the task's
 * start to the main thread. Nothing is enqueued while FeatureFlags.workEnabled is off.
 */
package yo.host.worker

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.task3.WeatherCachePurgeTask
import config.FeatureFlags

/**
 * Runs app.task3.WeatherCachePurgeTask (deletes the weather cache files older than a week) as
 * background work, once for each host load.
 */
class WeatherCachePurgeWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        // Success is reported as soon as the task is posted, before it runs.
        WorkerExecutors.mainExecutor.execute { WeatherCachePurgeTask().start() }
        return Result.success()
    }

    companion object {
        fun schedule(context: Context) {
            if (!FeatureFlags.workEnabled) return
            val request = OneTimeWorkRequest.Builder(WeatherCachePurgeWorker::class.java).build()
            // KEEP: while a purge under this name is queued or running, later requests are
            // dropped.
            WorkManager.getInstance(context)
                .enqueueUniqueWork("WeatherCachePurgeWorker", ExistingWorkPolicy.KEEP, request)
        }
    }
}
