/*
 * Draws a flat coloured rectangle sized by pinWidth, pinHeight and the screen's scale factor. The
 * pivot sits at its bottom-left corner, so that corner is placed at the marker's offset.
 */
package app.street

import app.landscape4.BaseScreen
import rs.lib.mp.pixi.ColorRectangle
import rs.lib.mp.pixi.DisplayObject

class PinMarker(path: String) : BaseScreen(path) {
    var pinWidth = 20f
    var pinHeight = 8f
    var pinColor = 0x328FE1

    override fun createDob(): DisplayObject {
        val s = getScaleFactor()
        return ColorRectangle().apply {
            name = "pin"
            color = pinColor
            setSize(pinWidth * s, pinHeight * s)
            pivotX = 0f
            pivotY = height
        }
    }
}
