package app.devtools

import app.ui.control.RsControl

/**
 * The HUD's moon compass, placed by the screen's layout. No file shows what it draws, so its
 * view is an empty control at the position the layout gives.
 */
class MoonCompassController {
    val view = RsControl()

    fun setPosition(x: Float, y: Float) {
        view.x = x
        view.y = y
    }
}
