/*
 * Wraps a Timer that dispatches tickEvent, with an interval that can change while it runs; start
 * does nothing when already running, and release undoes it. tickEvent also fires whenever
 * TimeFormatterProvider.ticker runs tickRunnable.
 */
package clockwidget

import runtime.AppRuntime
import app.time.Timer
import app.time.TimeFormatterProvider
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher2

class ClockTickTimer {
    private var timer: Timer? = null
    private val tickRunnable: () -> Unit
    private val tickListener: ChangeListener<Timer>
    @JvmField
    var tickEvent: EventDispatcher2 = EventDispatcher2()
    private var intervalMillis = 1_000L
    private val context = AppRuntime.instance.context

    fun start() {
        if (timer != null) return
        val timer = Timer(intervalMillis)
        timer.onTick.addListener(tickListener)
        TimeFormatterProvider.ticker.add(tickRunnable)
        timer.start()
        this.timer = timer
    }

    fun release() {
        val timer = timer ?: return
        timer.onTick.removeListener(tickListener)
        TimeFormatterProvider.ticker.remove(tickRunnable)
        timer.stop()
        this.timer = null
    }

    fun setIntervalMillis(millis: Long) {
        intervalMillis = millis
        timer?.setDelay(intervalMillis)
    }

    init {
        tickRunnable = { tickEvent.dispatch() }
        tickListener = object : ChangeListener<Timer> {
            override fun onEvent(value: Timer) {
                // restart the own timer so the next tick uses the current interval
                val timer = this@ClockTickTimer.timer ?: return
                timer.stop()
                tickEvent.dispatch()
                if (this@ClockTickTimer.timer !== timer) return
                timer.setDelay(intervalMillis)
                timer.start()
            }
        }
    }

    companion object
}
