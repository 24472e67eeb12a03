package app.time

/** An event of a daily [TimeSchedule]: its name, from the given local hour of the day on. */
class TimeEvent(val hour: Float, val name: String) {
    override fun toString(): String = "$name@$hour"
}

/** A schedule event under the name that the sleep lights use. */
typealias SleepState = TimeEvent
