package duration

/**
 * A span of time in milliseconds, read in whole units (truncated toward zero).
 */
class TimeDelta private constructor(private val ms: Long) {
    fun hours(): Long = ms / 3_600_000L

    fun minutes(): Long = ms / 60_000L

    companion object {
        fun of(ms: Long): TimeDelta = TimeDelta(ms)
    }
}
