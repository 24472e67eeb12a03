package weather

import rs.core.task.Task2

/**
 * The host load's weather step. What it prepares is shown nowhere (the weather manager starts with
 * the core model), so it finishes as soon as it starts and the host load goes on.
 */
class WeatherInitTask : Task2() {
    override fun doStart() {
        done()
    }
}
