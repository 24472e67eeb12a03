/*
 * Exercises the event classes. For EventDispatcher it covers listener order, duplicates, one-shot
 * listeners and changes made during a dispatch. It also covers EventDispatcher2 disposal,
 * BooleanProperty observe and set, and EventBase routing by type. Each listener built by record
 * appends its name plus the dispatched value to the shared calls list, so each test checks one
 * sequence of strings.
 */
package rs.core.event

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class EventDispatcherTest {
    /**
     * Starts empty in every test, since JUnit creates a new instance for each test method.
     */
    private val calls = ArrayList<String>()

    private fun record(name: String) = ChangeListener<Int> { calls.add("$name$it") }

    @Test
    fun dispatchReachesListenersInOrderAddedOnlyOnce() {
        val dispatcher = EventDispatcher<Int>()
        val a = record("a")
        dispatcher.add(a)
        dispatcher.add(record("b"))
        // Adding the same listener again, even through addListener, is expected not to register it
        // a second time.
        dispatcher.addListener(a)
        dispatcher.dispatch(1)
        assertEquals(listOf("a1", "b1"), calls)
    }

    @Test
    fun listenersChangedDuringDispatch() {
        val dispatcher = EventDispatcher<Int>()
        val late = record("late")
        val removed = record("removed")
        dispatcher.add(object : ChangeListener<Int> {
            override fun onEvent(value: Int) {
                calls.add("first$value")
                // removes itself and a listener not reached yet, adds one
                dispatcher.remove(this)
                dispatcher.remove(removed)
                dispatcher.add(late)
            }
        })
        dispatcher.add(removed)
        // In this first dispatch the removed listener is no longer called, but late is not reached
        // yet. Removal takes effect at once, while an addition only counts from the next dispatch,
        // which then calls late alone.
        dispatcher.dispatch(1)
        dispatcher.dispatch(2)
        assertEquals(listOf("first1", "late2"), calls)
    }

    @Test
    fun onceListenerIsCalledForOneDispatch() {
        val dispatcher = EventDispatcher<Int>()
        val once = record("once")
        dispatcher.addOnce(once)
        dispatcher.add(record("always"))
        dispatcher.dispatch(1)
        // The once listener is dropped as soon as it has run.
        assertFalse(dispatcher.has(once))
        dispatcher.dispatch(2)
        assertEquals(listOf("once1", "always1", "always2"), calls)
    }

    @Test
    fun disposedDispatcherKeepsNoListeners() {
        val dispatcher = EventDispatcher2()
        val listener = SignalListener { calls.add("signal") }
        dispatcher.add(listener)
        dispatcher.dispatch()
        dispatcher.dispose()
        // After dispose this add is expected to have no effect, so fire reaches nobody.
        dispatcher.add(listener)
        dispatcher.fire()
        assertEquals(listOf("signal"), calls)
        assertTrue(dispatcher.isDisposed)
    }

    @Test
    fun propertyDispatchesEverySetAndObserveGetsCurrentValue() {
        val property = BooleanProperty(false)
        val values = ArrayList<Boolean>()
        // observe calls the listener at once with the current value, which gives the first false
        // in the expected list.
        property.observe { values.add(it) }
        property.value = false
        property.set(true)
        property.setValue(true)
        // an equal value is dispatched again (ViewItemRepository sets its list again to have it shown again)
        assertEquals(listOf(false, false, true, true), values)
        assertTrue(property.get())
    }

    @Test
    fun eventBaseRoutesEventsByType() {
        val target = EventBase()
        // Only listeners registered for an event's type receive it; nothing is registered for
        // loopComplete.
        val listener = ChangeListener<Event> { calls.add(it.type!!) }
        target.addEventListener("complete", listener)
        target.dispatch(Event("loopComplete"))
        target.dispatch(Event("complete"))
        target.removeEventListener("complete", listener)
        target.dispatch(Event("complete"))
        assertEquals(listOf("complete"), calls)
    }
}
