/*
 * Launches a guide either at start, when autoLaunch is set, or when a one-shot 5000 ms timer ticks
 * while the guide is unpaused. Each touch on the GL view before launch restarts that countdown.
 * Until launch, the pause and resume hooks from TutorialGuide create or drop the timer through
 * updateTimer. Launch sets launched, records the time and calls onTimerLaunched. The log string
 * collects a text trace that is placed into the exceptions thrown here.
 */
package tutorial

import app.util.AdsState
import app.util.Clock
import rs.core.event.ChangeListener
import app.time.Timer
import rs.lib.mp.pixi.PointerEvent

/**
 * Guide that launches after a delay, or right away when [autoLaunch] is set.
 */
abstract class TimedGuide(host: GuideController) : TutorialGuide(host) {
    /**
     * If true, makes it start ASAP (right away).
     * If false, makes it start on the timer event.
     */
    var autoLaunch = false
    /**
     * Once true, pause and resume no longer touch the timer, and touches stop restarting it.
     */
    private var launched = false
    private var timer2: Timer? = null
    /**
     * Holds Clock.now() at launch, and 0 before launch.
     */
    private var launchTime: Long = 0
    protected var log = ""
    /**
     * Before launch and while unpaused, a touch resets and restarts the existing timer, pushing
     * the launch a further 5000 ms away.
     */
    private val touchListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        override fun onEvent(data: Any?) {
            val pe = data as PointerEvent
            log += """
            doViewTouch(), myTimer=$timer2, myIsLaunched=${isLaunched()}, paused=${window.isPaused()}
            
            """.trimIndent()
            if (!isLaunched()) {
                if (!paused) {
                    if (timer2 != null) {
                        val t = checkNotNull(timer2)
                        t.reset()
                        t.start()
                        return
                    }
                    // Only with AdsState.debugEnabled does a missing timer here throw, with the
                    // state flags and the log in the message.
                    if (AdsState.debugEnabled) {
                        throw RuntimeException("""
    myTimer is null. this=$this, myIsDisposing=$finished, myIsCancelled=$cancelled, myIsRunning=$active
    log...$log
    """.trimIndent())
                    }
                }
            }
        }
    }

    private fun createTimer(): Timer {
        return Timer(5000L, 1)
    }

    private fun markLaunched(p: Boolean) {
        launched = p
        launchTime = Clock.now()
    }

    private val timerListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        override fun onEvent(data: Any?) {
            val t = data as Timer
            if (paused) return
            // A tick after launch throws with the log attached.
            if (isLaunched()) throw IllegalStateException("Already launched, log...\n" + log)

            markLaunched(true)
            onTimerLaunched()
        }
    }

    /**
     * Called when the guide is launched, by the timer or right away.
     */
    protected abstract fun onTimerLaunched()

    /**
     * A timer is created only when the guide is unpaused and has no running timer. It is stopped
     * and dropped only when the guide is paused and a timer is running. The other two combinations
     * return early.
     */
    private fun updateTimer() {
        val t = timer2
        val enable = t == null || !t.isRunning()

        if (paused == enable) {
            //it is same, nothing to do
            return
        }

        if (enable) {
            if (t != null) throw IllegalStateException("myTimer is already created")
            val t2 = createTimer()
            t2.onTick.addListener(timerListener)
            t2.start()
            timer2 = t2
        } else {
            if (t != null) {
                t.onTick.removeListener(timerListener)
                t.stop()
                timer2 = null
            }
        }
    }

    protected fun getLaunchTime(): Long {
        return launchTime
    }

    fun isLaunched(): Boolean {
        return launched
    }

    override fun onFinished() {
    }

    /**
     * The touch listener is attached in both cases. autoLaunch skips the timer entirely.
     */
    override fun onStart() {
        window.glView.events.addListener(touchListener)
        log = log + "doStart(), paused=" + paused + "\n"
        if (autoLaunch) {
            markLaunched(true)
            onTimerLaunched()
        } else {
            updateTimer()
        }
    }

    /**
     * Removes the touch listener, then tears down the timer if one exists.
     */
    override fun onBeforeFinish() {
        window.glView.events.removeListener(touchListener)

        log = log + "doFinish(), myTimer=" + "myTimer" + "\n"
        val timer = timer2 ?: return
        timer.stop()
        timer.onTick.removeListener(timerListener)
        timer2 = null
    }

    override fun onPaused() {
        log = log + "doPaused(), myTimer=" + timer2 + "\n"
        // After launch the timer is no longer needed, so pausing changes nothing.
        if (launched) return

        updateTimer()
    }

    override fun onResumed() {
        log = log + "doResumed(), launched=" + launched + ", myTimer=" + timer2 + "\n"
        if (launched) return

        updateTimer()
    }
}
