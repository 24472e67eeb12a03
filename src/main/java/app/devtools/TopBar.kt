package app.devtools

import app.ui.control.RsControl
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Sizable

/**
 * The bar over the top inset of the phone screen in landscape orientation. Its skin comes from the
 * skin factory's "TopBar" initializer and is stretched over the bar.
 */
class TopBar : RsControl() {
    override val skinName: String? = "TopBar"

    var skin: DisplayObject? = null

    override fun doInit() {
        skin?.let { addChildAt(it, 0) }
    }

    override fun onRedraw() {
        (skin as? Sizable)?.setSize(width, height)
    }
}
