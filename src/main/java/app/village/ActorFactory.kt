/*
 * Builds hidden spine arena actors for the village arena and loads them asynchronously. Once
 * loading finishes, the caller's callback runs and the actor joins the arena container, but only
 * if the arena has not been disposed. createActor passes the file name as the atlas name too.
 */
package app.village

import app.animation.SpineActor
import app.arena.ArenaActor

class ActorFactory(
    private val arena: VillageArena,
) {
    fun createActor(
        fileName: String,
        skeletonName: String,
        defAnimation: String,
        f: Float,
        onLoaded: (SpineActor) -> Unit = {
        },

        ): SpineActor {
        return createActorWithAtlas(
            fileName,
            skeletonName,
            fileName,
            defAnimation,
            f,
            onLoaded
        )
    }

    fun createActorWithAtlas(
        fileName: String,
        skeletonName: String,
        atlasName: String,
        defAnimation: String,
        f: Float,
        onLoaded: (ArenaActor) -> Unit

    ): SpineActor {
        val actor = ArenaActor(arena)
        actor.isVisible = false
        actor.name = skeletonName
        actor.assetName = fileName
        actor.atlasName = atlasName
        actor.extraAtlases = arrayOf(skeletonName + ".skel")
        actor.boundsAnimation = defAnimation
        actor.scale = f
        // The callback runs before addChild, so the caller sees the loaded actor before it enters
        // the container. If the arena was disposed during the load, neither step happens.
        actor.loadAsync { _ ->
            if (!arena.disposed) {
                onLoaded.invoke(actor)
                arena.getContainer().addChild(actor)
            }
        }
        return actor
    }
}
