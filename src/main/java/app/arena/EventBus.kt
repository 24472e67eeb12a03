/*
 * Routes string-typed events to the listeners subscribed for that type, with later delivery in two
 * forms. A positive delay parks the event in delayedEvents and posts it to the Clock thread
 * controller, which dispatches it later unless it was marked handled meanwhile. Sticky and unique
 * events stay in pendingEvents, so subscribe replays them to listeners that join afterwards.
 * markTypeFired and the remove methods drop these stored events.
 */
package app.arena

import app.util.Clock

class EventBus {
    fun interface Listener<in T> {
        fun onEvent(event: T)
    }

    open class Event @JvmOverloads constructor(
        val type: String,
        val sender: ScriptArenaActor?,
        val delay: Int = 0,
        val sticky: Boolean = false,
        var handled: Boolean = false,
        /** One at a time: it stays pending for later listeners and replaces a pending one of its type (the tractor's "beware_road"). */
        val unique: Boolean = false
    )

    /**
     * unsubscribe and unsubscribeAll prune any type whose listener list became empty.
     */
    private val listenersByType = mutableMapOf<String, ArrayList<Listener<Event>>>()
    private val pendingEvents = ArrayList<Event>()
    private val delayedEvents = ArrayList<Event>()

    /**
     * Marking handled before removing matters for delayed events still posted to the clock: when
     * one fires, dispatch sees handled, skips delivery and only tries to remove its entry.
     */
    fun markTypeFired(type: String) {
        for (d in delayedEvents) {
            if (d.type == type) d.handled = true
        }
        for (p in pendingEvents) {
            if (p.type == type) p.handled = true
        }
        delayedEvents.removeAll { it.type == type }
        pendingEvents.removeAll { it.type == type }
    }

    fun clearPending() {
        pendingEvents.clear()
    }

    fun removePendingOfType(type: String) {
        pendingEvents.removeAll { it.type == type }
    }

    fun hasEventOfType(type: String): Boolean {
        for (p in pendingEvents) {
            if (p.type == type && !p.handled) return true
        }
        for (d in delayedEvents) {
            if (d.type == type && !d.handled) return true
        }
        return false
    }

    /**
     * The delay argument, not the event's own delay field, decides the path. Delivery skips any
     * listener equal to the event's sender, and a sticky event is added to pendingEvents before
     * delivery, so it stays pending even if a listener sets handled.
     */
    fun dispatch(event: Event, delay: Int = 0) {
        if (delay > 0) {
            delayedEvents.add(event)
            checkNotNull(Clock.threadController()).postDelayed({ dispatchDelayed(event) }, delay.toLong())
            return
        } else {
            if (!event.handled) {
                if (event.sticky) pendingEvents.add(event)
                val listeners = listenersByType[event.type]
                if (listeners != null) {
                    // iterate over a copy so listeners may unsubscribe while being notified
                    val copy = listeners.toList()
                    for (l in copy) {
                        if (l != event.sender) l.onEvent(event)
                    }
                }
            }
            delayedEvents.remove(event)
        }
    }

    /** Sends [event] to its type's listeners; a unique event replaces the pending one of its type and stays pending. */
    fun dispatchTo(event: Event) {
        // For two unique "beware_road" events in a row, the second removes the first from
        // pendingEvents, so only the second stays pending.
        if (event.unique) removePendingOfType(event.type)
        dispatch(event)
        if (event.unique && !event.sticky && !event.handled) pendingEvents.add(event)
    }

    /**
     * Subscribing the same listener twice to one type fails the check with IllegalStateException.
     * A new listener at once receives each unhandled pending event of its type that it did not
     * send.
     */
    fun subscribe(type: String, listener: Listener<Event>) {
        val listeners = listenersByType.getOrPut(type) { ArrayList() }
        check(!listeners.contains(listener))
        listeners.add(listener)
        notifyOtherListeners(type, listener)
    }

    fun unsubscribe(type: String, listener: Listener<Event>) {
        listenersByType[type]?.remove(listener)
        listenersByType.entries.removeAll { it.value.isEmpty() }
    }

    fun unsubscribeAll(listener: Listener<Event>) {
        for ((_, v) in listenersByType) v.remove(listener)
        listenersByType.entries.removeAll { (_, u) -> u.isEmpty() }
    }

    fun clearListeners() {
        listenersByType.clear()
    }

    private fun dispatchDelayed(event: Event) {
        dispatch(event)
    }

    /**
     * Iterates a copy so a listener that dispatches or clears events during the replay does not
     * disturb the loop.
     */
    private fun notifyOtherListeners(type: String, listener: Listener<Event>) {
        for (p in pendingEvents.toList()) {
            if (p.type == type && !p.handled && p.sender != listener) {
                listener.onEvent(p)
            }
        }
    }

    // GrandpaSki registers itself before it subscribes to its event types; what the registration adds is shown nowhere: nothing
    fun addListener(listener: Listener<Event>) {
    }
}
