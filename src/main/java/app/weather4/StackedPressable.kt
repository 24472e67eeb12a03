/*
 * Layers two display objects into one pressable box. The front sits above the back, both are
 * stretched to the box on validation, and pressed state is forwarded to whichever of them listens
 * for it.
 */
package app.weather4

import app.track.UiBox
import app.ui.control.BooleanListener
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayUtil

class StackedPressable(private val front: DisplayObject, private val back: DisplayObject) : UiBox(), BooleanListener {
    init {
        // Adding the back first puts it beneath the front in drawing order.
        addChild(this.back)
        addChild(this.front)
    }

    override fun setPressed(value: Boolean) {
        if (this.front is BooleanListener) {
            this.front.setPressed(value)
        }

        if (this.back is BooleanListener) {
            this.back.setPressed(value)
        }
    }

    override fun onValidate() {
        DisplayUtil.setSize(this.back, this.width, this.height)
        DisplayUtil.setSize(this.front, this.width, this.height)
    }
}
