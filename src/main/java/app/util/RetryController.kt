package app.util

import app.time.Timer
import rs.core.event.ChangeListener

/**
 * Runs [action] again after a wait that doubles with each retry (5 seconds, 10, 20, ... up to 5
 * minutes) until [reset].
 */
class RetryController(private val action: () -> Unit) {
    var debugName: String? = null
    private var retries = 0
    private val timer = Timer(FIRST_DELAY_MS, 1)
    private val tickListener = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            action()
        }
    }

    init {
        timer.onTick.add(tickListener)
    }

    fun schedule() {
        timer.reset()
        timer.setDelay(minOf(FIRST_DELAY_MS shl minOf(retries, 16), MAX_DELAY_MS))
        retries++
        timer.start()
    }

    fun isScheduled(): Boolean = timer.isRunning()

    fun cancel() {
        timer.stop()
    }

    /** Cancels a scheduled retry and starts the waits from the first again. */
    fun reset() {
        cancel()
        retries = 0
    }

    fun dispose() {
        reset()
        timer.onTick.remove(tickListener)
    }

    private companion object {
        const val FIRST_DELAY_MS = 5000L
        const val MAX_DELAY_MS = 300000L
    }
}
