/*
 * Builds the host startup task tree, which may happen once per process. After a failed-resource
 * check it queues options loading. It then queues a callback that adds the model load and AppHost
 * initialization as successive tasks, plus the installation-id and weather-init tasks. When
 * AppHost initialization finishes, loadTaskListener purges unused locations, adds migration tasks
 * and schedules the showcase-version and weather-cache-purge workers.
 */
package app.host.startup

import app.background.AppHost
import app.background.InstallationIdTask
import i18n.Localizer
import app.migration.MigrationController
import runtime.AppRuntime
import app.util.AdsState
import rs.core.RsError
import rs.core.task.CallbackTask
import rs.core.task.CompositeTask
import rs.core.task.GateTask
import rs.core.task.LoadTask
import rs.core.task.Task2
import rs.core.task.TaskResult
import weather.WeatherInitTask
import yo.host.worker.CheckShowcaseVersionWorker
import yo.host.worker.WeatherCachePurgeWorker
import yo.host.worker.WorkerExecutors
import yo.lib.mp.model.YoModel

class HostLoadTask : LoadTask() {
    override fun doChildFinish(childTask: Task2) {
        val adsState = AdsState
    }

    override fun doInit() {
        isCancellable = false
        // initialized lives in the companion, so a second doInit throws even on a new HostLoadTask
        // instance.
        if (initialized) {
            throw IllegalStateException("HostLoadTask.doInit() already seen")
        }
        initialized = true
        // A failed resource ends this task with a localized error before any child task is added.
        if (AppRuntime.failedResource != null) {
            errorFinish(
                RsError(
                    "error",
                    Localizer.translate("Error")
                )
            )
            return
        }
        val loadTask = LoadTask()
        add(loadTask, true)
        loadTask.addOrNot(YoModel.options.loadTask, true)
        loadTask.add(
            CallbackTask {
                val gate: Task2 =
                    GateTask()
                // The gate is started and added before the model load and AppHost callback are
                // queued, and gate.done() runs only after they are.
                gate.start()
                add(gate)
                addOrNot(YoModel.loadTask, false, "successive")
                val callbackTask =
                    CallbackTask {
                        // AppHost receives this task's own LocationInfoSync, which was created,
                        // and had its location callbacks installed, when the task was constructed.
                        AppHost.initWithModel(locationInfoSync)
                    }
                add(callbackTask, false, "successive")
                callbackTask.onFinishCallback =
                    loadTaskListener
                gate.done()
            },
            true,
            "successive"
        )


        add(InstallationIdTask())

        WorkerExecutors.setExecutor(AppRuntime.instance.executor)

        val weatherInitTask = WeatherInitTask()
        add(weatherInitTask)
    }

    private val locationInfoSync: LocationInfoSync = LocationInfoSync()

    private val loadTaskListener: Task2.OnFinishCallback = object : Task2.OnFinishCallback {
        override fun onFinish(event: TaskResult) {
            // Reaching this callback after cancellation throws instead of carrying on with purge,
            // migrations and worker scheduling.
            if (event.task.isCancelled) {
                throw IllegalStateException("Host.LoadTask cancelled")
            }

            AppHost.model.purgeUnusedLocations()

            addTasks()

            CheckShowcaseVersionWorker.schedule(AppHost.context)
            WeatherCachePurgeWorker.schedule(AppHost.context)
        }
    }

    private fun addTasks() {
        val task = CompositeTask()
        MigrationController().addMigrationTasks(task)
        add(task)
    }

    companion object {
        private var initialized = false
    }

}
