/*
 * Shows a wait screen while tasks run and tracks whether a session of work is in progress. Each
 * added task becomes a child of one watcher task, which is the wait screen's task. The session
 * starts on the first unfinished task and ends only after the wait screen has hidden. Once the
 * watcher finishes, a check a few queue ticks later hides the screen if no child is left.
 * Optionally, a timer reports the screen as stuck, and after attachLocation, texture reload tasks
 * are fed in as they appear.
 */
package app.waitscreen

import report.ErrorReporter
import rs.core.MpLogger
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.severe
import rs.core.task.LoadTask
import rs.core.task.Task
import rs.core.task.TaskEvent
import rs.lib.mp.pixi.Stage2 as Renderer
import app.time.Timer
import app.util.AdsState
import app.util.Clock
import yo.lib.mp.model.YoModel
import screen.ItemSource

/**
 * Owns its wait screen and watcher task, and releases both in dispose.
 */
class ShotSession(private val renderer: Renderer) {
    private var running = false
    fun isBusy(): Boolean = running
    val onStartSignal = EventDispatcher<Any?>()
    val onFinishSignal = EventDispatcher<Any?>()
    var name = "empty"
    var stuckCheckEnabled: Boolean = false
    val waitScreen = WaitScreen()
    /** Told once the session has no task left (at once while idle). */
    val itemSource = ItemSource(::isBusy)
    /** The wait screen's finished state changed. */
    val onStateChange get() = waitScreen.stateSignal
    /** The wait screen turned translucent or opaque, so it needs drawing. */
    val onInvalidate get() = waitScreen.alphaSignal
    /**
     * All added tasks become children of this task. Its child count decides when the screen may
     * hide, and as the wait screen's task it is what the screen shows.
     */
    private val watcherTask: LoadTask = LoadTask().apply {
        name = "WatcherTask, $name"
        isWatcher = true
        waitScreen.task = this
    }
    /**
     * Set only by attachLocation, and dispose cancels the watcher only when it is set.
     */
    private var attachedLocation = false

    // Reports the wait screen as stuck when the watcher task runs for 20 s
    private val watcherStartHandler: (TaskEvent) -> Unit = handler@{ _: TaskEvent ->
        if (!stuckCheckEnabled) return@handler
        // The timer is built at most once while it exists, and the finish listener clears it. A
        // watcher that starts again before finishing just restarts the same timer.
        if (this.stuckTimer == null) {
            this.stuckTimer = Timer(20000, 1).apply {
                onTick.add(object : ChangeListener<Timer> {
                    override fun onEvent(value: Timer) {
                        val myWatcherTask = watcherTask
                        // The report text holds the watcher task and a limited log. Whether it is
                        // only logged, thrown or sent to ErrorReporter depends on the AdsState
                        // flags.
                        val log = MpLogger.buildLimitedLog()
                        val text = """
     WaitScreen stuck, myWatcherTask...
     ${myWatcherTask}
     log...
     $log
     """.trimIndent()
                        if (AdsState.debugEnabled) {
                            severe(text)
                            return
                        } else if (AdsState.bannerShown) {
                            throw RuntimeException(text)
                        }
                        ErrorReporter.apply { put("text", text) }.report(IllegalStateException("WaitScreen stuck"))
                    }
                })
            }
        }
        this.stuckTimer?.start()
    }

    private var stuckTimer: Timer? = null

    /**
     * Each time the watcher finishes, the stuck timer is dropped and the hide check is scheduled.
     */
    private val watcherFinishListener = object : ChangeListener<TaskEvent> {
        override fun onEvent(value: TaskEvent) {
            stuckTimer?.stop()
            stuckTimer = null
            scheduleEmptyCheck()
        }
    }

    /**
     * The session ends only when the hide reports success. A failed hide leaves it running.
     */
    private val finishCallback2 = WaitScreen.BoolCallback { isOk: Boolean ->
        if (!isOk) return@BoolCallback
        onFinish()
    }
    private val taskListener = object : ChangeListener<Any?> {
        override fun onEvent(value: Any?) {
            // Throws if the texture manager has no reload task when it signals invalidation. The
            // task is added asynchronously on the wait screen's thread, unless it finished in the
            // meantime.
            val e = checkNotNull(renderer.textureManager.reloadTask)
            waitScreen.threadController.post { if (!e.isFinished) addTask(e, true) }
            e.onFinishSignal.add(object : ChangeListener<TaskEvent> {
                override fun onEvent(value: TaskEvent) {
                    e.onFinishSignal.remove(this)
                }
            })
        }
    }

    init {
        watcherTask.onStartSignal.add(watcherStartHandler)
        watcherTask.onFinishSignal.add(watcherFinishListener)
        waitScreen.fadeDuration = 0.3f
        waitScreen.isVisible = true
        waitScreen.scheduleValidation()
    }

    private fun onFinish() {
        // The running flag keeps start and finish paired. A second finish is only logged.
        if (!running) {
            severe("WaitScreenController.onFinish(), not running, name=" + name)
            return
        }
        running = false
        onFinishSignal.dispatch(null)
        // The finish signal is dispatched before itemSource is completed.
        itemSource.complete()
    }

    // Hides the wait screen three queue ticks later if no watched task is left
    private fun scheduleEmptyCheck() {
        val t = checkNotNull(Clock.threadController())
        val queue = t.queue
        // Clearing the queue drops any check still pending from an earlier finish, so only the
        // latest one runs.
        queue.clear()
        val k = this
        queue.add { queue.add { queue.add {
            // The screen may be disposed, or a new task may have been added, during the delay.
            if (waitScreen.isDisposed) return@add
            val tt = k.watcherTask
            if (tt.children.size != 0) return@add
            k.waitScreen.hide(finishCallback2)
        }}}
    }

    private fun onStart() {
        // Same pairing guard as onFinish.
        if (running) {
            severe("WaitScreenController.onStart(), already running, name=" + name)
            return
        }
        running = true
        onStartSignal.dispatch(null)
    }

    fun addTask(task: Task, async: Boolean) {
        var async = async
        // While the renderer is renderable, every task takes the async path, whatever the caller
        // asked.
        if (renderer.isRenderable) {
            async = true
        }
        // A finished task is ignored and does not start a session.
        if (task.isFinished) return
        if (!running) onStart()
        if (async) {
            // Async path: the screen appears without a fade and the task is watched at once. It is
            // started later on its own thread, unless it was cancelled by then or is already
            // running or finished.
            waitScreen.showImmediately()
            watcherTask.add(task)
            waitScreen.threadController.post {
                if (task.isCancelled) {
                    watcherTask.remove(task)
                } else {
                    task.threadController.post { if (!task.isFinished && !task.isRunning) { task.start() } }
                }
            }
        } else {
            // Sync path: the task is added and started only after the show completes, if it is
            // still alive by then. If nothing ended up watched, the screen hides again, which ends
            // the session.
            val b = WaitScreen.BoolCallback { isOk: Boolean ->
                if (!task.isCancelled && !task.isFinished) {
                    if (waitScreen.alpha != 1f) {
                        ErrorReporter.report(IllegalStateException("unexpected condition, this.name=" + name))
                    }
                    watcherTask.add(task)
                    if (!task.isRunning) { task.start() } 
                }
                if (watcherTask.children.size == 0) { waitScreen.hide(finishCallback2) }
            }
            waitScreen.show(b)
        }
    }

    /**
     * Takes effect the next time the watcher task starts, because the start handler reads the flag
     * then.
     */
    fun setCheck(value: Boolean) {
        stuckCheckEnabled = value
    }

    /** A task that keeps the wait screen up until whoever holds it calls done(). */
    fun setManualTask(task: Task, async: Boolean) = addTask(task, async)

    /** The wait screen's fade as a timeline from 0 to 1: seeking its end ends a running fade at once. */
    val playDirector = PlayDirector()

    inner class PlayDirector {
        fun getEndTime(): Float = 1f

        fun seek(time: Float) {
            if (time >= getEndTime()) waitScreen.endFade()
        }
    }

    fun dispose() {
        waitScreen.dispose()
        renderer.textureManager.invalidatedEvent.remove(taskListener)
        if (attachedLocation) {
            watcherTask.cancel()
            watcherTask.onFinishSignal.remove(watcherFinishListener)
        }
        stuckTimer?.let {
            if (it.isRunning) it.stop()
            stuckTimer = null
        }
    }

    /**
     * Same value as isBusy().
     */
    val isRunning: Boolean
        get() = running

    fun attachLocation() {
        attachedLocation = true
        waitScreen.locationManager = YoModel.locationManager
        // Texture invalidations from now on push the renderer's reload task through addTask.
        renderer.textureManager.invalidatedEvent.add(taskListener)
    }
}
