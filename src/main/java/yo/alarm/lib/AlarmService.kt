package yo.alarm.lib

/** The alarm clock's service; the host sets its debug logging at start. */
object AlarmService {
    @JvmField
    var debug = false
}
