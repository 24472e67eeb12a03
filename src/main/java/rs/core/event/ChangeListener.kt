package rs.core.event

/**
 * Receives the value an [EventDispatcher] dispatches.
 */
fun interface ChangeListener<in T> {
    fun onEvent(value: T)
}
