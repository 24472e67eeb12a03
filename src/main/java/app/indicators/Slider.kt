/*
 * A horizontal slider whose value, kept within minValue..maxValue, is shown by a filled line, a
 * faded remainder line and a circular thumb, with an optional text label below. Its child parts
 * are created in doStageAdded and removed in doStageRemoved, so layout and label updates happen
 * only while it is on a stage. Pointer down sets the value from the press position, moves shift it
 * by the horizontal drag distance, and up ends the drag. changedSignal, pressedSignal and
 * releasedSignal report these steps to listeners. Padding, enabled and text changes schedule a
 * redraw, in which onRedraw lays out the parts and sets the control's height from them.
 */
package app.indicators

import app.ui.control.RsControl
import app.geometry.Vec2
import rs.core.event.ChangeListener
import rs.core.event.EventDispatcher
import rs.core.severe
import rs.lib.mp.pixi.CircleObject
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.PointerEvent
import app.actor.FontStyle
import text.LabelFactory
import text.TextField

open class Slider : RsControl() {
    companion object {
        /**
         * dragState holds one of these two values.
         */
        private const val DRAG_MODE_NONE = 1
        private const val DRAG_MODE_DRAGGING = 2
    }
    private lateinit var valueLine: ColorRectangle
    private lateinit var outsideLine: ColorRectangle

    private lateinit var thumb: CircleObject
    /**
     * Dispatched from setCurrentValue, and only while the control is on a stage.
     */
    val changedSignal = EventDispatcher<Slider>()
    val pressedSignal = EventDispatcher<Slider>()
    val releasedSignal = EventDispatcher<Slider>()

    private var labelStyle: FontStyle? = null
    private var label: TextField? = null
    var minValue = 0f
    private var dragStartPoint: Vec2? = null
    private var dragStartValue = 0f
    private var valueFormatter: ValueFormatter? = null
    private var text: String? = null
    /**
     * Each padding setter schedules an update only when the value actually changes.
     */
    var topPadding = 0f
        set(value) {
            if (field == value) return

            field = value
            scheduleUpdate()
        }
    var bottomPadding = 0f
        set(value) {
            if (field == value) return

            field = value
            scheduleUpdate()
        }

    var leftPadding = 0f
        set(value) {
            if (field == value) return

            field = value
            scheduleUpdate()
        }
    var rightPadding = 0f
        set(value) {
            if (field == value) return

            field = value
            scheduleUpdate()
        }
    /**
     * Set only through setCurrentValue, which keeps it between minValue and maxValue.
     */
    var currentValue = 0f
        private set
    private val dragPoint = Vec2()
    private val inputListener = ChangeListener<PointerEvent> { value ->
        val event = value as PointerEvent
        // Input is handled only while enabled. Down and up events are consumed; move events are
        // left unconsumed.
        if (this@Slider.isEnabled) {
            if (event.isDownAction) {
                event.consumed = true
                onPressed(event)
            } else if (event.isMoveAction) {
                onMoved(event)
            } else if (event.isUpAction) {
                event.consumed = true
                onReleased(event)
            }
        }
    }
    var maxValue = 1f
    var dragState = DRAG_MODE_NONE
        private set

    /**
     * A change shows only at the next refreshLabel call, such as one from setText or from a value
     * change while on stage.
     */
    var showValue = true
        set(value) {
            field = value
        }
    init {
        // Default size is 200 by 20, and the control is made interactive so that it receives
        // pointer events.
        setSize(200f, 20f)
        isInteractive = true
        color = 0xeeeeee
    }

    private fun layoutParts() {
        val buffers = requireStage().buffers
        val scale = buffers.scale
        val lineY = topPadding + 8 * scale
        // ratio is the value's place along the range. For example, 0.25 in a 0..1 range puts the
        // thumb a quarter of the way along the track, and the remainder line then runs from the
        // thumb to the track's end.
        val ratio = (currentValue - minValue) / (maxValue - minValue)
        thumb.x = leftPadding + trackWidth * ratio
        thumb.y = valueLine.height / 2 + lineY

        valueLine.x = leftPadding
        valueLine.y = lineY
        valueLine.width = trackWidth * ratio

        val outsideX = leftPadding + trackWidth * ratio
        outsideLine.x = outsideX
        outsideLine.width = leftPadding + trackWidth - outsideX
        outsideLine.y = lineY
    }

    /**
     * The width left for the track after the left and right padding are taken off.
     */
    val trackWidth: Float
        get() = width - (leftPadding + rightPadding)

    private fun onPressed(e: PointerEvent) {
        dragState = DRAG_MODE_DRAGGING
        dragStartPoint = Vec2(e.x, e.y)
        // The press point is converted to local coordinates in place, so it can be measured
        // against the padding.
        globalToLocal(dragStartPoint!!, dragStartPoint!!)
        // Example: with width 200, no padding and range 0..1, a press at local x 50 gives a
        // percent of 0.25 and a value of 0.25.
        val percent = (dragStartPoint!!.data[0] - leftPadding) / (width - leftPadding - rightPadding)
        dragStartValue = minValue + percent * (maxValue - minValue)
        setCurrentValue(dragStartValue)
        pressedSignal.dispatch(this)
    }

    private fun onReleased(e: PointerEvent) {
        if (dragState != DRAG_MODE_DRAGGING) return

        dragState = DRAG_MODE_NONE
        releasedSignal.dispatch(this)
    }

    private fun onMoved(e: PointerEvent) {
        if (dragState != DRAG_MODE_DRAGGING) return
        updateFromDrag(e)
    }

    private fun updateFromDrag(e: PointerEvent) {
        dragPoint.data[0] = e.x
        dragPoint.data[1] = e.y
        globalToLocal(dragPoint, dragPoint)
        val start = dragStartPoint ?: error("Required value was null.")
        // Only the x change since the press counts. Continuing the example, moving to x 110 adds
        // 60/200 and sets 0.55; setCurrentValue clamps the result.
        val px = (dragPoint.data[0] - leftPadding - (start.data[0] - leftPadding)) / (width - leftPadding - rightPadding)
        setCurrentValue(dragStartValue + px * (maxValue - minValue))
    }

    private fun setLabelText(text: String?) {
        val style = labelStyle
        // Without a style no label is created, and the text is logged and dropped.
        if (style == null) {
            severe("fontStyle missing, label text skipped, text=$text")
            return
        }
        var label = this.label
        // The label is created on the first text and kept afterwards.
        if (label == null) {
            label = LabelFactory.create(style)
            addChild(label)
            this.label = label
        }
        label.setText(text ?: "")
        scheduleUpdate()
    }

    private fun refreshLabel() {
        val vf = valueFormatter
        val text = vf?.format(currentValue)
        var s = this.text ?: ""
        // A null formatter or null result appends nothing when showValue is true.
        if (showValue && text != null) s += text
        // Off stage nothing is shown; doStageAdded calls refreshLabel later to display the stored
        // text.
        if (this.stage != null) setLabelText(s)
    }

    override fun doStageAdded() {
        super.doStageAdded()
        val buffers = requireStage().buffers
        val scale = buffers.scale
        valueLine = ColorRectangle()
        // The line thickness is 2 times the stage scale. The width of 4 is a placeholder until
        // layoutParts sets the real width.
        valueLine.setSize(4f, scale * 2)
        addChild(valueLine)
        outsideLine = ColorRectangle()
        outsideLine.setSize(4f, scale * 2)
        outsideLine.alpha = 0.4f
        addChild(outsideLine)
        thumb = CircleObject()
        updateThumbAlpha()
        thumb.radius = scale * 6f
        addChild(thumb)
        refreshLabel()
        layoutParts()
        // This input subscription is paired with its removal in doStageRemoved.
        onMotion.add(inputListener)
    }

    override fun doStageRemoved() {
        if (valueLine.parent != null) {
            removeChild(valueLine)
        }
        if (outsideLine.parent != null) {
            removeChild(outsideLine)
        }
        if (thumb.parent != null) {
            removeChild(thumb)
        }
        onMotion.remove(inputListener)
        super.doStageRemoved()
    }

    fun setLabelStyle(labelStyle: FontStyle?) {
        this.labelStyle = labelStyle
    }

    override var isEnabled: Boolean
        get() = super.isEnabled
        set(isEnabled) {
        if (super.isEnabled == isEnabled) return

        super.isEnabled = isEnabled
        // thumb exists only after the first doStageAdded, so the check avoids touching it before
        // then.
        if (::thumb.isInitialized) updateThumbAlpha()
        scheduleUpdate()
    }

    private fun updateThumbAlpha() {
        thumb.alpha = if (this.isEnabled) 1f else 0.5f
    }

    fun setText(text: String?) {
        if (this.text == text) return

        this.text = text
        refreshLabel()
    }

    fun setValueFormatter(value: ValueFormatter?) {
        valueFormatter = value
        refreshLabel()
    }

    override fun onRedraw() {
        val buffers = requireStage().buffers
        val scale = buffers.scale
        layoutParts()
        val label = this.label
        if (label != null) {
            label.x = leftPadding
            // The label sits 8 times scale below the bottom of the line.
            label.y = valueLine.y + valueLine.height + 8 * scale
        }

        // Height is the line's bottom plus the label height (16 times scale when there is no
        // label) plus bottomPadding.
        height = valueLine.y + valueLine.height + (label?.height ?: (16 * scale)) + bottomPadding
    }

    fun setCurrentValue(v: Float) {
        // This equality check compares the unclamped input.
        if (currentValue == v) return

        // NaN is logged and ignored, so the value stays unchanged.
        if (v.isNaN()) {
            severe("RsSlider.setValue(), value is Float.NaN")
            return
        }
        currentValue = v
        if (v < minValue) currentValue = minValue
        if (v > maxValue) currentValue = maxValue
        // Off stage only the stored value changes: no layout, no label update and no
        // changedSignal.
        if (stage != null) {
            layoutParts()
            refreshLabel()
            changedSignal.dispatch(this)
        }
    }

    /**
     * Implementations turn currentValue into label text. refreshLabel calls format on each text or
     * formatter change, and on value changes while the slider is on stage.
     */
    abstract class ValueFormatter {
        abstract fun format(value: Float): String?
    }

}
