package app.crumbs

import app.ui.control.RsControl
import rs.lib.mp.pixi.TextureRegion

/**
 * The skin registry's "CrumbBar": a bar of crumbs drawn with the item and the selected item's
 * regions. Nothing in the app builds one yet; it holds the skin it is given.
 */
class CrumbBar : RsControl() {
    var itemSkin: TextureRegion? = null
    var selectedItemSkin: TextureRegion? = null

    override val skinName: String
        get() = "CrumbBar"
}
