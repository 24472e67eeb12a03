/*
 * Plays queued scripts one after another in insertion order, each optionally preceded by a delay.
 * onStart takes the first step, and a step with a delay waits on a shared Timer whose listener
 * then starts it. Each step script's finishEvent reaches scriptListener, which takes the next
 * step, or cancels the queue if the script was cancelled. The queue finishes once it is empty; it
 * runs steps as separate scripts with itself as owner rather than as subScript, so its own advance
 * does not drive them.
 */
package script2

import java.util.ArrayList
import rs.core.event.ChangeListener
import app.time.Timer

class ScriptQueue : Script() {

    private var currentScript: Script? = null
    private var timer: Timer? = null
    private val queue = ArrayList<QueuedStep>()

    /**
     * One-shot: it removes itself so that the reused timer does not restart this step on a later
     * tick.
     */
    private val timerListener = object : ChangeListener<Timer> {

        override fun onEvent(value: Timer) {
            val delayTimer = checkNotNull(timer)
            delayTimer.onTick.remove(this)
            startCurrentScript()
        }
    }
    private val scriptListener = object : ChangeListener<Script> {
        override fun onEvent(value: Script) {

            // A cancelled step cancels the whole queue, and the remaining steps never run.
            if (value.cancelled) {
                val script = currentScript
                if (script != null) {
                    val event = script.finishEvent
                    event?.remove(this)
                }
                currentScript = null
                cancel()
                return
            }
            value.finishEvent.remove(this)
            // A queue that is no longer running takes no further steps.
            if (!running) return
            playNextStep()
        }
    }

    fun enqueueScript(script: Script?, delay: Long = 0) {
        val step = QueuedStep(script, delay)
        queue.add(step)
    }

    val queueSize: Int
        get() = queue.size

    // The names other callers use for enqueueScript and queueSize.
    fun add(script: Script?, delay: Long = 0) = enqueueScript(script, delay)
    val count: Int get() = queue.size
    fun size(): Int = queue.size


    /**
     * The listener is removed first so that the step's cancellation does not reach scriptListener
     * and cancel the queue again.
     */
    override fun onCancel() {
        val script = currentScript ?: return
        script.finishEvent.remove(scriptListener)
        currentScript = null
        script.cancel()
    }

    override fun onFinish() {
        val delayTimer = timer
        if (delayTimer != null) {
            delayTimer.stop()
            delayTimer.onTick.remove(timerListener)
            timer = null
        }
    }

    override fun onEnabledChanged(value: Boolean) {
        val delayTimer = timer
        delayTimer?.setRunning(value)
        val script = currentScript
        script?.enabled = value
    }

    override fun onStart() {
        playNextStep()
    }

    private fun startCurrentScript() {
        // A step without a script only waits out its delay.
        val script = currentScript ?: return playNextStep()
        script.enabled = enabled
        script.finishEvent.add(scriptListener)
        script.owner = this
        script.start()
    }

    /**
     * Example: with steps [A, no script with delay 500, B], A starts at once. When A finishes, the
     * timer waits 500, the empty step passes straight on and B starts; when B finishes, the empty
     * queue finishes.
     */
    private fun playNextStep() {
        if (queue.size == 0) {
            finish()
            return
        }
        val step = queue.removeAt(0)
        currentScript = step.getScript()
        val delay = step.getDelay()
        if (delay == 0L) {
            startCurrentScript()
            return
        }
        // The timer is created once and reused, with its delay set for each step.
        var delayTimer = timer
        if (delayTimer == null) {
            delayTimer = Timer(1000L, 1)
            timer = delayTimer
        }
        delayTimer.onTick.add(timerListener)
        delayTimer.setDelay(delay)
        delayTimer.reset()
        delayTimer.start()
    }

    private class QueuedStep(
        private var script: Script?,
        private var delay: Long
    ) {

        fun getDelay(): Long {
            return delay
        }


        fun getScript(): Script? {
            return script
        }
    }

}
