package sky

import app.dpi.LandscapeStage
import app.landscape4.BaseScreen
import app.sky.RecentItemSource
import rs.lib.mp.pixi.DisplayObject
import skin.Skin
import sky2.ClassicSky
import sky2.SkyContext

/**
 * The sky part of a landscape view: its display object is the view's [Skin], put first in the
 * view's container so the landscape is drawn over it. Once attached on a stage whose sky art has
 * loaded, the view's current sky part ([view.ViewManager.current]) gives its skin the view's sky,
 * drawn from the view's sky model and the landscape's context, and plays it while the landscape
 * plays; another sky part (the village's in its season) keeps an empty skin.
 */
class SkyScreen : BaseScreen("sky", "#first") {
    val skin = Skin()

    override fun createDob(): DisplayObject = skin

    override fun onAttach() {
        if (skin.sky != null || landscapeView.viewManager.current() !== this) return
        val repo = (landscape.stage as? LandscapeStage)?.textureRepo ?: return
        if (!repo.loadTask.isSuccess()) return
        val sky = ClassicSky(landscapeView.skyModel, SkyContext(context), repo.skyAtlasTask.requireAtlas(),
            repo.overcastTextureTask.requireTexture())
        skin.setSky(sky)
        sky.setPlaying(isPlaying())
    }

    override fun handleCommand(command: String?): Boolean =
        (skin.sky?.getChildByNameOrNull("clouds") as? RecentItemSource)?.handleCommand(command) == true || super.handleCommand(command)

    override fun onActiveChanged(b: Boolean) {
        skin.sky?.setPlaying(b)
    }

    override fun onDispose() {
        skin.sky?.dispose()
    }
}
