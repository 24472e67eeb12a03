package sky

import app.landscape4.BaseScreen
import rs.lib.mp.pixi.DisplayObject
import skin.Skin

/**
 * The sky part of a landscape view: its display object is the view's [Skin], put first in the
 * view's container so the landscape is drawn over it.
 */
class SkyScreen : BaseScreen("sky", "#first") {
    val skin = Skin()

    override fun createDob(): DisplayObject = skin
}
