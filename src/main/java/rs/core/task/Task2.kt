/*
 * A base class for a unit of work with a start, cancel, error, retry and finish life cycle,
 * reported to listeners through EventDispatcher signals that carry TaskResult events. Subclasses
 * implement doStart and the other do* hooks and end the work by calling done() or errorFinish().
 * finish() then runs doFinish, the two one-shot callbacks, onFinishSignal and doAfterFinish, in
 * that order. The flags isRunning, isFinished and isCancelled, together with error, hold the
 * state; start() and cancel() check the thread through threadController. isInsideStart delays
 * dispose() and lets finish() send the start event when a task ends inside doStart.
 */
package rs.core.task

import app.util.AdsState
import app.util.Clock
import report.ErrorReporter
import rs.core.MpLogger
import rs.core.RsError
import rs.core.event.EventDispatcher
import rs.core.p
import rs.core.thread.ThreadController

abstract class Task2 {
    /**
     * Set by errorFinish, or taken from a child in retranslateOnError; done, start and retry clear
     * it, so a value left after finishing makes isSuccess false.
     */
    var error: RsError? = null
        protected set
    /**
     * The error TaskResult last built by handleError or retranslateOnError; only retry clears it.
     */
    var errorEvent: TaskResult? = null
        protected set
    var isCancelled: Boolean = false
        protected set

    /**
     * Set when dispose() arrives while start() is still inside doStart; start() then disposes at
     * its end.
     */
    private var isDisposePending = false

    /**
     * Task инвалидна.
     * Обратно обновлять никак нельзя.
     * Можно только выбросить и заменить новым
     */
    protected var isDisposed: Boolean = false
    var isFinished: Boolean = false
        protected set

    /**
     * True from just before doStart until the start event has been dispatched in start(); finish()
     * and dispose() both read it.
     */
    private var isInsideStart = false
    var isLogEnabled: Boolean = false
    /**
     * Lets start() run again on a started task without the "already started" report.
     */
    var isRestartAllowed: Boolean = false
    var isRunning: Boolean = false
        protected set
    var name: String? = null

    @JvmName("setTaskName")
    fun setName(name: String?) {
        this.name = name
    }

    /**
     * Both callbacks fire at most once per set: finish() nulls each one right after calling it.
     */
    @JvmField
    var onFinishCallback: OnFinishCallback? = null
    var onFinishCallbackFun: ((TaskResult) -> Unit)? = null

    @JvmName("setOnFinishCallbackFunction")
    fun setOnFinishCallbackFun(callback: (TaskResult) -> Unit) {
        onFinishCallbackFun = callback
    }
    var parent: Task2? = null

    var startMs: Long = 0
        private set

    var units: Int = 0
        protected set
    var userCanCancel: Boolean = false

    /**
     * Можно ли теоретически запустить повторно для исправления ошибки.
     */
    var userCanRetryAfterError: Boolean = false

    /**
     * Attached to finish and error events. A retry request with no error pending is logged and
     * ignored; a refusal finishes the task unless it is already finished.
     */
    val errorRetryCallback: TaskResult.RetryCallback = object : TaskResult.RetryCallback {
        override fun onRetry(shouldRetry: Boolean, isCallbackCall: Boolean) {
            if (shouldRetry) {
                if (error == null) {
                    p("Task.retry() skipped, task=" + this@Task2)
                    return
                }
                this@Task2.retry(isCallbackCall)
            } else if (!isFinished) {
                finish()
            }
        }
    }

    // Отсылается, когда найдена непреодолимая ошибка в процессе работы Task.
    @JvmField
    val onErrorSignal = EventDispatcher<TaskResult>()

    @JvmField
    val onStartSignal = EventDispatcher<TaskResult>()

    @JvmField
    val onProgressSignal = EventDispatcher<TaskResult>()

    @JvmField
    val onLabelChangeSignal = EventDispatcher<TaskResult>()

    val onBeforeRetrySignal = EventDispatcher<TaskResult>()

    // Task закончил выполнение.
    @JvmField
    val onFinishSignal = EventDispatcher<TaskResult>()
    /**
     * Holds the stack trace of the code that created the task.
     */
    var constructionStack = Exception()

    /**
     * Нужно ли выполнять задачу. Вычисляется при старте через doNeed().
     */
    protected var isNeed: Boolean = true
    var progressable = true

    /**
     * sic: в этом классе uin вычисляется лениво
     */
    val uin: Int by lazy {
        hashCode()
    }

    /**
     * Если false, cancel() бросает исключение.
     */
    var isCancellable = true

    /**
     * Each assignment, even of an equal value, dispatches a labelChange event.
     */
    var label: String? = null
        set(value) {
            field = value
            val e = TaskResult(TaskResult.Kind.labelChange())
            e.setTarget(this)
            onLabelChangeSignal.dispatch(e)
        }

    var totalUnits: Int = 0
        protected set
    val children = mutableListOf<Task2>()
    /**
     * Taken from Clock at construction; start() and cancel() call checkThread on it, and
     * errorFinishThreadSafe posts work onto it.
     */
    var threadController: ThreadController = Clock.threadController()
        protected set

    /**
     * Does not check for duplicates and does not remove the task from a previous parent's list.
     */
    fun addChild(task: Task2) {
        children.add(task)
        task.parent = this
    }

    /**
     * Cancelling a task that is not running only sets the flag, which start() resets; only a
     * running task gets doCancel and finish.
     */
    fun cancel() {
        threadController.checkThread()

        if (!isCancellable) {
            throw IllegalStateException("This task does not support cancel()")
        }

        if (isCancelled) return

        isCancelled = true

        if (!isRunning) return

        doCancel()

        finish()
    }

    /**
     * A running task is cancelled first, so this throws for a running task whose isCancellable is
     * false.
     */
    fun dispose() {
        if (isRunning) {
            cancel()
        }
        // Inside start(), disposal waits until start() has sent its events and, if needed,
        // finished.
        if (isInsideStart) {
            isDisposePending = true
            return
        }

        disposeInternal()
    }

    private fun disposeInternal() {
        // A second dispose is thrown while AdsState.bannerShown is set, otherwise skipped, so
        // doDispose never runs twice.
        if (isDisposed) {
            if (AdsState.bannerShown) throw RuntimeException("task is already disposed, this=" + this)
            return
        }
        isDisposed = true
        doDispose()
        // Clearing these does not dispose the children or take this task out of its parent's list.
        children.clear()
        parent = null
    }

    protected open fun doAfterFinish() {
    }

    protected open fun doCancel() {
    }

    protected open fun doDispose() {
    }

    protected open fun doFinish(e: TaskResult) {
    }

    protected open fun doNeed(): Boolean {
        return true
    }

    protected fun doProgress(units: Float, totalUnits: Float) {
    }

    protected open fun doRetry(isFromError: Boolean) {
    }

    abstract fun doStart()

    fun hasName(): Boolean {
        return name != null
    }

    open fun done() {
        // error is cleared only before a real finish, so the "isError" report below keeps the actual state.
        if (isFinished) {
            ErrorReporter.putString("Task.name", name)
            ErrorReporter.putBoolean("isCancelled", isCancelled)
            ErrorReporter.putBoolean("isError", error != null)
            ErrorReporter.putString("task", toString())
            ErrorReporter.logException(
                IllegalStateException("Task.done() skipped because of isFinished==true")
            )
        } else {
            error = null
            finish()
        }
    }

    /**
     * Stores the error and hands over to handleError, which either finishes now or leaves the
     * decision to error listeners.
     */
    open fun errorFinish(error: RsError) {
        log("errorFinish: $error")
        this.error = error
        handleError(error)
    }

    fun errorFinishThreadSafe(error: RsError) {
        threadController.runOnThread { errorFinish(error) }
    }

    /**
     * Runs for every ending path: done, errorFinish, cancel, a refused retry, and start() when
     * isNeed is false.
     */
    protected fun finish() {
        if (isFinished) {
            ErrorReporter.logException(
                IllegalStateException("Task.finish(), already finished, name=$name")
            )
            return
        }

        // A task that finishes inside doStart gets its start event here, before the finish event;
        // isRunning is false afterwards, so start() does not send the start event a second time.
        if (isInsideStart) {
            val e = TaskResult(TaskResult.Kind.start())
            e.setTarget(this)
            onStartSignal.dispatch(e)
        }

        isFinished = true
        // If isRunning is false and the task is not cancelled, the call is only reported and the
        // finish still goes on.
        if (!isRunning && !isCancelled) {
            ErrorReporter.logException(
                IllegalStateException(
                    "Task.finish(), Task has not been started or started for the second time, name=$name"
                )
            )
        } else {
            isRunning = false
        }

        val e = TaskResult(TaskResult.Kind.finish())
        e.setTarget(this)
        e.setRetryCallback(errorRetryCallback)

        // A task whose doNeed returned false at start finishes without doFinish.
        if (isNeed) {
            try {
                doFinish(e)
            } catch (ex: Exception) {
                // обязательно попробуем сообщить
                // и только потом кинем exception дальше
                ErrorReporter.logException(ex)
                throw ex
            }
        }

        if (BENCH_ALL_TASKS_TIME) {
            // Time counts from the last start(); retry() does not reset startMs.
            val time = Clock.now() - startMs

            p("Task.finish() $this, time=$time")
        }

        if (onFinishCallback != null) {
            onFinishCallback!!.onFinish(e)
        }

        onFinishCallback = null

        if (onFinishCallbackFun != null) {
            onFinishCallbackFun!!.invoke(e)
        }
        onFinishCallbackFun = null

        // Unlike the callbacks, this signal is dispatched on every finish, including finishes
        // after a retry.
        onFinishSignal.dispatch(e)
        doAfterFinish()
    }

    /**
     * Without retry permission the task finishes at once. With retry permission but no error
     * listener, it finishes and the error event is still built and dispatched afterwards.
     * Otherwise it stays running until a listener answers through the retry callback.
     */
    private fun handleError(e: Exception) {
        if (!userCanRetryAfterError) {
            finish()
            return
        }

        if (!onErrorSignal.hasListeners) {
            finish()
        }

        val te = TaskResult(TaskResult.Kind.error())
        te.setAction(ErrorAction(te, this))
        te.setTarget(this)
        te.setRetryCallback(errorRetryCallback)
        errorEvent = te
        onErrorSignal.dispatch(te)
    }

    val need: Boolean
        get() {
            // While running, this returns the answer fixed at start; otherwise doNeed is asked
            // again.
            if (isRunning) {
                return isNeed
            }
            return doNeed()
        }

    val isStarted: Boolean
        get() = isRunning || isFinished

    fun isSuccess(): Boolean {
        return isFinished && error == null && !isCancelled
    }

    /**
     * Prefixes the default Object.toString(), not the task name.
     */
    protected open fun log(message: String) {
        if (isLogEnabled) {
            p(super.toString() + "::" + message)
        }
    }

    /**
     * Values are stored and sent as given, with no check that units stays within totalUnits.
     */
    open fun progress(units: Int, totalUnits: Int) {
        this.units = units
        this.totalUnits = totalUnits
        doProgress(units.toFloat(), totalUnits.toFloat())
        val e = TaskResult(TaskResult.Kind.progress())
        e.setTarget(this)
        e.setUnits(units)
        e.setTotalUnits(totalUnits)
        onProgressSignal.dispatch(e)
    }

    fun removeChild(task: Task2?) {
        // The return inside run leaves removeChild itself; a task that is not in the list is
        // reported but still gets its parent cleared.
        run {
            if (task == null) {
                return
            }
            if (!children.remove(task)) {
                ErrorReporter.logException(
                    IllegalStateException("child not found, parent=$this, child=$task")
                )
            }
            task.parent = null
        }
    }

    /**
     * Republishes a child's error as this task's own. The child event's depth goes up by one, this
     * task takes the child's error, and the retry and action of the new event lead back to the
     * child through ChildRetryCallback and ChildErrorAction. The task is neither finished here nor
     * checked for userCanRetryAfterError.
     */
    protected fun retranslateOnError(childEvent: TaskResult) {
        childEvent.setDepth(childEvent.depth + 1)
        val template = TaskResult(TaskResult.Kind.error())
        error = childEvent.source.error
        errorEvent = template

        template.setTarget(this)
        val childRetry = ChildRetryCallback(childEvent)
        template.setRetryCallback(object : TaskResult.RetryCallback {
            // this task took the child's error: a retry clears it, so this task finishes once the child does
            override fun onRetry(shouldRetry: Boolean, isCallbackCall: Boolean) {
                if (shouldRetry) error = null
                childRetry.onRetry(shouldRetry, isCallbackCall)
            }
        })
        template.setAction(ChildErrorAction(template, childEvent))
        onErrorSignal.dispatch(template)
    }

    /**
     * Puts the task back into the running state without start(): startMs, isNeed and isCancelled
     * stay as they are and no start event is sent; onBeforeRetrySignal fires after the reset and
     * before doRetry.
     */
    fun retry(isFromErrorEventCallback: Boolean) {
        error = null
        errorEvent = null
        isRunning = true
        isFinished = false

        val e = TaskResult(TaskResult.Kind.retry())
        e.setTarget(this)

        onBeforeRetrySignal.dispatch(e)

        doRetry(isFromErrorEventCallback)
    }

    /**
     * Runs the callback at once if the task is already finished; otherwise the callback is added
     * to onFinishSignal and runs each time that signal is dispatched.
     */
    fun runWhenFinished(callback: (Task2) -> Unit) {
        if (isFinished) {
            callback.invoke(this)
            return
        }
        onFinishSignal.add { callback.invoke(this) }
    }

    fun start() {
        // A repeated start is thrown only when MpLogger.rd is set; otherwise it is logged and the
        // task starts again anyway.
        if (isStarted && !isRestartAllowed) {
            ErrorReporter.putString("Task.name", name)
            ErrorReporter.putBoolean("isCancelled", isCancelled)
            ErrorReporter.putBoolean("isError", error != null)
            ErrorReporter.putString("task", toString())

            val e = IllegalStateException("Task has already been started")
            if (MpLogger.rd) {
                throw e
            }

            ErrorReporter.logException(e)
        }

        threadController.checkThread()

        if (BENCH_ALL_TASKS_TIME) {
            p("Task.start(), $this")
        }

        startMs = Clock.now()
        error = null
        isCancelled = false
        if (isFinished) {
            isFinished = false
        }

        // For a task that is not already running this asks doNeed, and the answer is kept in
        // isNeed for the whole run.
        isNeed = need

        isRunning = true

        isInsideStart = true
        if (isNeed) {
            doStart()
        }
        // Skipped when doStart has already finished the task, because finish() sent the start
        // event then.
        if (isRunning) {
            val event = TaskResult(TaskResult.Kind.start())
            event.setTarget(this)
            onStartSignal.dispatch(event)
        }
        isInsideStart = false

        // A task that needs no work still sends its start event and then finishes right away.
        if (!isNeed) {
            finish()
        }

        if (isDisposePending) {
            disposeInternal()
        }
    }

    fun startOrContinue() {
        // A finished task goes through start(), which reports the restart unless isRestartAllowed
        // is set.
        if (isRunning) return
        start()
    }

    val stateAsString: String
        get() {
            val b = StringBuilder()
            b.append(name).append(": ")
            b.append("started=")
                .append(isStarted).append(", ")
            b.append("cancelled=")
                .append(isCancelled).append(", ")
            b.append("finished=")
                .append(isFinished).append(", ")
            b.append("running=")
                .append(isRunning).append(", ")
            b.append("error=")
                .append(error)
            return b.toString()
        }

    override fun toString(): String {
        val name = name
        return name ?: super.toString()
    }

    fun interface OnFinishCallback {
        fun onFinish(result: TaskResult)
    }

    companion object {

        const val PARALLEL = "parallel"
        const val SUCCESSIVE = "successive"

        @JvmField
        var BENCH_ALL_TASKS_TIME: Boolean = false

        fun isNullOrFinished(task: Task2?): Boolean {
            return task == null || task.isFinished
        }

        /**
         * A null task counts as finished and successful, so the callback gets true at once;
         * otherwise it gets isSuccess() when the task finishes.
         */
        fun whenFinished(task: Task2?, callback: (Boolean) -> Unit) {
            if (task == null) {
                // if task not created
                callback.invoke(true)
                return
            }
            task.runWhenFinished { callback.invoke(it.isSuccess()) }
        }
    }
}
