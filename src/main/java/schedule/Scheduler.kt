package schedule

import app.util.Clock
import rs.core.thread.ThreadController

/**
 * Runs each added [Actor] after its delay on the thread that made the scheduler; a removed actor
 * is run as cancelled instead.
 */
class Scheduler(private val thread: ThreadController = Clock.threadController()) {
    private val pending = HashMap<Actor, () -> Unit>()

    fun add(actor: Actor) {
        val job = {
            pending.remove(actor)
            actor.run(false)
        }
        pending[actor] = job
        thread.postDelayed(job, actor.delay)
    }

    fun remove(actor: Actor) {
        val job = pending.remove(actor) ?: return
        thread.removeCallbacks(job)
        actor.run(true)
    }

    fun schedule(actor: Actor) = add(actor)

    fun cancel(actor: Actor) = remove(actor)

    /** Cancels every pending actor. */
    fun dispose() {
        for (actor in pending.keys.toList()) remove(actor)
    }
}
