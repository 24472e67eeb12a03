/*
 * Moves keyboard focus among a list of registered controls in response to D-pad key-down events.
 * handleKeyEvent filters the action and key code, then passes the four direction keys to
 * moveFocus. moveFocus compares the global rectangle of the current selection with that of each
 * visible candidate and marks the nearest one in the pressed direction as interactive.
 * registerItem adds and removes candidates. setSelectedItem swaps the tracked selection, clearing
 * the old control's interactive flag before it dispatches onSelectionChanged. A left press that
 * finds no candidate calls notifyEdge, which subclasses may override, and that fires onEdge.
 */
package app.ui.control

import android.view.KeyEvent as NativeKeyEvent
import app.util.GuideGate
import kotlin.math.abs
import rs.core.event.EventDispatcher2
import rs.lib.mp.pixi.DisplayUtil
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.pixi.Rectangle

open class FocusGroup(/**
 * Parent container
 */
    private val host: ControlManager) {
    /**
     * Current selected item
     */
    private var selectedItem: RsControl? = null
    /**
     * Dispatched only by setSelectedItem, and only when the selection actually changes; moveFocus
     * never fires it.
     */
    private var onSelectionChanged: EventDispatcher2 = EventDispatcher2()
    private var onEdge: EventDispatcher2 = EventDispatcher2()
    /**
     * Order matters: when nothing is selected, the control registered first receives focus.
     * ArrayList.remove drops only the first occurrence of a control that was added twice.
     */
    private var items: ArrayList<RsControl> = ArrayList()
    open fun clearItems() {
        items.clear()
    }

    /**
     * The comparison is by identity, so passing the current item does nothing and fires no event.
     * The field is nulled before the old control's flag is cleared, so it already reads null
     * during that call. The new control's interactive flag is not touched here.
     */
    fun setSelectedItem(value: RsControl?) {
        val old: RsControl? = selectedItem
        if (old === value) {
            return
        }
        if (old != null) {
            selectedItem = null
            old.setInteractiveFlag(false)
        }
        selectedItem = value
        onSelectionChanged.dispatch()
    }

    /**
     * @see #selectedItem
     */
    fun getSelectedItem(): RsControl? {
        return selectedItem
    }

    fun getOnSelectionChanged(): EventDispatcher2 {
        return onSelectionChanged
    }

    fun getOnEdge(): EventDispatcher2 {
        return onEdge
    }

    fun registerItem(control: RsControl, register: Boolean) {
        if (register) {
            items.add(control)
        } else {
            items.remove(control)
        }
    }

    fun handleKeyEvent(e: KeyEvent): Boolean {
        val key: Int = e.getKeyCode()
        // Only key-down is handled. The four direction key codes are consumed and every other key
        // is left for other handlers.
        if (e.getAction() != NativeKeyEvent.ACTION_DOWN) {
            return false
        }
        when (key) {
            NativeKeyEvent.KEYCODE_DPAD_UP, NativeKeyEvent.KEYCODE_DPAD_DOWN, NativeKeyEvent.KEYCODE_DPAD_RIGHT, NativeKeyEvent.KEYCODE_DPAD_LEFT -> {
                moveFocus(key)
                return true
            }
        }
        return false
    }

    /**
     * With an empty list this does nothing. With no selection, item 0 gets the flag whatever the
     * direction or its visibility, and no event is dispatched.
     */
    private fun moveFocus(keyCode: Int) {
        if (items.size == 0) {
            return
        }
        val current = selectedItem
        if (current == null) {
            val first = items.get(0)
            selectedItem = first
            first.setInteractiveFlag(true)
            return
        }
        var dx = 0
        var dy = 0
        when (keyCode) {
            NativeKeyEvent.KEYCODE_DPAD_UP -> dy = -1
            NativeKeyEvent.KEYCODE_DPAD_DOWN -> dy = 1
            NativeKeyEvent.KEYCODE_DPAD_RIGHT -> dx = 1
            NativeKeyEvent.KEYCODE_DPAD_LEFT -> dx = -1
        }

        // Get current focused item global rect
        val currentRect = Rectangle()
        // Both rectangles start at the local origin and are converted to global coordinates in
        // place, so controls in different containers are compared in one space.
        currentRect.setTo(
            0f,
            0f,
            current.width,
            current.height,
        )
        current.rectLocalToGlobal(
            currentRect,
            currentRect
        )

        // Temporary rect for checking others
        val testRect = Rectangle()
        var selected: RsControl? = null
        // Candidates outside the pressed direction keep this sentinel distance, and the strict
        // comparison below means they can never win.
        var bestFit = Long.MAX_VALUE.toFloat()
        for (item in items) {
            if (!item.isVisible || DisplayUtil.isInside(item, current)) {
                continue
            }
            testRect.setTo(
                0f,
                0f,
                item.width,
                item.height,
            )
            item.rectLocalToGlobal(testRect, testRect)

            // all 4 directions
            var dist = Long.MAX_VALUE.toFloat()
            // Right needs the candidate's left edge past the current left edge and its bottom
            // below the current top. For current (0,0,100,50) and a candidate at (150,0,100,50),
            // the distance is measured from (100,25) to (150,25).
            if (dx == 1 && testRect.getX() > currentRect.getX()
                    && testRect.getBottom() > currentRect.getY()) {
                dist = GuideGate.distance(
                    currentRect.getRight(),
                    currentRect.getY() + currentRect.getHeight() / 2,
                    testRect.getX(),
                    testRect.getY() + testRect.getHeight() / 2,
                )
            } else if (dx == -1 && testRect.getRight() < currentRect.getRight()) {
                dist = GuideGate.distance(
                    currentRect.getX(),
                    currentRect.getY() + currentRect.getHeight() / 2,
                    testRect.getRight(),
                    testRect.getY() + testRect.getHeight() / 2,
                )
            } else if (dy == 1 && testRect.getY() > currentRect.getY()) {
                dist = GuideGate.distance(
                    currentRect.getX() + currentRect.getWidth() / 2,
                    currentRect.getBottom(),
                    testRect.getX() + testRect.getWidth() / 2,
                    testRect.getY(),
                )
            } else if (dy == -1 && testRect.getBottom() < currentRect.getBottom()) {
                dist = GuideGate.distance(
                    currentRect.getX() + currentRect.getWidth() / 2,
                    currentRect.getY(),
                    testRect.getX() + testRect.getWidth() / 2,
                    testRect.getBottom(),
                )
            }
            // The strict less-than means an equal distance leaves the earlier registered item as
            // the winner.
            if (abs(dist) < bestFit) {
                bestFit = abs(dist)
                selected = item
            }
        }
        // The winner only gets its interactive flag set, and selectedItem stays unchanged. With no
        // candidate, only DPAD left reports the edge.
        if (selected != null) {
            selected.setInteractiveFlag(true)
        } else if (keyCode == NativeKeyEvent.KEYCODE_DPAD_LEFT) {
            notifyEdge()
        }
    }

    open fun notifyEdge() {
        onEdge.dispatch()
    }

}
