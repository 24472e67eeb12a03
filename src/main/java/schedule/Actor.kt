package schedule

/**
 * A job for a [Scheduler]: run(false) once [delay] ms have passed after it was added, or
 * run(true) when it is removed from the scheduler before that.
 */
abstract class Actor(val delay: Long) {
    abstract fun run(isCancelled: Boolean)
}
