/*
 * Manages one Spine bowl actor for a VillageArena. getBowl creates and loads the actor lazily,
 * placeBowl positions it near navigation node 2 and dispatches a "milk_bowl" event, and removeBowl
 * disposes it and clears pending events of that type. The fill level drives the "full_to_empty"
 * animation by seeking its stopped track rather than playing it. The dragging, serving and lock
 * flags are plain state that other classes read and write.
 */
package app.village

import app.animation.SpineActor as Actor
import app.arena.ArenaActor
import app.arena.EventBus
import app.geometry.Vec2
import kotlin.math.max
import kotlin.math.min
import rs.lib.mp.spine.SpineTrackEntry

class MilkBowl(private val arena: VillageArena) {
    companion object {
        private val bowlSize = Vec2(43f, 55f)

        /**
         * Takes index 1 of the bowl size, so 55 - 20 = 35.
         */
        val topY: Float = bowlSize.components.get(1) - 20f

        // how far behind the bowl's spot the drinking cat stands (TargetCatMilkBowl): shown nowhere, at the spot (README)
        fun getZOffset(): Float = 0f
    }

    private lateinit var fullToEmptyTrack: SpineTrackEntry
    private var bowl: Actor? = null
    private var dragging = false
    private var fillLevel: Float = 1f

    fun loadBowl() {
        getBowl { placeBowl(it) }
    }

    /**
     * Detaching first means a bowl that is already on the layer is not added twice when it is
     * placed again.
     */
    private fun placeBowl(bowl: Actor) {
        if (bowl.parent != null) {
            arena.actorLayer.removeChild(bowl)
        }
        bowl.spineObject2.setDefaultMix(0f)
        val fullToEmptyTrack = bowl.spineObject2.setAnimation(0, "full_to_empty", false)
        this.fullToEmptyTrack = fullToEmptyTrack
        // Stopped so the track moves only when setFillLevel seeks it.
        fullToEmptyTrack.stop()
        setFillLevel(1f)

        val spotPosition = arena.navGraph.getNode(2).getPosition()
        // The bowl sits offset from node 2 by the bowl size: 43 along X and 55 along Z.
        bowl.setWorldPositionXZ(spotPosition.plus(bowlSize))
        bowl.worldY = 2f
        bowl.isVisible = true
        arena.actorLayer.addChild(bowl)
        arena.eventBus.dispatch(EventBus.Event("milk_bowl", null, sticky = true))
    }

    fun isBowlAttached(): Boolean = bowl?.parent != null

    fun hasMilk(): Boolean = fillLevel > 0

    fun getFillLevel(): Float = fillLevel

    fun isInteractive(): Boolean = dragging

    fun removeBowl() {
        val bowl = bowl ?: return
        if (bowl.parent != null) {
            arena.actorLayer.removeChild(bowl)
        }

        bowl.dispose()
        this.bowl = null
        arena.eventBus.removePendingOfType("milk_bowl")
    }

    /**
     * Returns the same actor on every call until removeBowl runs. The callback runs at once if the
     * actor is loaded, otherwise after the async load finishes.
     */
    fun getBowl(callback: ((Actor) -> Unit)? = null): Actor {
        val bowl = bowl
        if (bowl != null) {
            if (bowl.isLoaded) {
                callback?.invoke(bowl)
            } else {
                bowl.loadAsync { callback?.invoke(bowl) }
            }
            return bowl
        }

        val actor = ArenaActor(arena)
        actor.name = "bowl"
        actor.atlasName = "grandma"
        actor.assetName = actor.atlasName
        actor.extraAtlases = arrayOf("${actor.name}.skel")
        actor.boundsAnimation = "animation"
        actor.scale = 0.78f
        this.bowl = actor
        actor.loadAsync { callback?.invoke(actor) }
        return actor
    }

    fun setInteractive(value: Boolean) {
        dragging = value
    }

    /**
     * Needs placeBowl to have set the track first. The early check compares the raw value before
     * clamping. Track time snaps down to steps of 1/30: a value of 0.51 leaves 0.49 empty, 30 ×
     * 0.49 = 14.7 truncates to 14, and the time becomes 14/30 ≈ 0.467.
     */
    fun setFillLevel(value: Float) {
        if (fillLevel == value) return
        fillLevel = min(1f, max(0f, value))
        val time = (30 * (1 - fillLevel)).toInt() / 30f
        fullToEmptyTrack.setTrackTime(time)
    }

    // grandma is serving the bowl (MilkBowlServeScript: one serve at a time)
    private var serving = false

    fun isServing(): Boolean = serving

    fun setServing(value: Boolean) {
        serving = value
    }

    // one drinker holds the bowl at a time (CatDrinkMilk takes it when it starts drinking, releases it on enter)
    var locked = false
}
