package yo.host.worker

import runtime.AppRuntime
import java.util.concurrent.Executor

/**
 * The executors that the app's workers hand their future listeners and task callbacks to: [executor]
 * is the runtime's worker executor (the host load sets it), [mainExecutor] posts to the main thread.
 */
object WorkerExecutors {
    private var workerExecutor: Executor = AppRuntime.instance.executor

    val executor: Executor
        get() = workerExecutor

    val mainExecutor: Executor = Executor { AppRuntime.instance.mainHandler.post(it) }

    fun setExecutor(executor: Executor) {
        workerExecutor = executor
    }
}
