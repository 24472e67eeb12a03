/*
 * Arena actor for the stick skeleton on the grandpa atlas, scaled to 0.78124994 and added directly
 * to the arena's container.
 */
package grandpa

import app.arena.Arena
import app.arena.ArenaActor

class StickActor(arena : Arena) : ArenaActor(arena) {
    override fun addToLayer() {
        arena.getContainer().addChild(this)
    }

    init {
        name = "stick"
        assetName = "grandpa"
        atlasName = "grandpa"

        extraAtlases = arrayOf("stick.skel")
        boundsAnimation = "animation"

        scale = 0.78124994f
    }

}
