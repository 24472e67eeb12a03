/*
 * Wraps at most one child control and sizes itself to that child, redrawing whenever the child
 * raises a change event. setChild moves the change listener and the child between the old and new
 * control, and onRedraw validates the child, puts it at its pivot and copies its size.
 */
package app.indicators

import app.ui.control.RsControl
import rs.core.event.ChangeListener
import rs.core.event.Event

class ChildWrapper(child: RsControl?) : RsControl() {
    /**
     * Set only for the duration of onRedraw, so change events the child raises while it is
     * validated or moved do not invalidate this wrapper again.
     */
    private var layingOut = false
    private var child: RsControl? = null
    private val childSizeListener = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            if (layingOut) {
                return
            }
            invalidate()
        }
    }

    init {
        if (child != null) {
            setChild(child)
        }
    }

    fun setChild(child: RsControl?) {
        val oldChild = this.child
        // Identity check: setting the same child again returns before any listener work, so the
        // listener is never added twice.
        if (oldChild === child) {
            return
        }
        if (oldChild != null) {
            oldChild.changeEvent.removeListener(this.childSizeListener)
            this.removeChild(oldChild)
        }

        this.child = child
        if (child != null) {
            this.addChild(child)
            child.changeEvent.addListener(this.childSizeListener)
        }

        this.invalidate()
    }

    protected override fun onRedraw() {
        this.layingOut = true
        val child = this.child
        val width: Float
        val height: Float
        if (child != null) {
            child.validate()
            width = child.width
            height = child.height
            child.x = child.pivotX
            child.y = child.pivotY
        } else {
            // With no child the wrapper still takes a fixed 20 by 20 size.
            width = 20.0f
            height = 20.0f
        }
        this.applySize(width, height, false)
        this.layingOut = false
    }
}
