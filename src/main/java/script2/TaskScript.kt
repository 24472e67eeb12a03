/*
 * Runs a deferred task, then finishes. With no trigger timer set it does both inside onStart, and
 * it skips finish if running the task cancelled the script.
 */
package script2

import rs.core.event.ChangeListener
import app.time.Timer
import app.util.DeferredTask

class TaskScript(private var task: DeferredTask?) : Script() {
    private var trigger: Timer? = null


    private val valueListener: ChangeListener<Timer> = object : ChangeListener<Timer> {
        override fun onEvent(value: Timer) {
            runTaskAndFinish()
        }
    }

    private fun runTaskAndFinish() {
        this.task?.run()
        if (cancelled) return
        finish()
    }

    override fun onStart() {
        val timer = this.trigger
        if (timer == null) {
            runTaskAndFinish()
        } else {
            timer.reset()
            timer.start()
        }
    }
}
