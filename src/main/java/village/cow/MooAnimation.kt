/*
 * Plays one moo animation once on track 0 and advances that track on each update. A listener on
 * the track entry loads a sound on an snd event: idle/moo_1 picks a random name from Cow.skins,
 * and any other animation uses Cow.defaultSkin.
 */
package village.cow

import app.physics2.Command
import app.arena.ArenaActor
import app.random.RandomUtil
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

class MooAnimation(private val animName: String) : Command() {
    override fun getName(): String = "moo"

    override fun update(delta: Float) {
        advanceTrack(0, delta)
    }

    override fun start() {
        val actor = this.actor
        actor.spineObject.state.setAnimation(0, this.animName, false).setListener {
            state, trackIndex, entry, eventName ->
            this.onSoundEvent(actor, state, trackIndex, entry, eventName)
        }
    }

    private fun onSoundEvent(actor: ArenaActor, state: SpineAnimationState, trackIndex: Int, entry: SpineTrackEntry, eventName: String) {
        if (trackIndex == 5 && eventName == "snd") {
            val soundName = if (this.animName == "idle/moo_1") RandomUtil.pickRequired(Cow.skins) else Cow.defaultSkin
            actor.sound.loadSound("core/" + soundName, volume = 2.0f)
        }
    }
}
