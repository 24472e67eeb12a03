/*
 * Shows the well as a spine actor. onInit builds the actor from the grandpa assets plus the well
 * skeleton. onAttach skins it with the landscape id, places it at walk-graph node 33 and adds it
 * to the container, and onDetached removes it again.
 */
package app.village

import app.animation.SpineActor as Actor
import app.landscape4.BaseScreen
import rs.core.task.Task2
import app.arena.ArenaActor

class WellPart : BaseScreen() {
    lateinit var actor: Actor
    val arena: VillageArena get() = (landscape as VillageLandscape).arena2
    /**
     * checkNotNull throws IllegalStateException when the landscape has no info.
     */
    val skinName: String get() = checkNotNull(landscape.getInfo()).id
    /**
     * The actor is set in onInit, so preloading needs onInit to have run first.
     */
    override fun createPreloadTask(): Task2 = actor.createLoadTask()

    override fun onDetached() {
        getContainer().removeChild(actor)
    }

    override fun onDispose() {
        actor.spineObject2.dispose()
    }

    override fun onInit() {
        var arenaActor = ArenaActor(arena)
        arenaActor.name = "well"
        arenaActor.assetName = "grandpa"
        arenaActor.atlasName = "grandpa"
        arenaActor.extraAtlases = arrayOf("well.skel")
        arenaActor.boundsAnimation = "animation"
        arenaActor.scale = 0.78124994f
        arenaActor.bounds.copyFrom(arenaActor.computeBounds())
        actor = arenaActor
    }

    override fun onAttach() {
        actor.skinName = skinName
        var loc = arena.navGraph.getNode(33).getPosition()
        actor.worldX = loc.components[0]
        actor.worldY = 0f
        // The node's first component becomes x and its second becomes z, shifted by 2, and the
        // well stands at height 0.
        actor.worldZ = loc.components[1] + 2
        actor.isVisible = true
        getContainer().addChild(actor)
    }

    companion object
}
