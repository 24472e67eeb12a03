/*
 * Dispatches changed after randomised delays while the current count is below the target, timed by
 * the given frame timer. Setters mark the state dirty and rebuild the delay. A finished delay is
 * not re-armed here; the listener does that by calling update() again.
 */
package galvira

import app.random.RandomUtil
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import timer.FrameTimer
import script2.DelayScript

class SpawnScheduler(private val ticker: FrameTimer) {
    private var targetCount = 0
    private var currentCount = 0
    private var script: DelayScript? = null
    private var dirty = false
    private val scriptListener: ChangeListener<Any?> = object : ChangeListener<Any?> {
        public override fun onEvent(e: Any?) {
            // Cancelled delays are ignored, so only a delay that ran out dispatches.
            if ((e as DelayScript).isCancelled) return
            changed.dispatch(null)
        }
    }
    var changed: EventDispatcher<Any?> = EventDispatcher<Any?>()
    var interval: Long = -1
        /**
         * if != -1 it is used as delay between spawns instead of calculated
         */
        set
    private var baseInterval = 1000f

    fun stop() {
        if (script != null) {
            if (script!!.isRunning) script!!.cancel()
            script = null
        }
    }

    fun update() {
        updateScript()
    }

    /**
     * delay in ms for 1 actor. This interval is divided by target count.
     */
    fun setBaseInterval(value: Float) {
        // Does not rebuild the delay; the new value applies at the next update() or count change.
        if (baseInterval == value) return
        baseInterval = value
        dirty = true
    }

    fun setTargetCount(count: Int) {
        if (targetCount == count) return
        targetCount = count
        dirty = true
        updateScript()
    }

    /**
     * Set the current actor count
     */
    fun setCurrentCount(count: Int) {
        if (currentCount == count) return
        currentCount = count
        dirty = true
        updateScript()
    }

    private fun updateScript() {
        // A running delay with no pending change is left alone, so repeated update() calls do not
        // reset its countdown.
        if (!dirty) if (script != null && script!!.isRunning) return
        dirty = false
        var script = script
        if (script == null) {
            script = DelayScript(1000)
            script.ticker = ticker
            script.onFinish.add(scriptListener)
            this.script = script
        }
        if (script.isRunning) script.cancel()
        val on = currentCount < targetCount
        script.enabled = on
        if (!on) return
        // Example: base 15000 and target 5 give i = 3000, so the delay falls between 1500 and 4500
        // ms unless interval is fixed.
        val i = baseInterval / targetCount
        val x1 = RandomUtil.lerp(i * 0.5f, i * (1 + 0.5f)).toLong()
        script.setDelay(if (interval != -1L) interval else x1)
        script.start()
    }
}
