/*
 * Carries one pointer input event: an Android MotionEvent action code, the stage position and a
 * timestamp, while subclasses answer per-pointer queries for multi-touch. Button, cancel, handled
 * and local-point state are set after construction by the code that dispatches the event.
 * nativeEvent and target are lateinit, so reading either one before it is assigned throws.
 */
package rs.lib.mp.pixi

import android.view.MotionEvent
import app.geometry.Vec2
import rs.core.event.Event

abstract class PointerEvent(val action: Int, val x: Float, val y: Float, val timestamp: Long) : Event("RsEvent") {
    lateinit var nativeEvent: Any
    lateinit var target: DisplayObject

    /** The pointer's stage position (the drag script's name for [x], [y]). */
    val globalX: Float
        get() = x
    val globalY: Float
        get() = y

    private var localPoint: Vec2? = null

    abstract fun getPointerX(index: Int): Float

    abstract fun getPointerY(index: Int): Float

    abstract fun getPointerId(index: Int): Int

    /** The index of the pointer with the given id in this event, -1 when it is not in it. */
    open fun findPointerIndex(pointerId: Int): Int = (0 until getPointerCount()).firstOrNull { getPointerId(it) == pointerId } ?: -1

    val isCancelAction: Boolean get() = action == MotionEvent.ACTION_CANCEL
    /**
     * Counts a secondary pointer going down as a down.
     */
    val isDownAction: Boolean get() = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
    /**
     * Cancel also counts as an up, so a cancelled gesture ends like a release; isCancelAction
     * tells the two apart.
     */
    val isUpAction: Boolean get() = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP
    val isMoveAction: Boolean get() = action == MotionEvent.ACTION_MOVE
    val isPrimaryPressed: Boolean get() = primaryPressed
    val isSecondaryPressed: Boolean get() = secondaryPressed
    /**
     * Also checks the tertiary flag, which has no getter of its own.
     */
    val isAnyPressed: Boolean get() = primaryPressed || secondaryPressed || tertiaryPressed

    abstract fun getPointerCount(): Int
    /** The pressed button, in the order of the flags below: 1 primary, 2 secondary, 3 tertiary, 0 none. */
    fun getButton(): Int = if (tertiaryPressed) 3 else if (secondaryPressed) 2 else if (primaryPressed) 1 else 0


    private var primaryPressed = false
    private var secondaryPressed = false
    private var tertiaryPressed = false

    val isCancelled: Boolean get() = cancelled

    fun setCancelled(value: Boolean) {
        cancelled = value
    }

    var handled = false

    private var cancelled = false

    fun setLocalPoint(value: Vec2?) {
        localPoint = value
    }

    fun setTertiaryPressed(value: Boolean) {
        tertiaryPressed = value
    }

    abstract fun getActionIndex(): Int

    abstract fun getPointerType(pointerId: Int): Int

    override fun toString(): String {
        // Actions missing from the map are printed as their raw code.
        val actionStr = actionNames[action] ?: action
        return "action=$actionStr, x=$x, y=$y}"
    }

    fun setPrimaryPressed(value: Boolean) {
        primaryPressed = value
    }

    fun setSecondaryPressed(value: Boolean) {
        secondaryPressed = value
    }

    companion object {
        private val actionNames = mapOf(
            MotionEvent.ACTION_DOWN to "down",
            MotionEvent.ACTION_UP to "up",
            MotionEvent.ACTION_MOVE to "move",
            MotionEvent.ACTION_CANCEL to "cancel",
            MotionEvent.ACTION_OUTSIDE to "outside",
            MotionEvent.ACTION_POINTER_DOWN to "pointer_down",
            MotionEvent.ACTION_POINTER_UP to "pointer_up"
        )
    }
}
