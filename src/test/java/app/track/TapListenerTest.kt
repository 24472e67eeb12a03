/*
 * Checks that a tap listener attached to a display object fires its callback once for a press
 * followed by a release, not for a sequence with a pressed move between them, and not at all after
 * detach. Each step sends hand-made pointer events straight through the object's motion signal, so
 * no stage or real input is involved.
 */
package app.track

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.PointerEvent

@RunWith(RobolectricTestRunner::class)
class TapListenerTest {
    /**
     * Builds a one-pointer event with pointer id 0 at (5, 5) and time 0, with the primary-pressed
     * flag set after construction, so the listener sees it as a pressed move only when asked.
     */
    private fun event(action: Int, pressed: Boolean = false) = object : PointerEvent(action, 5f, 5f, 0L) {
        override fun getPointerX(index: Int) = x
        override fun getPointerY(index: Int) = y
        override fun getPointerId(index: Int) = 0
        override fun getPointerCount() = 1
        override fun getActionIndex() = 0
        override fun getPointerType(pointerId: Int) = 0
    }.also { it.setPrimaryPressed(pressed) }

    @Test
    fun pressAndReleaseTapsButADragDoesNot() {
        val dob = DisplayObjectContainer()
        var taps = 0
        val listener = TapListener()
        listener.attach(dob) { taps++ }
        dob.onMotion.dispatch(event(0))
        dob.onMotion.dispatch(event(1))
        assertEquals(1, taps)
        // A second press, a pressed move with action 2, and then a release leave the count at 1,
        // so the move between press and release cancels the tap.
        dob.onMotion.dispatch(event(0))
        dob.onMotion.dispatch(event(2, pressed = true))
        dob.onMotion.dispatch(event(1))
        assertEquals(1, taps)
        // After detach, a full press and release pair no longer reaches the callback.
        listener.detach()
        dob.onMotion.dispatch(event(0))
        dob.onMotion.dispatch(event(1))
        assertEquals(1, taps)
    }
}
