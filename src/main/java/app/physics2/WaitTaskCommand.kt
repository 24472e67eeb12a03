package app.physics2

import rs.core.task.Task2

class WaitTaskCommand(private val task: Task2?) : Command() {
    /**
     * Polled each cycle; the check for an already finished task covers a finish signal that fired
     * before listening.
     */
    override fun onUpdate() {
        val t = task
        if (t != null) {
            if (!t.isStarted) t.start()
            if (t.isFinished) dispose()
            // A once-listener is added on the first poll while the task runs.
            else if (!listening) {
                listening = true
                t.onFinishSignal.addOnce { dispose() }
            }
        } else {
            dispose()
        }
    }

    override fun getName() = label

    private val label = "wait"

    private var listening = false
}
