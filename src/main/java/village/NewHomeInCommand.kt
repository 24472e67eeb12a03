package village

import app.physics2.Command
import app.village.VillageDoor as GlStateCache
import app.village.VillageArena
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import village.VillageActor as Human

class NewHomeInCommand: Command() {
    private val animName = "newHomeIn"

    override fun getName(): String {
        return animName
    }

    private fun handleEvent(trackEntry: SpineAnimationState, eventType: Int, entry: SpineTrackEntry,
                       eventName: String) {
        // Types 3 and 4 end the command, and type 5 carries the named door events.
        when(eventType) {
            5 -> {
                when(eventName) {
                    "door_open" -> {
                        // Puts the actor at the door's depth while it passes through. onFinish resets
                        // this to NaN.
                        human.pseudoZ = 1219f
                        moveController.playOpenAnimation()
                    }
                    "door_close" -> {
                        moveController.playCloseAnimation()
                    }
                }
            }
            3, 4 -> {
                // The guard keeps the door reset from running twice when both end types fire.
                if(!finished) {
                    if(!moveController.isIdleComplete()) {
                        moveController.resetToIdle()
                    }
                    finish()
                }
            }
        }
    }

    override fun onStart() {
        val anim = human.nextScript?.homeIn ?: "home_in/default"
        human.spineObject.setAnimation(0, anim, false).setListener { trackEntry: SpineAnimationState, eventType: Int,
                entry: SpineTrackEntry, eventName: String ->
            handleEvent(trackEntry, eventType, entry, eventName)
        }
    }

    override fun onFinish() {
        // The actor is hidden once it is inside. pseudoZ is cleared before the base onFinish runs.
        human.isVisible = false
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

    companion object
}
