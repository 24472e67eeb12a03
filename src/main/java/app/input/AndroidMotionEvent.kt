/*
 * Exposes a MotionEvent's multi-touch data through the pixi PointerEvent API: the base receives
 * the action and primary x and y, and each override casts the stored nativeEvent back to
 * MotionEvent and delegates to it.
 */
package app.input

import android.view.MotionEvent
import rs.lib.mp.pixi.PointerEvent

/**
 * Wraps an Android [MotionEvent] as a pixi pointer event.
 */
class AndroidMotionEvent(
    nativeEvent: MotionEvent,
    timestamp: Long
) : PointerEvent(nativeEvent.action, nativeEvent.x, nativeEvent.y, timestamp) {
    init {
        // Every override relies on nativeEvent holding this MotionEvent, because each one casts it
        // back.
        this.nativeEvent = nativeEvent
    }

    override fun findPointerIndex(pointerId: Int): Int {
        val event = nativeEvent as MotionEvent
        return event.findPointerIndex(pointerId)
    }

    override fun getActionIndex(): Int {
        val event = nativeEvent as MotionEvent
        return event.actionIndex
    }

    override fun getPointerCount(): Int {
        val event = nativeEvent as MotionEvent
        return event.pointerCount
    }

    override fun getPointerType(pointerId: Int): Int {
        val event = nativeEvent as MotionEvent
        // Takes a pointer id, not an index, so the id is mapped to an index first; an id absent
        // from the event maps to -1.
        return event.getToolType(event.findPointerIndex(pointerId))
    }

    /**
     * Unlike getPointerType, these take a pointer index in 0 until getPointerCount.
     */
    override fun getPointerId(index: Int): Int {
        val event = nativeEvent as MotionEvent
        return event.getPointerId(index)
    }

    override fun getPointerX(index: Int): Float {
        val event = nativeEvent as MotionEvent
        return event.getX(index)
    }

    override fun getPointerY(index: Int): Float {
        val event = nativeEvent as MotionEvent
        return event.getY(index)
    }
}
