/*
 * Creates an arena actor named sosiska that uses grandpa's asset and atlas plus an extra skeleton
 * atlas, and adds itself to the arena container once its skin is applied.
 */
package grandpa

import app.arena.Arena
import app.arena.ArenaActor

class SosiskaActor(arena: Arena) : ArenaActor(arena) {
    init {
        name = "sosiska"
        assetName = "grandpa"
        atlasName = "grandpa"
        extraAtlases = arrayOf("sosiska.skel")
        boundsAnimation = "animation"
        scale = 0.78124994f
    }

    override fun onSkinApplied() {
        arena.getContainer().addChild(this)
    }

    companion object {
    }
}
