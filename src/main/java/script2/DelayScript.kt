package script2

import timer.FrameTimer

/**
 * Finishes once the ticks it has advanced through add up to duration.
 */
class DelayScript(private var duration: Long = 1000L) : Script() {

    // The base class's tick listener: a dispatcher holds a listener once, so each tick advances
    // the delay once, not once for Script.start's listener and again for this one.
    private val tickListener2 get() = tickListener

    private var elapsed: Long = 0

    override var enabled: Boolean
        get() = super.enabled
        set(value) {
            if (super.enabled == value) return
            super.enabled = value

            //add or remove the tick listener
            val frameTimer = this.ticker
            if (value) {
                // Listener is added only while the script is running and has a ticker.
                if (!(!running || frameTimer == null)) {
                    frameTimer.onTick.add(tickListener2)
                }
            } else {
                if (frameTimer == null) return
                val tickEvent = frameTimer.onTick
                tickEvent?.remove(tickListener2)
            }
        }

    override var ticker: FrameTimer?
        get() = super.ticker
        set(value) {
            super.ticker = value
            if (enabled && running && super.ticker === value) {
                value?.onTick?.add(tickListener2)
            }
        }

    fun setDelay(value: Long) {
        duration = value
    }

    fun setDuration(value: Long) = setDelay(value)

    override fun onFinish() {
        val frameTimer = ticker
        if (frameTimer != null) {
            frameTimer.onTick?.remove(tickListener2)
        }
    }

    override fun onStart() {
        elapsed = 0L
        // A DelayScript cannot start without a ticker.
        val frameTimer = this.ticker ?: error("ticker is null")
        if (enabled) {
            frameTimer.onTick.add(tickListener2)
        }
    }

    override fun onElapsed(millis: Long) {
        elapsed += millis
        // With duration 1000 and 33 ms ticks, 30 ticks give 990 and the 31st gives 1023, which
        // finishes it.
        if (elapsed >= duration) {
            finish()
        }
    }

}
