/*
 * Screen that shows one spine stump actor in the village arena. onInit builds the actor, the
 * preload task loads it, and onAttach skins it by landscape id, places it at nav node 35 and adds
 * it to the container. onDetached removes it and onDispose disposes its spine object. Because
 * actor is lateinit, onInit must run before preload or attach.
 */
package app.village

import app.animation.SpineActor
import app.arena.ArenaActor
import app.landscape4.BaseScreen
import rs.core.task.Task2

class VillageStump : BaseScreen() {

    val arena: VillageArena get() = (landscape as VillageLandscape).arena2
    val landscapeId: String get() = checkNotNull(landscape.getInfo()).id

    lateinit var actor: SpineActor

    override fun createPreloadTask(): Task2 {
        return actor.createLoadTask()
    }

    override fun onDetached() {
        getContainer().removeChild(actor)
    }

    override fun onDispose() {
        actor.spineObject2.dispose()
    }

    override fun onInit() {
        val stumpActor = ArenaActor(arena)
        stumpActor.name = "stump"
        stumpActor.assetName = "grandpa"
        stumpActor.atlasName = "grandpa"
        stumpActor.extraAtlases = arrayOf("wood_log.skel")
        stumpActor.boundsAnimation = "animation"
        stumpActor.scale = 0.78124994f
        this.actor = stumpActor
    }

    override fun onAttach() {
        actor.skinName = landscapeId
        // The node's second component becomes worldZ, and worldY stays at zero.
        val stumpPosition = arena.navGraph.getNode(35).getPosition()
        actor.worldX = stumpPosition.components[0]
        actor.worldY = 0f
        actor.worldZ = stumpPosition.components[1]
        actor.isVisible = true
        actor.bounds.copyFrom(actor.computeBounds())
        getContainer().addChild(actor)
    }
}
