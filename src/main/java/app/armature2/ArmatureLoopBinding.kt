package app.armature2

import app.animation.AnimationController
import app.armature.Armature
import rs.core.event.ChangeListener
import rs.core.event.Event
import rs.lib.mp.pixi.DisplayObjectContainer
import app.creature.CreatureBody as ArmatureBody

class ArmatureLoopBinding(
    private val container: DisplayObjectContainer,
    private val armature: ArmatureBody
) : AnimationController(container) {

    private var loopTrack: Armature? = null
    private val loopListener = object : ChangeListener<Event> {
        override fun onEvent(value: Event) {
            signals.dispatch()
        }
    }


    /**
     * Only the animation name is used. The armature switches to that animation and starts playing
     * it.
     */
    override fun setAnimation(track: Int, name: String, loop: Boolean, restart: Boolean) {
        armature.setTrackName(name)
       armature.play()
    }

    fun setLooping(loop: Boolean) {
        armature.playing = loop
    }

    // The id is not used; the listener always moves to the "Profile" armature.
    fun bindAnimation(id: String) {
        // Detaching from the previous armature first means repeated calls never leave more than
        // one "loopComplete" listener, so each loop completion fires signals once.
        loopTrack?.removeEventListener("loopComplete", loopListener)
        // The body moves to its "Profile" armature, built if it has none yet (selectArmature).
        loopTrack =armature.selectArmature("Profile")
        loopTrack?.addEventListener("loopComplete", loopListener)
    }


}
