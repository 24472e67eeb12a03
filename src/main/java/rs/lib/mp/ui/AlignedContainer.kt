/*
 * Lays out children as rows. Each child is placed horizontally by its own alignment (0 start, 1
 * center, 2 end, with start and end swapped for right-to-left text), and all children are placed
 * vertically by one container-wide alignment. The container keeps its width and takes the tallest
 * child's height. Change and visibility events from RsControl children schedule a relayout, and
 * the layouting flag ignores size events raised during its own pass. Add children with
 * addChildAligned and remove them with removeChild so the listeners and the alignment map stay
 * paired.
 */
package rs.lib.mp.ui

import app.ui.control.RsControl
import i18n.Localizer
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil
import kotlin.math.max

/**
 * Here we use children align property to implement row alignment.
 */
class AlignedContainer : RsControl() {
    private var layouting = false
    /**
     * Children added without addChildAligned have no entry here, so their align is null and their
     * x is never set.
     */
    private val childAlignments = LinkedHashMap<DisplayObject, Int>()

    /**
     * 3 pins children to the top, 4 to the bottom and 1 to the middle; any other value leaves y
     * unchanged.
     */
    private var alignment = 3

    private val sizeListener = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            if (layouting) return
            scheduleUpdate()
        }
    }

    private val visibilityListener = object : ChangeListener<Boolean> {
        override fun onEvent(value: Boolean) {
            // Schedules a relayout even while a layout pass is running, unlike sizeListener.
            this@AlignedContainer.scheduleUpdate()
        }
    }

    fun addChildAligned(child: DisplayObject, valueAlign: Int) {
        super.addChild(child)
        childAlignments[child] = valueAlign
        if (child is RsControl) {
            child.changeEvent.addListener(sizeListener)
            child.onVisibleChange.addListener(visibilityListener)
        }
        scheduleUpdate()
    }

    fun setAlignment(alignment: Int) {
        // Does not schedule an update; the new value takes effect at the next redraw.
        this.alignment = alignment
    }

    override fun onRedraw() {
        layouting = true
        var maxHeight = 0f

        val numChildren = children.size
        for (i in 0..numChildren - 1) {
            val child = getChildAt(i)
            if (child is RsControl) {
                // Validation runs before measuring, so the widths and heights read below are
                // current.
                child.validate()
            }
            val u = DisplayUtil
            maxHeight = max(maxHeight, u.heightOf(child))
            val rtl = Localizer.isRtl
            val align = childAlignments[child]
            // In right-to-left text the meanings of 0 and 2 swap, so 0 goes to the right edge.
            if (align == 0 && !rtl || align == 2 && rtl) {
                child.x = 0f
            } else if (align == 1) {
                // E.g. width 200 and child width 50 give x = 75.
                child.x = width / 2 - u.widthOf(child) / 2
            } else if (align == 2 && !rtl || align == 0 && rtl) {
                child.x = width - u.widthOf(child)
            }
        }

        // The height is applied before the vertical pass, once maxHeight covers every child.
        applySize(width, maxHeight, false)

        val count = children.size
        for (i in 0..count - 1) {
            val child = getChildAt(i)
            if (alignment == 3) {
                child.y = 0f
                continue
            }
            if (alignment == 4) {
                // E.g. maxHeight 40 and child height 30 give y = 10.
                child.y = maxHeight - DisplayUtil.heightOf(child)
                continue
            }
            if (alignment == 1) {
                child.y = maxHeight / 2f - DisplayUtil.heightOf(child) / 2f
                continue
            }
        }

        layouting = false
    }

    override fun removeChild(child: DisplayObject) {
        super.removeChild(child)
        if (child is RsControl) {
            child.changeEvent.removeListener(sizeListener)
            child.onVisibleChange.removeListener(visibilityListener)
        }
        // Dropping the entry means a later re-add must supply its alignment again.
        childAlignments.remove(child)
        scheduleUpdate()
    }

}
