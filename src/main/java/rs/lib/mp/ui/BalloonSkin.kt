package rs.lib.mp.ui

import app.track.UiBox
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

/**
 * A tooltip's skin: the body fills the box and the arrow sticks out at arrowX, below the body
 * when the tooltip stands above its target (Tooltip.TOP) and, turned over, above it when the
 * tooltip stands below (Tooltip.BOTTOM). Align codes as the tooltip's: 3 top, 4 bottom.
 */
class BalloonSkin(val arrow: DisplayObject, private val body: DisplayObject) : UiBox() {
    private var arrowX = 0f
    private var align = Tooltip.BOTTOM

    init {
        addChild(body)
        addChild(arrow)
    }

    fun setArrowX(value: Float) {
        if (arrowX == value) return
        arrowX = value
        scheduleValidation()
    }

    fun setAlign(value: Int) {
        if (align == value) return
        align = value
        scheduleValidation()
    }

    override fun onValidate() {
        DisplayUtil.setSize(body, width, height)
        arrow.x = arrowX
        if (align == Tooltip.TOP) {
            arrow.y = height
            arrow.scaleY = 1f
        } else {
            arrow.y = 0f
            arrow.scaleY = -1f
        }
    }
}
