package app.village

import app.animation.SpineActor as Actor
import app.landscape4.BaseScreen
import rs.core.task.Task2
import app.arena.ArenaActor

class WellPart : BaseScreen() {
    lateinit var actor: Actor
    /**
     * Valid only while this screen belongs to a VillageLandscape; otherwise the cast throws.
     */
    val arena: VillageArena get() = (landscape as VillageLandscape).arena2
    val skinName: String get() = landscape.context.info.skins.getSkinName()
    override fun createActorTask(): Task2 = actor.createTask()

    override fun removeActor() {
        container.removeChild(actor)
    }

    override fun disposeActor() {
        actor.spineObject2.dispose()
    }

    override fun buildActor() {
        var arenaActor = ArenaActor(arena)
        arenaActor.name = "well"
        arenaActor.setAssetName("grandpa")
        arenaActor.setAtlasName("grandpa")
        arenaActor.setExtraAtlases(arrayOf("well.skel"))
        arenaActor.setBoundsAnimation("animation")
        arenaActor.scale = 0.78124994f
        // Bounds are computed after scale and atlases are set, so they match what is drawn.
        arenaActor.bounds.set(arenaActor.computeBounds())
        actor = arenaActor
    }

    override fun placeActor() {
        actor.setSkinName(skinName)
        // The grid pick gives x in components[0] and depth in components[1]; the actor stands on
        // the ground at y 0, with its depth shifted 2 further back.
        var loc = arena.placementGrid.pick(33).build()
        actor.worldX = loc.components[0]
        actor.worldY = 0f
        actor.worldZ = loc.components[1] + 2
        // Skin and position are set before the actor is shown and added to the container.
        actor.isVisible = true
        container.addChild(actor)
    }

    companion object
}
