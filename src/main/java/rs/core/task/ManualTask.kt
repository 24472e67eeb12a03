package rs.core.task

/**
 * A task that does nothing by itself: it is started, and finished with done() by whoever waits
 * for it.
 */
open class ManualTask : Task2() {
    override fun doStart() {
    }
}

typealias GroupTask = ManualTask

typealias WaitTask = ManualTask

typealias GateTask = ManualTask

typealias SignalTask = ManualTask

typealias SimpleTask = ManualTask

typealias CompletableTask = ManualTask

typealias WaitScreenTask = ManualTask

typealias SubTask = ManualTask
