/*
 * Runs a three-stage timed sequence on one timer. After the initial delay it starts, after
 * startTime more it pauses, and after endTime more it plays its label through the output pool and
 * completes. Nothing happens until reset() is called, since only reset() registers the tick
 * listener and starts the timer. Each tick advances the state, and notifyComplete() stops the
 * timer and detaches the listener so later ticks are not seen.
 */
package app.task

import app.sound.SoundPool2
import rs.core.event.ChangeListener
import app.time.Timer

class TransferTask(duration: Float, delay: Long, startTime: Long, endTime: Long) {
    var output: SoundPool2? = null
    private val handle = Timer(delay, 1)
    var label: String? = null
    var progress = 0f
    var offset = 0f
    private var state = STATE_NONE

    @JvmField
    var scale = 0f

    var weight = 0f

    var duration = 0f

    var startTime: Long = 0

    var endTime: Long = 0

    var ratio = Float.NaN
    var priority = -1

    private val eventListener = object : ChangeListener<Any?> {
        override fun onEvent(eventObj: Any?) {
            onTick(eventObj as Timer)
        }
    }

    var startCallback: Callback? = null
    var pauseCallback: Callback? = null
    var completeCallback: Callback? = null
    /**
     * Ids come from a counter shared by all tasks and starting at 1, so the first task gets "1"
     * and the next gets "2".
     */
    val id = "" + idCounter++

    val isRunning: Boolean
        get() = state == STATE_RUNNING

    init {
        this.duration = duration
        this.startTime = startTime
        this.endTime = endTime
    }

    fun finish() {
        notifyComplete()
    }

    private fun onTick(timer: Timer) {
        val label = label
        when (state) {
            STATE_NONE -> {
                state = STATE_RUNNING
                startCallback?.invoke(this)
                handle.delay = startTime
                handle.reset()
                handle.start()
            }

            STATE_RUNNING -> {
                state = STATE_STOPPING
                pauseCallback?.invoke(this)
                // Without a label there is nothing to play, so the task completes here and skips
                // the third wait.
                if (label == null) {
                    notifyComplete()
                    return
                }
                handle.delay = endTime
                handle.run {
                    reset()
                    start()
                }
            }

            STATE_STOPPING -> {
                state = STATE_COMPLETE_PENDING
                output?.playSound(checkNotNull(label), progress, offset, 0)
                notifyComplete()
            }
        }
    }

    private fun notifyComplete() {
        handle.stop()
        handle.onTick.remove(eventListener)
        // This holds only when finish() is called mid-run, so a task stopped early still gets its
        // pause callback before its completion callback.
        if (state == STATE_RUNNING) {
            pauseCallback?.invoke(this)
        }
        completeCallback?.invoke(this)
    }

    fun reset() {
        state = STATE_NONE
        handle.onTick.add(eventListener)
        handle.start()
    }

    interface Callback {
        abstract operator fun invoke(task: TransferTask)
    }

    /** The callback, under the name the thunder's bolts are given it by. */
    interface Callback2 : Callback

    companion object {
        private var idCounter: Long = 1
        private const val STATE_NONE = 0
        private const val STATE_RUNNING = 2
        private const val STATE_STOPPING = 3
        private const val STATE_COMPLETE_PENDING = 4
    }
}
