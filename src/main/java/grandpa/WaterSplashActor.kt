package grandpa

import app.arena.Arena
import app.arena.ArenaActor

/**
 * Splash effect drawn on the stage2 layer.
 */
class WaterSplashActor(arena: Arena) : ArenaActor(arena) {
    override fun addToLayer() {
        // a load that ends after its arena has gone (the landscape left) adds nothing, as ActorFactory's
        if (!arena.isDisposed) arena.getContainer().addChild(this)
    }

    init {
        name = "water_splash"
        assetName = "grandpa"
        atlasName = "grandpa"

        extraAtlases = arrayOf("water_splash.skel")
        boundsAnimation = "animation"

        // Less than a third of the prop scale, drawn much smaller than the stick and water_pluh
        // props.
        scale = 0.23437499f
    }
}
