package time

/** A clock of its own: the time it tells is the system's, in milliseconds. */
class Clock {
    fun now(): Long = System.currentTimeMillis()
}
