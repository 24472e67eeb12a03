/*
 * Plays an actor's leave-home animation and ends the command on event type 3 or 4. onStart places
 * and shows the actor, then starts the animation named by the next script's homeOut, or a default.
 * A listener forwards spine events to handleEvent. Event type 5 plays the door's open or close
 * animation by event name. Types 3 and 4 put the door back to idle if it is not already there,
 * then finish. onFinish clears pseudoZ before the base finish runs.
 */
package village

import app.physics2.Command
import app.village.VillageDoor as GlStateCache
import app.village.VillageArena
import geometry.NavGraph
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import village.VillageActor as Human

class NewHomeOutCommand: Command() {
    override fun getName() = animName
    private val animName = "newHomeOut"

    private fun handleEvent(
        trackEntry: SpineAnimationState,
        eventType: Int,
        entry: SpineTrackEntry,
        eventName: String
    ) {
        when(eventType) {
            5 -> {
                when(eventName) {
                    "door_open" -> {
                        human.isVisible = true
                        moveController.playOpenAnimation()
                    }
                    "door_close" -> {
                        moveController.playCloseAnimation()
                    }
                }
            }
            // There is no finished guard here, unlike homeIn; finish() itself ends the command once.
            3, 4 -> {
                if(!moveController.isIdleComplete()) {
                    moveController.resetToIdle()
                }
                finish()
            }
        }
    }

    override fun onStart() {
        // The actor starts at node 2's x with a fixed z of 1090 and pseudoZ 1219, the same pseudoZ
        // the home-in command sets at door_open.
        val pos = navGraph.getNode(2).pos
        val h = human
        h.direction = 2
        h.worldX = pos.values[0]
        h.worldZ = 1090f
        h.pseudoZ = 1219f
        h.isVisible = true
        val anim = h.nextScript?.homeOut ?: "home_out/default"
        human.spineObject.setAnimation(0, anim, false).setListener { trackEntry: SpineAnimationState, eventType: Int, entry: SpineTrackEntry,
                eventName: String ->
            handleEvent(trackEntry, eventType, entry, eventName)
        }
    }

    override fun onFinish() {
        human.pseudoZ = Float.NaN
        super.onFinish()
    }

    val characterState: VillageArena
        get() {
            return human.villageArena
        }

    val moveController: GlStateCache
        get() = characterState.snowfall

    val human: Human
        get() = script.actor as Human

    val navGraph: NavGraph
        get() = human.arena.navGraph

    companion object
}
