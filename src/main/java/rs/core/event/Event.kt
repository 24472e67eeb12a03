package rs.core.event

/**
 * A dispatched event, named by its [type]. A handler that deals with it may mark it [consumed].
 */
open class Event(@JvmField var type: String?) {
    @JvmField
    var consumed = false

    override fun toString(): String = "[" + javaClass.simpleName + " type=" + type + "]"

    companion object {
        @JvmStatic
        fun defaultType(): String = "change"
    }
}

typealias BaseEvent = Event

typealias ItemSource = Event

typealias SimpleEvent = Event

typealias StatusEvent = Event

typealias SurfaceCreatedEvent = Event

typealias EventTarget = Event
