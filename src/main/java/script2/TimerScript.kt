/*
 * Serves as a base for scripts driven by a Timer instead of frame ticks: onTimer is called on each
 * timer tick. The timer runs only while the script is enabled and running; syncTimer applies that
 * rule after start and on every enabled change, and finish stops the timer and drops the listener
 * before the base finish.
 */
package script2

import rs.core.event.ChangeListener
import rs.core.severe
import app.time.Timer
import app.util.AdsState

abstract class TimerScript(delay: Long = 33L) : Script() {
    protected var interval: Long = 0
    /**
     * The delay is multiplied by AdsState.timeScale and truncated; with a scale of 2, the default
     * 33 becomes 66.
     */
    var timer = Timer((delay * AdsState.timeScale).toLong())

    private val timerListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            onTimer(value)
        }

    }

    protected open fun onTimer(e: Timer) {}

    private fun syncTimer(){
        if(enabled&&running){
            timer.start()
        }else{
            timer.stop()
        }
    }

    override var enabled: Boolean
        get() = super.enabled
        set(value) {
            if(super.enabled==value){
                return
            }
            super.enabled = value
            syncTimer()
        }

    override fun start() {
        super.start()
        syncTimer()
        timer.onTick.add(timerListener)
    }

    override fun finish() {
        if (!running) {
            severe("TimerScript.finish(), unexpected call, the script is not running")
            return
        }
        timer.stop()
        timer.onTick.remove(timerListener)
        super.finish()
    }
}
