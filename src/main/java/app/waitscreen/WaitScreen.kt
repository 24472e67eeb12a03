/*
 * A full-size overlay with a dark background that fades in and out and hosts one
 * TaskProgressOverlay panel for a Task2. show and hide store a caller callback, select an internal
 * pending callback and run a timer-driven alpha fade. The pending callback fires with true when
 * the fade ends, or with false when a newer show or hide cancels it, and the hide variant then
 * makes the screen invisible. The current panel is added and attached only while the screen is
 * visible and has a parent. stateSignal fires when "task finished and panel ready" changes, and
 * alphaSignal fires when alpha crosses between opaque and translucent.
 */
package app.waitscreen

import app.time.Timer
import app.location.LocationManager2
import app.track.UiBox
import app.util.Clock
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.task.Task2
import rs.core.task.TaskResult
import rs.lib.mp.pixi.ColorRectangle

class WaitScreen : UiBox() {
    private val background = ColorRectangle()
    /**
     * Drives fadeListener only while a fade runs; it is stopped on finish, on cancel and on
     * dispose.
     */
    private val ticker = Timer(1L)

    lateinit var locationManager: LocationManager2

    var currentPanel: TaskProgressOverlay? = null
        set(value) {
            if (field == value) return

            field?.let {
                it.updateSignal2.remove(panelListener)
                if (it.isAttached) {
                    it.detach()
                    if (it.parent == this) {
                        removeChild(it)
                    }
                }
            }
            field = value
            value?.let {
                it.updateSignal2.add(panelListener)
            }
            updatePanelAttachment()
        }

    private var compactPanel: WaitCompactPanel? = null
    var progressPanel: WaitProgressPanel? = null
        private set
    /**
     * callback is the caller's; pendingCallback is showCallback or hideCallback, which forward to
     * it.
     */
    private var callback: BoolCallback? = null
    private var pendingCallback: BoolCallback? = null
    /**
     * Shrinks only the panel's height in onValidate; the background still covers the full height.
     */
    var bottomOffset = 0

    private var isTransitioning = false
    private var transitionStart = 0L
    private var startAlpha = 0F
    private var targetAlpha = 0F

    var fadeDuration = 0.4F

    private var isTranslucent = false
    private var finishedState = false
    val stateSignal = EventDispatcher<Any?>()
    @JvmField
    val readySignal = EventDispatcher<Any?>()
    @JvmField
    val alphaSignal = EventDispatcher<Any?>()

    var task: Task2? = null
        set(value) {
            if (field === value) return
            checkNotNull(value)
            val oldTask = field
            oldTask?.onFinishSignal?.remove(finishListener)
            field = value
            currentPanel?.switchTask(value, oldTask)
            value.onFinishSignal.add(finishListener)
            updateFinishedState()
        }

    init {
        name = "WaitScreen"
        background.color = 0x142637
        background.name = "background"
        addChild(background)
        // The setter returns at once because the field is already null, so listeners declared
        // further down, not yet initialised here, are never touched.
        currentPanel = null
    }

    fun show(callback: BoolCallback?) {
        // Cancelling first hands false to the old pending callback, which still reaches the old
        // caller callback before it is replaced below.
        if (isTransitioning) cancelFade()

        this.callback = callback
        pendingCallback = showCallback
        isVisible = true
        startFade(1F)
    }

    fun hide(callback: BoolCallback?) {
        if (isTransitioning) cancelFade()
        this.callback = callback
        pendingCallback = hideCallback
        // When animation is disabled, a hide completes at once with success; show has no such
        // shortcut.
        if (checkNotNull(stage).renderer.isAnimationDisabled()) {
            alpha = 0F
            invokeCallback(true)
            return
        }
        startFade(0F)
    }

    /** Ends a running fade at once, at its target alpha. */
    fun endFade() {
        if (!isTransitioning) return
        // Reported to the pending callback as success.
        alpha = targetAlpha
        finishShow()
    }

    fun showImmediately() {
        // Neither cancels a running fade nor touches the callbacks.
        isVisible = true
        alpha = 1F
    }

    fun getOrCreateProgressPanel(): WaitProgressPanel {
        var panel = progressPanel
        if (panel != null) return panel
        // Needs locationManager to be assigned first; reading an unassigned lateinit property
        // throws.
        panel = WaitProgressPanel(this, locationManager)
        progressPanel = panel
        return panel
    }

    fun getOrCreateCompactPanel(): TaskProgressOverlay {
        var panel = compactPanel
        if (panel != null) return panel
        panel = WaitCompactPanel(this)
        compactPanel = panel
        return panel
    }

    override fun doDispose() {
        // Panels are disposed here only if they have no parent, and currentPanel is cleared only
        // in that case.
        currentPanel?.let {
            if (it.parent == null) {
                if (!it.isDisposed) {
                    it.dispose()
                }
                currentPanel = null
            }
        }
        progressPanel?.let {
            if (it.parent == null && !it.isDisposed) {
                it.dispose()
            }
        }
        progressPanel = null
        compactPanel?.let {
            if (it.parent == null && !it.isDisposed) {
                it.dispose()
            }
        }
        compactPanel = null
        ticker.stop()
        super.doDispose()
    }

    override fun doStageAdded() {
        super.doStageAdded()
        if (this.isActive()) {
            val stage = requireStage()
            this.setSize(stage.getWidth().toFloat(), stage.getHeight().toFloat())
        }
    }

    override var alpha: Float
        get() = super.alpha
        set(alpha) {
            // Fires only when crossing between exactly 1 and any other value, e.g. once when a
            // fade-in from 0 reaches 1.
            val isTranslucentNew = alpha != 1F
            if (isTranslucent != isTranslucentNew) {
                isTranslucent = isTranslucentNew
                alphaSignal.dispatch(null)
            }
            super.alpha = alpha
        }

    override fun onActiveChanged(isActive: Boolean) {
        val stage = this.stage
        if (stage != null) {
            // While active, the screen tracks stage resizes and validates at once. Attachment and
            // readySignal run either way, even without a stage.
            if (isActive) {
                stage.sizeChanged.add(stageListener)
                setSize(stage.getWidth().toFloat(), stage.getHeight().toFloat())
                this.scheduleValidation()
                this.validate()
            } else {
                stage.sizeChanged.remove(stageListener)
            }
        }
        updatePanelAttachment()
        readySignal.dispatch(null)
    }

    override fun onValidate() {
        currentPanel?.setSize(width, height - bottomOffset)
        background.setSize(width, height)
    }

    private val fadeListener = object : ChangeListener<Any?> {
        fun onTick(value: Timer) {
            val now = Clock.now()
            // If the clock goes backwards, the fade restarts from now.
            if (now < transitionStart) {
                transitionStart = now
            }

            var isDone = false
            // t is the elapsed milliseconds divided by fadeDuration * 1000. With 0.4 s, 200 ms
            // elapsed and alpha going from 0 to 1, t is 0.5 and alpha is 0.5. Completion triggers
            // only when t exceeds 1, so a tick at exactly 1 waits for the next one.
            val t = ((now - transitionStart) / (fadeDuration * 1000)).let {
                if (it > 1F) {
                    isDone = true
                    1F
                } else it
            }
            alpha = startAlpha + (targetAlpha - startAlpha) * t
            if (isDone) {
                finishShow()
            }
        }

        override fun onEvent(p1: Any?) {
            onTick(p1 as Timer)
        }
    }

    private fun cancelFade() {
        if (isTransitioning) {
            ticker.stop()
            ticker.onTick.remove(fadeListener)
            invokeCallback(false)
        }

        isTransitioning = false
    }

    private fun finishShow() {
        isTransitioning = false
        ticker.stop()
        ticker.onTick.remove(fadeListener)
        invokeCallback(true)
    }

    private fun startFade(targetAlpha: Float) {
        if (isTransitioning) {
            cancelFade()
        }

        // Already at the target: success is reported at once and no timer starts.
        if (this.alpha == targetAlpha) {
            invokeCallback(true)
            return
        }

        transitionStart = Clock.now()
        startAlpha = alpha
        this.targetAlpha = targetAlpha


        isTransitioning = true
        ticker.onTick.add(fadeListener)
        ticker.start()
        // The first tick runs synchronously, so alpha is set before the timer's first event.
        fadeListener.onTick(ticker)
    }

    private fun invokeCallback(success: Boolean) {
        val pendingCallback = pendingCallback ?: return
        // Cleared before the call, so a callback that starts another show or hide keeps the
        // pending callback it sets.
        this.pendingCallback = null
        pendingCallback.onComplete(success)
    }

    private val stageListener = object : ChangeListener<Any?> {
        override fun onEvent(p1: Any?) {
            // Resizes are ignored while hidden; activation sizes the screen again.
            if (!isVisible) return
            val stage = checkNotNull(stage)
            setSize(stage.getWidth().toFloat(), stage.getHeight().toFloat())
            validate()
        }
    }

    private fun updatePanelAttachment() {
        if (isDisposed) return
        val isAttached = isVisible && parent != null
        val panel = currentPanel
        if (panel != null && panel.isAttached != isAttached) {
            if (!isAttached) {
                panel.detach()
                removeChild(panel)
            } else {
                addChild(panel)
                // Sized to the full height for attaching; onValidate later subtracts bottomOffset.
                panel.setSize(width, height)
                panel.attach()
                scheduleValidation()
            }
        }
    }

    private val panelListener = object : ChangeListener<Any?> {
        override fun onEvent(p1: Any?) {
            updateFinishedState()
        }
    }

    private fun updateFinishedState() {
        // Requires a task to be set. The result is true only when the task is finished and the
        // panel, if there is one, is ready.
        var finished = checkNotNull(task).isFinished
        currentPanel?.let { finished = finished && it.isReady }
        if (finishedState == finished) return
        finishedState = finished
        stateSignal.dispatch(null)
    }

    private val finishListener = object : ChangeListener<Any?> {
        fun onTaskResult(value: TaskResult) {
            updateFinishedState()
        }

        override fun onEvent(p0: Any?) {
            onTaskResult(p0 as TaskResult)
        }
    }

    private val showCallback = object : BoolCallback {
        override fun onComplete(value: Boolean) {
            val callback = callback ?: return
            this@WaitScreen.callback = null
            callback.onComplete(value)
        }
    }

    private val hideCallback = object : BoolCallback {
        // Unlike the show variant, this makes the screen invisible even when no caller callback is
        // stored, after that callback runs.
        override fun onComplete(value: Boolean) {
            val callback = callback
            this@WaitScreen.callback = null
            callback?.onComplete(value)
            isVisible = false
        }
    }

    fun interface BoolCallback {
        fun onComplete(value: Boolean)
    }

    companion object
}
