package app.util

import app.time.Timer
import rs.core.event.ChangeListener

/**
 * Runs [action] again after a wait that doubles with each retry (5 seconds, 10, 20, ... up to 5
 * minutes) until [reset].
 */
class RetryController(private val action: () -> Unit) {
    var debugName: String? = null
    /** The waits double with each retry; when false every wait is the first one. */
    var exponential = true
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
        timer.setDelay(if (exponential) minOf(FIRST_DELAY_MS shl minOf(retries, 16), MAX_DELAY_MS) else FIRST_DELAY_MS)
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
