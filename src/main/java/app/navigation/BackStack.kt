/*
 * Keeps a last-in-first-out stack of navigation entries in a LinkedList whose end is the top.
 * Callers push entries, peek at the top and pop them. Push, pop and clear first check that they
 * run on the main thread. Each successful pop dispatches a BackStackPopEvent carrying the new top,
 * or null, to stackChanged listeners. Entries compare by their type string, and location entries
 * also by locationId, which lets push skip an entry equal to the current top.
 */
package app.navigation

import debug.Assert
import app.init.AppInitializer
import rs.core.event.BaseEvent
import rs.core.event.EventDispatcher
import rs.core.log
import java.util.LinkedList

class BackStack {
    private val items = LinkedList<BackStackItem>()

    @JvmField
    var stackChanged = EventDispatcher<BackStackPopEvent>()

    fun clear() {
        AppInitializer.checkMainThread()
        log("YoBackStack", "clear")
        items.clear()
    }

    fun peek(): BackStackItem? {
        if (items.isEmpty()) return null
        return items[items.size - 1]
    }

    val isEmpty: Boolean
        get() = items.isEmpty()

    fun pop(): Boolean {
        AppInitializer.checkMainThread()
        log("YoBackStack", "popItem: count=" + items.size)
        if (items.isEmpty()) return false
        items.removeAt(items.size - 1)
        // The top is read after the removal, so listeners get the entry now shown, or null once
        // the stack has emptied.
        val topItem = if (items.isEmpty()) null else items[items.size - 1]
        stackChanged.dispatch(BackStackPopEvent(topItem))
        return true
    }

    fun push(item: BackStackItem) {
        AppInitializer.checkMainThread()
        val n1 = items.size
        log("YoBackStack", "putItem: " + item)
        if (!items.isEmpty()) {
            // Only the current top is checked, so pushing location X twice in a row stores it
            // once, but an equal entry deeper in the stack can still be added again.
            if (items[items.size - 1] == item) return
        }
        items.add(item)
        log("YoBackStack", "putItem: items before " + n1 + ", " + items.size)
    }

    fun removeBottom() {
        log("YoBackStack", "removeBottomItem")
        // Index 0 is the oldest entry; on an empty stack removeAt throws
        // IndexOutOfBoundsException.
        items.removeAt(0)
    }

    companion object {
    }

    abstract class BackStackItem(private val type: String) {

        /**
         * At this level equality uses only the type string, so any two items built with the same
         * type are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (this === other) return true
            val other1 = other as BackStackItem
            return type == other1.type
        }

        override fun toString(): String {
            return type
        }

    }

    class BackStackPopEvent(stackItem: BackStackItem?) : BaseEvent(BaseEvent.defaultType()) {
        @JvmField
        var topItem: BackStackItem? = null

        init {
            topItem = stackItem
        }
    }

    class LocationSelectItem(locationId: String?) : BackStackItem("location") {
        @JvmField
        var locationId: String? = null

        init {
            Assert.assertNotNull(locationId, "locationId can't be null")
            this.locationId = locationId
        }

        override fun equals(other: Any?): Boolean {
            if (!super.equals(other)) {
                return false
            }
            if (other !is LocationSelectItem) {
                return false
            }
            val a = other
            return locationId == a.locationId
        }

        override fun toString(): String {
            return super.toString() + ", location=%s".format(locationId)
        }

    }
}
