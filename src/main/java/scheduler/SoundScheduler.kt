package scheduler

/** Runs a sound context's delayed sounds: the landscape sounds' scheduler. */
typealias SoundScheduler = schedule.Scheduler

/** A delayed sound for a [SoundScheduler]: [run] once its delay has passed, unless it is cancelled first. */
abstract class Actor(delay: Long) : schedule.Actor(delay) {
    abstract fun run()

    override fun run(isCancelled: Boolean) {
        if (!isCancelled) run()
    }
}
