/*
 * Hands child placement to a RectTransform that can be replaced. On redraw it validates and
 * collects the children (only visible ones when autoLayout is on, all of them otherwise) and runs
 * the transform with the explicit size as the minimum. It then resizes itself to the result's
 * right and bottom. Adding or removing RsControl children hooks or unhooks change and visibility
 * listeners that schedule a relayout. The layouting flag ignores size events that its own pass
 * raises.
 */
package rs.lib.mp.ui

import app.ui.control.RsControl
import app.geometry3.Rect2
import app.geometry3.RectTransform
import app.geometry3.ScaleBounds
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.lib.mp.pixi.DisplayObject

open class LayoutContainer : RsControl {
    private var layouting = false

    private var layout: RectTransform
    /**
     * When false, invisible children are also validated and passed to the layout.
     */
    var autoLayout: Boolean = true
        set(value) {
            if (field == value) {
                return
            }
            field = value
            scheduleUpdate()
        }
    /**
     * Reused across redraws; only right and bottom are read.
     */
    private val layoutResult = Rect2()


    private val layoutParams = ScaleBounds()

    private val visibleChildren = ArrayList<DisplayObject>()

    constructor(layout: RectTransform) : super() {
        this.layout = layout
    }

    /** Lays the children out again at the next validation. */
    fun updateLayout() = scheduleUpdate()

    fun getLayout(): RectTransform {
        return layout
    }

    fun setLayout(value: RectTransform) {
        // Does not schedule an update; the new layout is used at the next redraw.
        this.layout = value
    }

    override fun addChild(child: DisplayObject) {
        super.addChild(child)
        if (child is RsControl) {
            child.changeEvent.addListener(childSizeListener)
            child.onVisibleChange.addListener(childVisibilityListener)
        }
        scheduleUpdate()
    }

    override fun addChildAt(child: DisplayObject, index: Int) {
        super.addChildAt(child, index)
        if (child is RsControl) {
            child.changeEvent.addListener(childSizeListener)
            child.onVisibleChange.addListener(childVisibilityListener)
        }
        scheduleUpdate()
    }

    override fun onRedraw() {
        layouting = true
        val visibleChildren = visibleChildren
        visibleChildren.clear()

        val cnt = children.size
        for (i in 0..cnt - 1) {
            val child = getChildAt(i)
            if (!autoLayout || child.isVisible) {
                if (child is RsControl) {
                    child.validate()
                }
                visibleChildren.add(child)
            }
        }

        // The explicit size acts as a minimum for the transform.
        layoutParams.minWidth = this.explicitWidth
        layoutParams.minHeight = this.explicitHeight
        layout.transform(visibleChildren, layoutParams, layoutResult)
        // Size comes from the far edges, e.g. right 120 and bottom 40 give 120×40, so any left or
        // top offset counts toward it.
        this.applySize(layoutResult.right, layoutResult.bottom, false)
        layouting = false
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        if (child is RsControl) {
            child.changeEvent.removeListener(childSizeListener)
            child.onVisibleChange.removeListener(childVisibilityListener)
        }
        scheduleUpdate()
    }

    /**
     * Initialized with the other properties before any subclass constructor body runs, so
     * subclasses such as IconLabel can add children in their constructors.
     */
    private val childSizeListener = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            if (layouting) return
            scheduleUpdate()
        }
    }

    private val childVisibilityListener = object : ChangeListener<Boolean> {
        override fun onEvent(value: Boolean) {
            // Schedules a relayout even during a layout pass, unlike childSizeListener.
            this@LayoutContainer.scheduleUpdate()
        }
    }
}
