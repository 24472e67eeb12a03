/*
 * Turns pointer events from a DisplayObject into taps: attach subscribes a listener to the
 * object's onMotion, and processMotion calls the handler on an up only when no pressed move came
 * after the down. Every event it sees is marked handled, except a forwarded up while resetEnabled
 * is set. detach removes the listener and throws if attach never ran.
 */
package app.track

import android.view.MotionEvent
import app.geometry.Vec2
import rs.core.event.ChangeListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.PointerEvent

class TapListener {
    fun interface TapHandler {
        fun onTap(event: PointerEvent)
    }

    private lateinit var dob: DisplayObject
    private lateinit var handler: TapHandler
    private var point: Vec2? = null
    /**
     * Set by a pressed move and cleared on down; while set, the up is not forwarded.
     */
    private var pendingTap = false
    private var attached = false
    @JvmField
    var resetEnabled: Boolean = true

    private val listener: ChangeListener<PointerEvent> = object : ChangeListener<PointerEvent> {
        override fun onEvent(value: PointerEvent) {
            processMotion(value)
        }
    }

    private fun processMotion(event: PointerEvent) {
        event.handled = true
        // An action index above 1 before any pressed move cancels the event and drops the start
        // point.
        if (event.getActionIndex() > 1 && !pendingTap) {
            event.setCancelled(true)
            point = null
            return
        }
        when (event.action) {
            // down
            MotionEvent.ACTION_DOWN -> {
                point = Vec2(event.x, event.y)
                pendingTap = false
            }
            // move
            MotionEvent.ACTION_MOVE -> {
                if (event.isAnyPressed) {
                    pendingTap = true
                }
            }
            // up
            MotionEvent.ACTION_UP -> {
                point = null
                if (!pendingTap) {
                    if (resetEnabled) {
                        // Leaves the forwarded up unhandled so it can still reach other listeners.
                        event.handled = false
                    }
                    forwardMotion(event)
                }
            }
        }
    }

    private fun forwardMotion(event: PointerEvent) {
        handler.onTap(event)
    }

    fun attach(dob: DisplayObject, handler: TapHandler) {
        this.dob = dob
        dob.onMotion.add(listener)
        this.handler = handler
        attached = true
    }

    val isAttached: Boolean
        get() = attached

    fun detach() {
        if (!attached) {
            throw RuntimeException("TapListener is not added yet")
        }
        dob.onMotion.remove(listener)
    }
}
