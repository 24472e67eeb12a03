package rs.core.event

/**
 * An [EventDispatcher] whose events carry no typed value; [dispatch] and [fire] without a value
 * dispatch null.
 */
open class EventDispatcher2 : EventDispatcher<Any?>() {
    fun dispatch() = dispatch(null)

    fun fire() = dispatch(null)
}

typealias Signal = EventDispatcher2
