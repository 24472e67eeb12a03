/*
 * Runs one background job per location id that downloads location info for that id. `enqueue` uses
 * the id itself as the unique work name with `KEEP`, so repeat calls for an id already queued add
 * nothing, while different ids queue separately. `startWork` stores the future's completer and
 * waits for `AppHost`, and then `StartWorkTask` calls `onHostReady`. That starts a
 * `LocationInfoLoadTask`, whose finish listener passes it to `taskFinished`, which waits for the
 * model save watcher before it completes the future. `onStopped` posts cancellation of the stored
 * task to the `Clock` thread.
 */
package yo.host.worker

import config.FeatureFlags
import app.background.AppHost
import app.location.LocationInfoLoadTask
import app.location.LocationInfoRequest
import app.util.Clock
import android.content.Context
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.TimeUnit
import rs.core.log
import rs.core.event.ChangeListener
import rs.core.task.Task2
import rs.core.task.TaskResult
import yo.lib.mp.model.YoModel

class DownloadLocationInfoWorker(appContext: Context, private val workerParams: WorkerParameters) : ListenableWorker(appContext, workerParams) {
    /**
     * Set before the task starts, so that `cancelTask` can reach it.
     */
    private var task: Task2? = null
    /**
     * Assigned in `startWork` before `onHostReady` can run, and read only in `taskFinished`.
     */
    lateinit var completer: CallbackToFutureAdapter.Completer<Result>

    companion object {
        // Both values are required later, since `onHostReady` throws when either is missing. The
        // job is enqueued only while `FeatureFlags.workEnabled` is true.
        fun enqueue(resolvedId: String, clientItem: String) {
            log("download(), resolvedId=" + resolvedId)

            val workManager = WorkManager.getInstance(AppHost.context)
            val inputData = Data.Builder()
                .putString("resolvedId", resolvedId)
                .putString("clientItem", clientItem)
                .build()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequest.Builder(DownloadLocationInfoWorker::class.java)
                .setInputData(inputData)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5000L, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
            if (FeatureFlags.workEnabled) {
                workManager.enqueueUniqueWork(
                    resolvedId
                    , ExistingWorkPolicy.KEEP, request
                )
            }
        }
    }

    fun onHostReady() {
        val inputData = workerParams.inputData
        // A missing value throws `IllegalStateException` through `error()`.
        val resolvedId = inputData.getString("resolvedId") ?: error("Required value was null.")
        val clientItem = inputData.getString("clientItem") ?: error("clientItem missing")
        val r = LocationInfoRequest(resolvedId)
        r.background = AppHost.applicationBackgroundMonitor.isBackground
        // A suffix is added, so "abc" becomes "abc_w".
        r.clientItem = "${clientItem}_w"
        val locationInfoTask = LocationInfoLoadTask(r)
        // The task is flagged `skipDb`.
        locationInfoTask.skipDb = true
        task = locationInfoTask
        locationInfoTask.name = locationInfoTask.name + ", from DownloadLocationInfoWorker"
        locationInfoTask.onFinishSignal.addListener(object : ChangeListener<TaskResult> {
            override fun onEvent(value: TaskResult) {
                log("DownloadLocationInfoWorker.onFinish(), request=" + locationInfoTask.request)
                if (locationInfoTask.error != null) {
                    log("error=" + locationInfoTask.error)
                }
                // The listener removes itself after the first event, and a cancelled task returns
                // here without reaching `taskFinished`, so the completer is not set on this path.
                locationInfoTask.onFinishSignal.removeListener(this)
                if (locationInfoTask.isCancelled) return
                taskFinished(locationInfoTask)
            }
        })

        log("DownloadLocationInfoWorker.onHostReady(), before task.start(), request=" + locationInfoTask.request)
        locationInfoTask.start()
    }

    override fun onStopped() {
        log("DownloadLocationInfoWorker.onStopped()")
        // Cancellation runs later on the `Clock` thread.
        Clock.threadController().post { this.cancelTask() }
    }

    /**
     * Waits until `YoModel.saveWatcher` is vacant, then maps cancel, error or success onto the
     * future.
     */
    private fun taskFinished(task: Task2) {
        log("DownloadLocationInfoWorker.taskFinished(), Waiting for Host to finish work")

        YoModel.saveWatcher.whenVacant {
            log("DownloadLocationInfoWorker, Host.onWorkFinished()")
            if (task.isCancelled) {
                // A cancelled task completes the future as cancelled.
                completer.setCancelled()
            } else if (task.error != null) {
                // A task error gives Result.failure(); success gives Result.success().
                completer.set(Result.failure())
            } else {
                log("DownloadLocationInfoWorker, finish, success")
                completer.set(Result.success())
            }
        }
    }

    private fun cancelTask() {
        // Cancels only a running task, but drops the reference either way.
        task?.let {
            if (it.isRunning) {
                it.cancel()
            }
            task = null
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        return CallbackToFutureAdapter.getFuture { completer ->
            log("DownloadGeoLocationInfoWorker.startWork()")
            this.completer = completer
            // The future stays pending until `taskFinished` sets it.
            AppHost.whenReady { StartWorkTask(this).start() }
        }
    }

    class StartWorkTask(private val worker: DownloadLocationInfoWorker) : Task2() {
        override fun doStart() {
            // Skips the work if this task was already finished.
            if (isFinished) {
                return
            }
            worker.onHostReady()
            // Finishes right after starting the lookup, not after it completes.
            done()
        }
    }
}
