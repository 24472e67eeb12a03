package app.util

import app.time.Timer
import rs.core.event.ChangeListener

/**
 * While active, runs [action] again and again, waiting twice as long each time (5 seconds, 10,
 * 20, ... up to 5 minutes); [counter] counts the runs since it was made active.
 */
class AutoRepeater(private val action: () -> Unit) {
    var counter = 0
        private set
    private val timer = Timer(FIRST_DELAY_MS, 1)

    init {
        timer.onTick.add(object : ChangeListener<Timer> {
            override fun onEvent(value: Timer) {
                counter++
                action()
                if (isActive()) start()
            }
        })
    }

    fun isActive(): Boolean = active

    private var active = false

    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        counter = 0
        if (value) start() else timer.reset()
    }

    private fun start() {
        timer.reset()
        timer.setDelay(minOf(FIRST_DELAY_MS shl minOf(counter, 16), MAX_DELAY_MS))
        timer.start()
    }

    private companion object {
        const val FIRST_DELAY_MS = 5000L
        const val MAX_DELAY_MS = 300000L
    }
}
