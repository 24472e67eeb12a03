/*
 * Keeps the horse idle, optionally for a fixed duration. onStart first queues a move script if the
 * horse is walking, and a head change if mode is nonzero and differs from the current head state.
 * Once that queue ends uncancelled, or directly if it is empty, startIdling marks the horse idle.
 * A timer created for a set duration clears the idle flag and finishes the behavior. Without a
 * duration, idling lasts until the script is stopped, which also clears the flag.
 */
package app.horse.script

import app.horse2.HorseActor
import script2.Script
import script2.ScriptQueue
import app.time.Timer
import rs.core.event.ChangeListener

class IdleBehavior(horse: HorseActor) : HorseBehavior(horse) {
    private var timer: Timer? = null
    private var mode = 0

    private val timerFinishListener = object : ChangeListener<Any?> {
        fun onTimerComplete(e: Timer) {
            horse.isIdle = false
            finish()
        }

        override fun onEvent(e: Any?) {
            onTimerComplete(e as Timer)
        }
    }

    private fun onSubScriptFinish(mySubScript: Script) {
        if (mySubScript.isCancelled) return
        startIdling()
    }

    fun setDuration(duration: Long) {
        this.duration = duration
    }

    private var duration = -1L

    fun setMode(mode: Int) {
        this.mode = mode
    }

    private fun startIdling() {
        horse.isIdle = true

        if (duration != -1L) {
            timer = Timer(duration, 1)
            timer!!.onTick.add(timerFinishListener)
            restartTimer()
        }
    }

    private fun restartTimer() {
        timer?.setRunning(isActive)
    }

    override fun onStop() {
        horse.isIdle = false
        timer?.apply {
            stop()
            onTick.remove(timerFinishListener)
        }
        timer = null
    }

    override fun onSetActive(value: Boolean) {
        // Before idling starts there is no timer, so this does nothing.
        restartTimer()
    }

    override fun onStart() {
        val subScript = ScriptQueue()
        val h = horse
        if (h.walkDirection != 0) {
            subScript.add(HorseMoveScript(h))
        }
        if (mode != 0 && h.isHeadDown != (mode == 4)) {
            val down = HeadDownBehavior(h)
            down.mode = mode
            subScript.add(down)
        }
        if (subScript.size() != 0) {
            runSubScript(subScript) { onSubScriptFinish(it) }
        } else {
            startIdling()
        }
    }
}
