package actor.actions

import app.physics2.ActionRequest
import app.util.DirectionUtil

class ChangeGait(nextGaitName: String) : ActionRequest() {
    private val nextGait = nextGaitName
    private val label = "changeGait"


    override fun doStart() {
        val c = owner().getArenaActor()
        val currentGait = c.getCurrentBaseAnimation()

        // If the gait is already current, the request stops at once without an animation.
        if (nextGait == currentGait) {
            doStop()
            return
        }

        // getValue throws if the map has no transition for this gait pair.
        val transitionAnim = c.getAnimationMap().getValue(currentGait to nextGait).getAnimName()
        require(c.getSpineObject2().getState().hasAnimation(transitionAnim))
        setAnimations(listOf(transitionAnim))
        super.doStart()
    }

    override fun getName(): String {
        return label
    }

    override fun doAttach() {
        val a = owner().getArenaActor()
        val currentGait = a.getCurrentBaseAnimation()
        val c = a.getAnimationMap().getValue(currentGait to nextGait)
        // The actor jumps by the transition distance along its facing sign.
        a.setWorldX(a.getWorldX() + DirectionUtil.getSignOf(a.getDirection()) * c.getDistance())
        // The new gait loops its "default" animation.
        val track = nextGait + "/" + "default"
        require(a.getSpineObject2().getState().hasAnimation(track))
        a.playAnimation(track)
        // An update with zero time applies the new pose at once.
        a.getSpineObject2().update(0f)

        // Only "walk" and "run" change the base animation.
        if (nextGait == "walk") {
            a.setBaseAnimation("walk")
        } else if (nextGait == "run") {
            a.setBaseAnimation("run")
        }
    }
}
