/*
 * Runs a script through a lifecycle. start sets the flags and calls the start hooks, and ticks
 * from the FrameTimer reach advance through tickListener. finish or cancel stops the script and
 * notifies completionCallback and then finishEvent. A script can hand control to one child through
 * runSubScript: while the child runs, this script is paused, advance forwards time only to the
 * child, and the child's finish event detaches it and resumes the parent. The enabled state flows
 * down the subScript chain, and rootScript follows that chain to the script doing the work; the
 * ticker must be set before start, since its setter refuses changes while running.
 */
package script2

import callback.Callback1
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.severe
import timer.FrameTimer

abstract class Script {

    /**
     * Dispatched from start after onInit and before onStart.
     */
    var startEvent = EventDispatcher<Script>()
    /**
     * Dispatched on a normal finish and on a cancel alike, always after completionCallback;
     * listeners read cancelled to tell the two apart.
     */
    var finishEvent = EventDispatcher<Script>()
    /**
     * Called once per finish or cancel, before finishEvent; dispose clears it so that a dropped
     * script skips it.
     */
    var completionCallback: ((Script) -> Unit)? = null

    private var completionHandler: ((Script) -> Unit)? = null

    companion object {
        private var serialCounter = 0f
    }

    //serial number
    private var serialNumber = serialCounter++

    //owner script (if script is a subscript)
    var owner: Script? = null

    var result: Any? = null

    /**
     * Creation, start and finish each build an Exception to keep the call stack of that moment for
     * diagnostics; none of them is thrown.
     */
    val creationTrace: Exception

    private var startTrace: Exception? = null
    private var finishTrace: Exception? = null

    //script has been cancelled
    var cancelled: Boolean = false

    //script is running
    var running: Boolean = false

    /**
     * Starts true so that the resume in start passes its check; pause and resume each require the
     * opposite state, so callers test this flag first.
     */
    private var paused: Boolean = true

    //enabled = true script can run
    open var enabled: Boolean = true
        set(value) {
            // An unchanged value returns early, so the hooks below fire only on a real change; the
            // new value is passed to the child before the hooks run.
            if (field == value) return
            field = value

            subScript?.enabled = value

            onEnabledChanged(value)
            onSetActive(value)
            onActiveChanged(value)
            if (value) onActivate() else onDeactivate()
        }

    //start() has been called
    var started: Boolean = false
        private set

    //advance even when disabled
    var forced = false

    var subScript: Script? = null
        protected set

    open var ticker: FrameTimer? = null
        set(value) {
            // While running, a new ticker is refused and logged, because tickListener is
            // registered on the current ticker and finish removes it from whichever ticker is set
            // then.
            if (running) {
                severe("Script is already running, skipped, script=$this")
                return
            }
            field = value
        }

    var stopping = false

    var suspendRequested = false
        protected set

    // The names other callers use for the members above.
    val isCancelled: Boolean get() = cancelled
    val isCanceled: Boolean get() = cancelled
    val isInterrupted: Boolean get() = cancelled
    val isRunning: Boolean get() = running
    var isActive: Boolean by ::enabled
    @set:JvmName("setIsEnabled")
    var isEnabled: Boolean by ::enabled
    @set:JvmName("setIsPlay")
    var isPlay: Boolean by ::enabled
    fun setPlay(value: Boolean) {
        enabled = value
    }
    val onFinishSignal: EventDispatcher<Script> get() = finishEvent
    var finishListener: ((Script) -> Unit)? by ::completionCallback
    val onFinish: EventDispatcher<Script> get() = finishEvent

    /** The script ended without running to its end (cancelled). */
    fun isFailed(): Boolean = started && !running && cancelled

    /** The script ran to its end: it has finished and was not cancelled. */
    fun isFinished(): Boolean = started && !running && !cancelled

    /** The object (an actor) the script runs for, which Actor2dScript looks up the script tree. */
    private var ownerObject: Any? = null

    @JvmName("getOwnerObject")
    fun getOwner(): Any? = ownerObject

    @JvmName("setOwnerObject")
    fun setOwner(value: Any?) {
        ownerObject = value
    }

    fun getParentScript(): Script? = owner
    fun getChild(): Script? = subScript
    fun getCurrentScript(): Script = rootScript

    /** Dispatched when the script finishes or is cancelled, like finishEvent. */
    val changeSignal: EventDispatcher<Script> get() = finishEvent

    fun init(ticker: FrameTimer?) {
        this.ticker = ticker
    }

    open fun addChild(child: Script?, add: Callback1<Script>?) = runSubScript(child, add)

    /**
     * Ignores the event value and advances by the ticker's delta; checkNotNull fails if ticker is
     * null at that point.
     */
    protected val tickListener = object : ChangeListener<Long> {
        override fun onEvent(value: Long) {
            val frameTimer = checkNotNull(ticker)
            val delta = frameTimer.delta
            advance(delta)
        }

    }

    init {
        creationTrace = Exception()
    }

    private fun pause() {
        check(!paused)
        paused = true
        onPausedChanged(true)
        onPause()
        onAfterPause()
    }

    private fun resume() {
        check(paused) { "already resumed" }
        paused = false
        onPausedChanged(false)
        onResume()
        onAfterResume()
    }

    fun setCompletionHandler(handler: ((Script) -> Unit)?) {
        // Setting the same handler again does nothing; passing null clears completionCallback.
        if (completionHandler == handler) return
        completionHandler = handler
        completionCallback = if (handler != null) {
            { handler(it) }
        } else null
    }

    protected open fun onEnabledChanged(value: Boolean) {}
    protected open fun onSetActive(value: Boolean) {}
    protected open fun onActiveChanged(value: Boolean) {}
    protected open fun onActivate() {}
    protected open fun onDeactivate() {}
    protected open fun onPausedChanged(value: Boolean) {}
    protected open fun onInit() {}
    protected open fun onUpdate(dt: Long) {}
    protected open fun onStop() {}
    protected open fun onEnd() {}

    /**
     * Starts the script.
     */
    open fun start() {
        startTrace = Exception()
        // Starting a running script logs, cancels it (which finishes it and notifies listeners),
        // then starts it afresh with cancelled reset to false.
        if (running) {
            severe("Script is already running, cancelled.")
            cancel()
        }
        started = true
        cancelled = false
        running = true
        onBeforeStart()
        onInit()
        startEvent.dispatch(this)
        onStart()

        // Resumes only when the hooks started no child and did not already finish the script; a
        // child started in them leaves this script paused until the child's finish listener
        // resumes it.
        if (subScript == null && running) resume()
        onAfterStart()
        // A first zero-length step lets a script that is done at once finish before it ever joins
        // the tick event; only a script still running afterwards subscribes.
        advance(0L)
        if (running) this.ticker?.let {
            val tickEvent = it.onTick
            tickEvent?.add(tickListener)
        }
    }

    fun advance(millis: Long) {
        if (!running) return
        // A disabled script ignores time unless forced. With a child, only the child advances, and
        // this script's own hooks run only when no child is left. For example, if a 16 ms tick
        // makes the child finish, the parent's hooks get the same 16 ms in that call.
        if (!enabled && !forced) return
        subScript?.advance(millis)
        if (running && subScript == null) {
            onTick(millis)
            onUpdate(millis)
            onElapsed(millis)
        }
    }

    open fun requestStop() {
        // Only sets flags down the chain; each script decides for itself when to finish.
        stopping = true
        subScript?.requestStop()
    }

    protected fun runSubScriptWithoutCallback(script: Script) {
        runSubScript(script, null)
    }

    open fun runSubScript(script: Script?, callback: ((Script) -> Unit)? = null) {

        if (script == null) {
            severe("Script.runSubScript(), script missing")
            return
        }

        // A running previous child is cancelled, which runs its finish listener and detaches it. A
        // finished child still attached is detached here and this script is resumed.
        val prev = subScript
        if (prev != null) {
            if (prev.running) {
                prev.cancel()
            } else {
                onSubScriptRemoved(prev)
                resume()
                subScript = null
            }
        }

        subScript = script
        // when the sub-script finishes, detach it and resume this script
        script.finishEvent.addOnce(object : ChangeListener<Script> {
            override fun onEvent(value: Script) {
                callback?.invoke(script)
                if (script != subScript) return
                subScript = null
                if (running && !cancelled) {
                    resume()
                }
            }
        }
        )

        if (!paused) {
            pause()
        }

        // Precondition: this script must be running, or IllegalStateException is thrown.
        if (!running) {
            throw IllegalStateException("Script is not running when calling runSubscript()")
        }

        script.owner = this
        script.start()

        // A child that finished inside its own start has already detached itself, so its enabled
        // state is not copied.
        if (subScript == null) return

        script.enabled = this.enabled

    }

    protected open fun onAfterStart() {}
    protected open fun onSubScriptRemoved(subScript: Script) {}
    protected open fun onBeforeFinish() {}

    protected open fun onPause() {}

    protected open fun onResume() {}

    protected open fun onBeforeStart() {}

    protected open fun onTick(millis: Long) {}

    /**
     * Cancels the script.
     */
    fun cancel() {
        if (cancelled) {
            severe("Script.cancel(), already cancelled, this=$this")
            return
        }
        // A script that never started is only marked and notified, and none of its hooks run; a
        // started script that is no longer running is left as it is.
        if (!started) {
            cancelled = true
            completionCallback?.invoke(this)
            finishEvent.dispatch(this)
            return
        }
        if (!running) return
        cancelled = true
        val sub = subScript
        if (sub != null) {
            if (sub.running) {
                sub?.cancel()
            }
        }
        // onCancel may finish the script itself, so finish runs only if the script is still
        // running.
        onCancel()
        if (running) {
            finish()
        }
    }

    protected open fun onCancel() {}

    /** Drops the script: a running one is cancelled without calling its completion callback. */
    fun dispose() {
        completionCallback = null
        if (running) cancel()
    }

    protected open fun onFinish() {}

    protected open fun onAfterPause() {}

    protected open fun onAfterResume() {}

    protected open fun onStart() {}

    protected open fun onElapsed(millis: Long) {}

    /**
     * Detaches the child and the tick listener before the running check. It then runs
     * onBeforeFinish, onFinish, onStop, onEnd, completionCallback and finishEvent in that order,
     * and clears owner and stopping last.
     */
    open fun finish() {
        val sub = subScript
        sub?.cancel()
        subScript = null
        val frameTimer = ticker
        if (frameTimer != null) {
            frameTimer.onTick?.remove(tickListener)
        }
        finishTrace = Exception()
        if (!running) {
            severe("Script.finish(), unexpected call, the script is not running")
            return
        }
        running = false

        // Returns paused to true so that the next start can resume.
        if (!paused) {
            pause()
        }

        onBeforeFinish()
        onFinish()
        onStop()
        onEnd()

        completionCallback?.invoke(this)
        finishEvent.dispatch(this)

        owner = null

        stopping = false

    }

    /**
     * Follows the subScript chain to its end: if A runs B and B runs C, A.rootScript is C.
     */
    val rootScript: Script
        get() {
            subScript?.rootScript?.let { return it }
            return this
        }

    /**
     * Also true after a normal finish; only cancel makes it false.
     */
    val active: Boolean
        get() = started && !cancelled

    /**
     * Waits for another script: it requests that script's stop and finishes when its finishEvent
     * fires, or finishes at once if there is nothing running to wait for. A finish inside onStart
     * is absorbed by the running checks in start.
     */
    class WaitForSubScript(private val waitedScript: Script?) : Script() {

        override fun onStart() {
            val script = waitedScript
            if (script == null) {
                finish()
                return
            }
            if (!script.running) {
                finish()
                return
            }

            script.finishEvent.once {
                finish()
            }

            if (!script.stopping) {
                script.requestStop()
            }
        }
    }

}
