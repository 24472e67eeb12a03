package yo.alarm.lib

/**
 * The alarm clock's state manager; the host sets its debug logging and the listener that gets
 * each alarm event as (category, action, label).
 */
object AlarmStateManager {
    @JvmField
    var debug = false

    @JvmField
    var eventListener: ((category: String, action: String, label: String) -> Unit)? = null
}
