package grandpa

import app.arena.Arena
import app.arena.ArenaActor

/**
 * Water effect added to the stage2 layer instead of the default stage.
 */
class WaterPluhActor(arena : Arena) : ArenaActor(arena) {
    override fun addToLayer() {
        // a load that ends after its arena has gone (the landscape left) adds nothing, as ActorFactory's
        if (!arena.isDisposed) arena.getContainer().addChild(this)
    }

    init {
        name = "water_pluh"
        assetName = "grandpa"
        atlasName = "grandpa"

        extraAtlases = arrayOf("water_pluh.skel")
        boundsAnimation = "animation"

        // Same scale as StickActor, so the props match in size.
        scale = 0.78124994f
    }


}
