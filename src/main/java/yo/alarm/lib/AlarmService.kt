package yo.alarm.lib

/** The alarm clock's service; the host sets its debug logging at start. */
object AlarmService {
    @JvmField
    var debug = false

    /** No alarm service of the alarm clock is in the project, so none is running (README). */
    @JvmStatic
    fun isRunning(): Boolean = false
}
