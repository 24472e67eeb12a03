package rs.core.event

/**
 * Something that dispatches [Event]s to the listeners registered for their type.
 */
open class EventBase {
    private val dispatchers = HashMap<String?, EventDispatcher<Event>>()

    fun addEventListener(type: String?, listener: ChangeListener<Event>) {
        dispatchers.getOrPut(type) { EventDispatcher() }.add(listener)
    }

    fun removeEventListener(type: String?, listener: ChangeListener<Event>) {
        dispatchers[type]?.remove(listener)
    }

    fun dispatch(e: Event) {
        dispatchers[e.type]?.dispatch(e)
    }
}
