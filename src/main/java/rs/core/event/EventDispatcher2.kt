package rs.core.event

/**
 * An [EventDispatcher] whose events carry no typed value; [fire] dispatches null.
 */
open class EventDispatcher2 : EventDispatcher<Any?>() {
    fun fire() = dispatch(null)
}
