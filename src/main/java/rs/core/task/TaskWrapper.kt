package rs.core.task

import rs.core.event.ChangeListener
import rs.core.thread.ThreadController

/**
 * Stands for another task, its target: starting the wrapper starts the target on the target's
 * own thread (unless it has started already), and the wrapper finishes on its own thread the way
 * the target finished. Given a builder instead, the wrapper builds its target on the builder's
 * thread controller when it starts, and cancels that target when it is cancelled itself.
 */
open class TaskWrapper private constructor(
    private var target: Task2?,
    private val builderController: ThreadController?,
    private val builder: TaskBuilder?
) : Task2() {

    @JvmOverloads
    constructor(task: Task2?, name: String? = null) : this(task, null, null) {
        if (name != null) this.name = name
    }

    constructor(threadController: ThreadController, builder: TaskBuilder) : this(null, threadController, builder)

    /** A watcher only waits for its target: the target's owner starts it. */
    var isWatcher = false

    private val targetFinishListener = object : ChangeListener<TaskResult> {
        override fun onEvent(value: TaskResult) {
            val task = value.task
            task.onFinishSignal.remove(this)
            threadController.post { if (isRunning) applyResult(task) }
        }
    }

    fun getTarget(): Task2? = target

    override fun doStart() {
        if (builder == null) {
            watch(target)
            return
        }
        checkNotNull(builderController).post {
            val task = builder.build()
            threadController.post {
                target = task
                if (isRunning) watch(task)
            }
        }
    }

    override fun doCancel() {
        val task = target ?: return
        task.onFinishSignal.remove(targetFinishListener)
        if (builder != null) {
            task.threadController.post { if (task.isRunning) task.cancel() }
        }
    }

    private fun watch(task: Task2?) {
        if (task == null) {
            done()
            return
        }
        if (task.isFinished) {
            applyResult(task)
            return
        }
        task.onFinishSignal.add(targetFinishListener)
        if (!isWatcher) task.threadController.post { if (!task.isStarted) task.start() }
    }

    private fun applyResult(task: Task2) {
        val error = task.error
        when {
            error != null -> errorFinish(error)
            task.isCancelled -> cancel()
            else -> done()
        }
    }
}

typealias LoadTaskWrapper = TaskWrapper

typealias WatcherTask = TaskWrapper

typealias ThreadSwitchTask = TaskWrapper

typealias MainThreadTask = TaskWrapper

typealias LazyTask = TaskWrapper

typealias BuildTask = TaskWrapper

typealias FactoryLoadTask = TaskWrapper

typealias DeferredTask = TaskWrapper

typealias UpdaterTask = TaskWrapper

typealias RendererTask = TaskWrapper
