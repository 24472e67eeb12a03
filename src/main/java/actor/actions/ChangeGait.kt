/*
 * Switches an actor to a named gait: onStart plays the transition animation stored under the
 * (current, next) gait pair, and onComplete moves the actor and loops the next gait's default
 * track. A request for the gait that is already active disposes itself at once.
 */
package actor.actions

import app.physics2.ActionRequest
import app.util.DirectionUtil

class ChangeGait(nextGaitName: String) : ActionRequest() {
    private val nextGait = nextGaitName
    private val label = "changeGait"


    override fun onStart() {
        val c = actor
        val currentGait = c.currentBaseAnimation

        if (nextGait == currentGait) {
            dispose()
            return
        }

        val transitionAnim = c.getAnimationMap().getValue(currentGait to nextGait).animName
        require(c.spineObject2.state.hasAnimation(transitionAnim))
        animations = listOf(transitionAnim)
        super.onStart()
    }

    override fun getName(): String {
        return label
    }

    override fun onComplete() {
        val a = actor
        val currentGait = a.currentBaseAnimation
        val c = a.getAnimationMap().getValue(currentGait to nextGait)
        // Shifts worldX by the transition's duration, signed by the facing direction; for example,
        // a duration of 12 with sign -1 moves the actor by -12.
        a.worldX = a.worldX + DirectionUtil.getSignOf(a.direction) * c.duration
        val track = nextGait + "/" + "default"
        require(a.spineObject2.state.hasAnimation(track))
        a.playAnimation(track)
        a.spineObject2.update(0f)

        // Only walk and run are copied to baseAnimation; any other gait leaves it unchanged.
        if (nextGait == "walk") {
            a.baseAnimation = "walk"
        } else if (nextGait == "run") {
            a.baseAnimation = "run"
        }
    }
}
