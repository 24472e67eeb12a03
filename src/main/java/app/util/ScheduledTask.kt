package app.util

/**
 * Work that a scheduler runs after [delay] milliseconds; [run] learns whether it was cancelled
 * instead.
 */
abstract class ScheduledTask(val delay: Long) {
    abstract fun run(cancelled: Boolean)
}
