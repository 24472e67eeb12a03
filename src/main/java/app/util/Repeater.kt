package app.util

import app.time.Timer
import rs.core.event.ChangeListener

/**
 * Runs [action] once, after a delay, each time it is started; the delays (seconds) are taken from
 * [key] one after another, and the last one is kept once they run out.
 */
class Repeater(private val action: () -> Unit) {
    private var delays = intArrayOf(1)
    private var step = 0
    private val timer = Timer(1000L, 1)

    init {
        timer.onTick.add(object : ChangeListener<Timer> {
            override fun onEvent(value: Timer) {
                action()
            }
        })
    }

    fun key(delays: IntArray) {
        this.delays = delays
        step = 0
    }

    fun start() {
        timer.reset()
        timer.setDelay(delays[minOf(step, delays.size - 1)] * 1000L)
        step++
        timer.start()
    }
}
