/*
 * Routes pointer events to the display tree of one stage. onTouchEvent hit-tests the point,
 * captures a pressed target on a down action and sends later actions to that captured target.
 * dispatchTouch then sets drag flags against the press start point, notifies touchDispatcher
 * listeners and bubbles the event up interactive ancestors. pressedTarget and pressStartPoint are
 * shared between these steps, and a cancelled event outside scroll lock resets the press to the
 * stage.
 */
package rs.lib.mp.pixi

import android.view.MotionEvent
import app.geometry.Vec2
import config.FeatureFlags
import rs.core.event.BooleanProperty
import rs.core.event.EventDispatcher
import rs.core.p

class InteractionManager(
    private val stage: Stage
) {

    /**
     * Receives every non-down action until the next capturing down; it falls back to the stage
     * when it leaves the stage or on a cancel.
     */
    private var pressedTarget: DisplayObject? = null
    private var pressStartPoint: Vec2? = null
    private var isDraggingX = false
    private var isDraggingY = false

    private fun logScrollLocked(locked: Boolean) {
        p("isScrollLocked=$locked")
    }

    /**
     * Children are tried from last to first, so the topmost one wins, and a clipped container is
     * entered only when the point is inside it. Invisible or disabled objects, and those with
     * alpha below 1e-8, return null for their whole subtree. A non-interactive object can still be
     * hit only if it is a TextureSprite under an interactive ancestor that is not the stage.
     */
    private fun hitTestRecursive(displayObject: DisplayObject, x: Float, y: Float, insideInteractive: Boolean): DisplayObject? {
        if (!displayObject.isVisible || !displayObject.isEnabled || (displayObject.alpha < 1.0E-8f)) return null
        if (displayObject is DisplayObjectContainer && (displayObject.clipRect == null || displayObject.globalHitTest(x, y))) {
            var i1 = displayObject.children.size - 1
            while (i1 >= 0) {
                val hit = hitTestRecursive(
                    displayObject.getChildAt(i1),
                    x,
                    y,
                    (displayObject.isInteractive && displayObject !== stage) || insideInteractive
                )
                if (hit != null) {
                    return hit
                }
                i1--
            }
        }
        if (!displayObject.isInteractive && (!insideInteractive || displayObject !is TextureSprite)) return null
        if (displayObject.wantHitTest() && displayObject.globalHitTest(x, y)) return displayObject
        return null
    }

    private val touchDispatcher: EventDispatcher<PointerEvent> = EventDispatcher<PointerEvent>()
    private val scrollLockProperty: BooleanProperty<Boolean>
    private fun dispatchTouch(target: DisplayObject?, event: PointerEvent) {
        if (event.isDownAction) {
            val start = Vec2(event.x, event.y)
            pressStartPoint = start
            event.setLocalPoint(start)
            isDraggingX = false
            isDraggingY = false
        } else {
            val start = pressStartPoint
            if (start != null) {
                val dx = event.x - start.components[0]
                val dy = event.y - start.components[1]
                // The drag flags latch: with a threshold of 10, dx 12 and then dx 3 keeps primary
                // pressed true until the next down action.
                if (Math.abs(dx) > FeatureFlags.getDragThreshold()) {
                    isDraggingX = true
                }
                event.setPrimaryPressed(isDraggingX)
                if (Math.abs(dy) > FeatureFlags.getDragThreshold()) {
                    isDraggingY = true
                }
                event.setSecondaryPressed(isDraggingY)
            }
        }
        if (target != null) event.target = target
        touchDispatcher.dispatch(event)
        // Bubble the event up through interactive ancestors until one leaves it unhandled
        var dob: DisplayObject? = target
        while (dob != null) {
            if (dob.isInteractive) {
                event.handled = false
                event.target = dob
                // isHit tells whether the pointer is still over this ancestor, which can be false
                // during a drag.
                dob.isHit = dob.globalHitTest(event.x, event.y)
                dob.motion(event)
                if (!event.handled) break
            }
            dob = dob.parent
        }
        // The property is set true in init, so this reset only happens once scroll lock has been
        // turned off.
        if (event.isCancelled && !(scrollLockProperty.get() as Boolean)) {
            p("InteractionManager, pressedDob discarded")
            pressedTarget = stage
            pressStartPoint = null
        }
        if (event.isUpAction) pressStartPoint = null
    }

    /**
     * Climbs from the hit object to its nearest interactive ancestor, and falls back to the stage
     * when nothing is hit.
     */
    private fun findInteractive(x: Float, y: Float): DisplayObject {
        var hitTest = hitTest(x, y)
        while (hitTest != null && !hitTest.isInteractive) {
            hitTest = hitTest.parent
        }
        return hitTest ?: stage
    }

    fun hitTest(x: Float, y: Float): DisplayObject? {
        return hitTestRecursive(stage, x, y, false)
    }

    fun getTouchDispatcher(): EventDispatcher<PointerEvent> {
        return this.touchDispatcher
    }

    fun getPressedTarget(): DisplayObject? {
        return pressedTarget
    }

    init {
        scrollLockProperty = BooleanProperty(false)
        scrollLockProperty.setName("isScrollLocked")
        scrollLockProperty.setValue(true)
        scrollLockProperty.onChange {
            logScrollLocked(it!! as Boolean)
        }
    }

    fun getScrollLockProperty(): BooleanProperty<Boolean> {
        return scrollLockProperty
    }

    /**
     * Down and pointer-down actions start a press; every other action goes to the captured
     * pressedTarget.
     */
    fun onTouchEvent(rsEvent: PointerEvent, timestamp: Long) {
        val action = rsEvent.action
        var findInteractive = findInteractive(rsEvent.x, rsEvent.y)
        p("InteractionManager, onTouchEvent(), e: $rsEvent")
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_POINTER_DOWN) {
            val pressed = pressedTarget
            // This gives later moves and ups a receiver that is still on stage.
            if (pressed != null && !pressed.isOnStage()) {
                pressedTarget = stage
            }
            val current = pressedTarget
            if (current != null) {
                rsEvent.target = current
                dispatchTouch(current, rsEvent)
                return
            }
        }
        // A new press captures the hit target if none is held, on a first finger's down (a new gesture), or when the action index is 1.
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) && (pressedTarget == null || action == MotionEvent.ACTION_DOWN || rsEvent.getActionIndex() == 1)) {
            pressedTarget = findInteractive
            findInteractive.isHit = true
        }
        val target = pressedTarget
        // There is no held target here only for a non-down action with no captured press, and such
        // an event is dispatched only when it lands on the stage itself.
        if (target != null || findInteractive === stage) {
            if (target != null) {
                findInteractive = target
            }
            dispatchTouch(findInteractive, rsEvent)
        }
    }
}
