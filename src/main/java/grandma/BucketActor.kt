package grandma

import app.arena.Arena
import app.arena.ArenaActor

/**
 * Bucket actor (bucket.skel); when its skin is applied it is added to the arena's root container.
 */
class BucketActor(arena: Arena) : ArenaActor(arena) {
    /**
     * Shares the "grandma" asset and atlas and adds the bucket skeleton as an extra atlas.
     */
    init {
        name = "bucket"
        assetName = "grandma"
        atlasName = "grandma"
        extraAtlases = arrayOf("bucket.skel")
        boundsAnimation = "empty"
        scale = 1.0f
    }

    /**
     * The actor attaches itself to the root container only once its skin is applied, so it is not
     * in the scene before that.
     */
    override fun onSkinApplied() {
        arena.getContainer().addChild(this)
    }

    public companion object {
    }
}
