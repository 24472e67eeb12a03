package rs.core.thread

/**
 * Runs an action once on its thread (the creating thread's, else the main thread) after one or
 * more invalidate() calls, or at once through validate().
 */
class Validator(
    private val action: () -> Unit,
    val name: String,
    private val threadController: ThreadController =
        ThreadManager.getThreadController() ?: ThreadManager.getMainThread()
) {
    private var isPending = false

    private val pendingRun: () -> Unit = {
        if (isPending) {
            validate()
        }
    }

    /**
     * Schedules the action; calls before it has run add nothing.
     */
    fun invalidate() {
        if (isPending) return
        isPending = true
        threadController.enqueue(pendingRun)
    }

    /**
     * Runs the action now; a scheduled run is dropped.
     */
    fun validate() {
        cancel()
        action()
    }

    fun checkThread() {
        threadController.assertThread()
    }

    fun cancel() {
        if (!isPending) return
        isPending = false
        threadController.removeCallbacks(pendingRun)
    }
}

typealias DeferredAction = Validator

typealias DelayedAction = Validator

typealias DelayedValidator = Validator

typealias ThreadAction = Validator

typealias ValidateAction = Validator

typealias ValidateThread = Validator

typealias ThreadChecker = Validator
