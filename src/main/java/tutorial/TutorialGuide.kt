package tutorial

import report.ErrorReporter
import app.devtools.LandscapeHud
import app.task2.AppWindow
import app.util.Clock
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import app.time.Timer
import rs.core.event.SignalListener

abstract class TutorialGuide(host: GuideController) {

    var active = false
    private val timer2 = Timer(1000L, 1)
    var finishEvent = EventDispatcher<TutorialGuide>()
    var cancelled = false
    protected var finished = false
    var timedOut = false

    protected var paused = false

    // Whether the timer was running when the pause was requested.
    private var timerWasActive = false

    init {
        timer2.onTick.add(::onTimeout)
    }

    protected val host = host
    protected val window: AppWindow
        get() {
            return host.window
        }

    /**
     * Runs on a pause request: it records whether the timeout was counting, so resume restarts it
     * only if it was running before.
     */
    private val timerStartTask = SignalListener {
        timerWasActive = timer2.isRunning()
        timer2.stop()
        updatePausedState()
    }

    private val timerStopTask = SignalListener {
        if (timerWasActive) timer2.start()
        updatePausedState()
    }

    private val stateListener = object : ChangeListener<Any?> {
        override fun onEvent(data: Any?) {
            updatePausedState()
        }
    }

    private val viewportHandler = SignalListener { updatePausedState() }

    private val stateHandler = SignalListener { updatePausedState() }

    /**
     * Must run on the main thread. onPaused()/onResumed() fire only on a real change, so repeated
     * events from several sources produce one callback.
     */
    private fun updatePausedState() {
        Clock.mainThread().assertThread()
        val pause = shouldPause()
        if (paused == pause) return
        paused = pause
        when {
            paused -> onPaused()
            else -> onResumed()
        }
    }

    private fun shouldPause(): Boolean {
        return window.isPaused()
                || window.gameController.gameStarted
                || window.hasNativeWindowOpen()
                || window.mode != AppWindow.Mode.REGULAR
    }

    private fun onWindowModeChange(value: Any?) {
        // Deferred to a later main-thread pass, so the mode is read after the window has finished
        // switching.
        Clock.mainThread().post { updatePausedState() }
    }

    fun restartTimer(delayMs: Long) {
        timer2.reset()
        timer2.setDelay(delayMs)
        timer2.start()
    }

    fun start() {
        active = true

        // add or remove timer if game becomes paused or resumed respectively
        window.pauseRequestEvent.add(timerStartTask)
        window.resumeEvent.add(timerStopTask)
        window.stateChangeEvent.add(::onWindowModeChange)
        window.gameController.changeSignal.addListener(stateListener)
        window.nativeWindowOpenEvent.add(viewportHandler)
        window.nativeWindowCloseEvent.add(stateHandler)

        // Sets the initial state without firing onPaused(); subclasses read `paused` in onStart()
        // instead.
        paused = shouldPause()
        onStart()
    }

    fun cancel() {
        cancelled = true
        dismiss()
    }

    fun stopTimer() {
        timer2.stop()
    }

    /**
     * Re-entry guard: dismiss() calls finish() and finish() calls cancel() -> dismiss() while
     * still active, so this flag keeps the chain from looping.
     */
    fun finish() {
        if (finished) return

        finished = true

        timer2.stop()
        // Stops a late tick from calling onTimeout() on a finished guide; the timer stays owned by
        // this instance.
        timer2.onTick.remove(::onTimeout)

        // When finish() is called directly on a running guide, it still goes through dismiss() so
        // listeners are detached and the host is cleared.
        if (active) cancel()

        onFinished()
    }

    /**
     * Completely dismisses the guide. Stops the guide, then detaches all listeners and the "current guide" info.
     */
    fun dismiss() {
        // A second dismiss(), for example a timeout after a cancel, is reported and ignored
        // instead of detaching listeners twice.
        if (!active) {
            ErrorReporter.put("this", toString())
            ErrorReporter.report(IllegalStateException("Guide was finished, skipped"))
            return
        }

        active = false

        timer2.stop()

        window.pauseRequestEvent.remove(timerStartTask)
        window.resumeEvent.remove(timerStopTask)
        window.stateChangeEvent.remove(::onWindowModeChange)

        window.gameController.changeSignal.removeListener(stateListener)
        window.nativeWindowOpenEvent.remove(viewportHandler)
        window.nativeWindowCloseEvent.remove(stateHandler)

        onBeforeFinish()

        // The host's slot is cleared before finishEvent fires, so a listener can start the next
        // guide without it being cancelled as a leftover.
        host.clearGuide(this)
        finishEvent.dispatch(this)

        finish()
    }

    /**
     * Only valid on the GL thread; it asserts this.
     */
    protected fun getOverlay(): LandscapeHud {
        window.glThreadController.assertThread()
        return window.glView.screen
    }

    /**
     * Called when the guide starts.
     */
    protected abstract fun onStart()

    /**
     * Called while the guide is dismissed, before it is detached from the host.
     */
    protected open fun onBeforeFinish() {
    }

    /**
     * Override to do cleanup, since it is clear the state is no longer needed.
     */
    protected open fun onFinished() {
    }

    /**
     * Called when the guide becomes paused.
     */
    protected open fun onPaused() {
    }

    protected open fun onResumed() {
    }

    /**
     * Called when the guide finished by timeout.
     * By default the guide calls dismiss().
     */
    protected open fun onTimeoutFinish() {
        dismiss()
    }

    /**
     * Called by the timer when guide time is up.
     */
    fun onTimeout(timer: Timer) {
        timedOut = true
        onTimeoutFinish()
    }
}
