package rs.core.task

import rs.core.event.ChangeListener

/**
 * A task made of child tasks: it starts them and finishes when all of them have finished. A child
 * added "successive" starts only after every child added before it has finished, and every child
 * added after it waits for it. A child that fails makes this task fail with the child's error,
 * unless it was added with canFail. Children are added in doInit() or while the task runs: one
 * added while it runs starts at once.
 */
open class LoadTask protected constructor(
    private val maxRunning: Int,
    private val finishesEmpty: Boolean
) : Task2() {
    private class Entry(val task: Task2, val canFail: Boolean, val isSuccessive: Boolean) {
        var isHandled = false
    }

    private val entries = ArrayList<Entry>()
    private var isInitializing = false

    constructor() : this(Int.MAX_VALUE, true)

    /**
     * A watcher starts none of its children: their owners do. It runs from the first child added
     * until all of them have finished, then lets them go and finishes; the next child added runs it
     * again. While it watches nothing it counts as finished.
     */
    var isWatcher = false
        set(value) {
            field = value
            if (value) {
                isRestartAllowed = true
                if (!isRunning) isFinished = true
            }
        }

    /**
     * Handled on this task's thread after the child's own listeners have run.
     */
    private val childFinishListener = object : ChangeListener<TaskResult> {
        override fun onEvent(value: TaskResult) {
            threadController.enqueue { processChildren() }
        }
    }

    private val childErrorListener = object : ChangeListener<TaskResult> {
        override fun onEvent(value: TaskResult) {
            threadController.enqueue { onChildError(value) }
        }
    }

    @JvmOverloads
    fun add(task: Task2, canFail: Boolean = false, mode: String = PARALLEL) {
        entries.add(Entry(task, canFail, mode == SUCCESSIVE))
        addChild(task)
        task.onFinishSignal.add(childFinishListener)
        if (!canFail) {
            task.onErrorSignal.add(childErrorListener)
        }
        // A child added while running starts at once (in its turn), on this task's thread, so its
        // owner may finish it right away; one already started is left as it is.
        if (isWatcher && !isRunning) {
            start()
        } else if (isRunning && !isInitializing) {
            threadController.post { processChildren() }
        }
    }

    /**
     * Adds the task unless it is null.
     */
    @JvmOverloads
    fun addOrNot(task: Task2?, canFail: Boolean = false, mode: String = PARALLEL) {
        if (task != null) {
            add(task, canFail, mode)
        }
    }

    /** Takes a child out: it no longer counts towards this task's finish. */
    fun remove(task: Task2) {
        entries.removeAll { it.task === task }
        task.onFinishSignal.remove(childFinishListener)
        task.onErrorSignal.remove(childErrorListener)
        removeChild(task)
        // Queued, not run at once: a watcher's processChildren takes its children out itself.
        if (isRunning && !isInitializing) {
            threadController.enqueue { processChildren() }
        }
    }

    protected open fun doInit() {
    }

    protected open fun doChildFinish(childTask: Task2) {
    }

    override fun doStart() {
        isInitializing = true
        doInit()
        isInitializing = false
        processChildren()
    }

    override fun doCancel() {
        for (entry in entries) {
            val task = entry.task
            if (!entry.isHandled && task.isCancellable) {
                task.threadController.post {
                    if (task.isRunning) task.cancel()
                }
            }
        }
    }

    /**
     * Takes in the children that have finished, fails or finishes this task when that is due,
     * and starts the children whose turn has come.
     */
    private fun processChildren() {
        if (!isRunning || isInitializing) return
        for (entry in entries.toList()) {
            val task = entry.task
            if (entry.isHandled || !task.isFinished) continue
            entry.isHandled = true
            task.onFinishSignal.remove(childFinishListener)
            task.onErrorSignal.remove(childErrorListener)
            doChildFinish(task)
            if (!isRunning) return
            val error = task.error
            if (error != null && !entry.canFail) {
                errorFinish(error)
                return
            }
        }
        var running = 0
        var allBeforeHandled = true
        var successiveBeforeHandled = true
        // The live list: a child that runs at once may add children (they are taken in this pass)
        // or end this task.
        var i = 0
        while (i < entries.size) {
            val entry = entries[i++]
            val task = entry.task
            if (!entry.isHandled && task.isRunning) running++
            val isTurn = successiveBeforeHandled && (!entry.isSuccessive || allBeforeHandled)
            if (isTurn && !task.isStarted && running < maxRunning && !isWatcher) {
                running++
                task.threadController.post {
                    if (!task.isStarted) task.start()
                }
                if (!isRunning) return
            }
            if (!entry.isHandled) {
                allBeforeHandled = false
                if (entry.isSuccessive) successiveBeforeHandled = false
            }
        }
        // a load in error waits for its retry (or its end) and does not finish as a success
        if (isRunning && error == null && allBeforeHandled && (finishesEmpty || entries.isNotEmpty())) {
            if (isWatcher) entries.toList().forEach { remove(it.task) }
            done()
        }
    }

    /**
     * A child's error that no one has handled goes up to this task's own error listeners; with
     * none, the child gives up and finishes with it.
     */
    private fun onChildError(event: TaskResult) {
        if (!isRunning || event.consumed) return
        if (onErrorSignal.hasListeners) {
            retranslateOnError(event)
        } else {
            event.finish()
        }
    }
}

/**
 * The name the Java callers use for a LoadTask.
 */
open class CompositeTask : LoadTask()

/**
 * A LoadTask that runs at most maxRunning of its children at a time. With no child it waits
 * until done() is called.
 */
open class TaskQueue @JvmOverloads constructor(maxRunning: Int = 1) : LoadTask(maxRunning, false)
