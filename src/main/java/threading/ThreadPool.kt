package threading

import app.util.Clock
import rs.core.thread.ThreadController

/**
 * The app's shared background thread: work that must stay off the main thread (file deletion,
 * database clean-up in migrations and purges) runs there, one job after another.
 */
object ThreadPool {
    @JvmField
    val background: ThreadController = Clock.createThreadController()
}
