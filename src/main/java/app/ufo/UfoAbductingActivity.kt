package app.ufo

import actor.actions.WaitAction
import animation.CubicEaseInInterpolator
import animation.CubicEaseOutInterpolator
import app.arena.ArenaActor
import app.arena.FinishTask
import app.geometry.Vec3

class UfoAbductingActivity(private val partner: ArenaActor, private val activityId: String, private val height: Float): UfoActivity("ufo_abducting") {

    override fun onThink() {
        if (!ufo.isActivityActive(activityId) || !partner.isActivityActive(activityId)) {
            // Once the activity ends, a hidden saucer flies straight up for 5 s with ease-in;
            // otherwise it finishes at once.
            if (ufo.isHidden) {
                playAnimation("fly/start")
                val motion = UfoMotion(2.5F)
                motion.setDirection(Vec3(0F , -1F, 0F))
                motion.interpolator = CubicEaseInInterpolator()
                motion.duration = 5000F
                add(motion)
                add(WaitAction())
                return
            }
            add(FinishTask())
            return
        }
        playAnimation("fly/idle")
    }

    override fun onEnter() {
        require(ufo.goingActivity == activityId)

        ufo.enterGoingActivity()

        if (!ufo.isHidden) resetAnimation()
        // Starts off-screen above the partner; if that point is already above the target height it
        // snaps, otherwise it eases down to height.
        actor.worldY = arenaActor.getOffViewportWorldY(3)
        val offViewportWorldY = actor.worldY
        if (offViewportWorldY > height) {
            actor.worldY = height
        } else {
            val motion = UfoMotion(0.5F)
            motion.isReversed = true
            motion.target = Vec3(actor.worldX, height, actor.worldZ)
            motion.interpolator = CubicEaseOutInterpolator()
            add(motion)
        }
        playAnimation("fly/end")
    }

    companion object
}
