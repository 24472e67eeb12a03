package rs.core.task

import rs.core.event.Event

/**
 * The event that a task sends to its start, progress, label, error, retry and finish listeners.
 * An error event carries the retry callback through which the listener that handles the error
 * retries the task or gives up; a listener that handles it consumes the event, so a parent task
 * does not pass it further up.
 */
open class TaskResult(kind: String) : Event(kind) {
    private var target: Task2? = null

    val task: Task2
        get() = checkNotNull(target) { "the event has no task" }

    val source: Task2
        get() = task

    var retryCallback: RetryCallback? = null
        private set

    var action: ErrorAction? = null
        private set

    private var units = 0
    private var totalUnits = 0
    private var _depth = 0

    /**
     * How many parents have passed the error on; 0 for the task's own event.
     */
    val depth: Int
        get() = _depth

    fun setTarget(task: Task2) {
        target = task
    }

    fun setRetryCallback(callback: RetryCallback) {
        retryCallback = callback
    }

    fun setAction(action: ErrorAction) {
        this.action = action
    }

    fun setDepth(depth: Int) {
        _depth = depth
    }

    fun setUnits(units: Int) {
        this.units = units
    }

    fun setTotalUnits(totalUnits: Int) {
        this.totalUnits = totalUnits
    }

    fun progressDone(): Int = units

    fun progressTotal(): Int = totalUnits

    fun consume() {
        consumed = true
    }

    fun getHandle(): ResultHandle? = retryCallback?.let { ResultHandle(it) }

    /**
     * Gives up on the error: the task finishes with it.
     */
    fun finish() {
        retryCallback?.onRetry(false, false)
    }

    interface RetryCallback {
        fun onRetry(shouldRetry: Boolean, isCallbackCall: Boolean)
    }

    /**
     * What a screen keeps of an error event to retry the task later.
     */
    class ResultHandle(private val callback: RetryCallback) {
        fun retry(shouldRetry: Boolean, isCallbackCall: Boolean) {
            callback.onRetry(shouldRetry, isCallbackCall)
        }
    }

    object Kind {
        @JvmStatic
        fun start() = "start"

        @JvmStatic
        fun progress() = "progress"

        @JvmStatic
        fun labelChange() = "labelChange"

        @JvmStatic
        fun error() = "error"

        @JvmStatic
        fun retry() = "retry"

        @JvmStatic
        fun finish() = "finish"
    }
}

typealias TaskEvent = TaskResult

/**
 * The task that an error belongs to.
 */
open class ErrorAction(val event: TaskResult, val task: Task2)

/**
 * The action of an error that a parent passes on from its child: it belongs to the child.
 */
class ChildErrorAction(event: TaskResult, childEvent: TaskResult) : ErrorAction(event, childEvent.task)

/**
 * A parent's answer to a passed-on error goes back to the child that failed.
 */
class ChildRetryCallback(private val childEvent: TaskResult) : TaskResult.RetryCallback {
    override fun onRetry(shouldRetry: Boolean, isCallbackCall: Boolean) {
        childEvent.retryCallback?.onRetry(shouldRetry, isCallbackCall)
    }
}
