/*
 * Scripts a UFO visit: the UFO enters off-screen on the side opposite its default heading, eases
 * 30% of the way across, plays a fixed run of fly and alien animations, then leaves in a randomly
 * chosen direction before FinishTask ends the scene. Steps are queued with add in the order they
 * should run. The exit motion is built inside a callback, so its direction is drawn only when that
 * step is reached, and it is queued with addCommandFirst.
 */
package app.ufo

import app.arena.FinishTask
import animation.CubicEaseInInterpolator
import animation.CubicEaseOutInterpolator
import app.geometry.Vec3
import app.physics2.ActionRequest
import app.util.DirectionUtil
import kotlin.random.Random

class AlienVisitScene : UfoActivity("alien_visit") {
    companion object {}

    override fun onEnter() {
    resetAnimation()
        val projector = ufo.requireProjector()
    ufo.worldZ = 2_000f
    ufo.worldY = projector.toScreenX(1_200f, ufo.worldZ)
    ufo.direction = DirectionUtil.getDefaultDirection()
    // Start on the mirrored side so that the flight toward endX crosses the view.
    ufo.worldX = arenaActor.getOffViewportWorldX(DirectionUtil.mirrorDirection(ufo.direction))
    val endX = arenaActor.getOffViewportWorldX(ufo.direction)
    // Stops 30% of the way toward the far exit point, e.g. worldX -500 and endX 1500 give -500 +
    // 2000 * 0.3 = 100.
    val approxX = ufo.worldX + (endX - ufo.worldX) * 0.3f

        // Stage 1 - fly in part of the way across the arena
    run {
        val command = UfoMotion(2.5f)
            command.targetPos = Vec3(approxX, ufo.worldY, ufo.worldZ)
            command.easing = CubicEaseOutInterpolator()
            add(command)
    }
        add(ActionRequest("fly/end"))
        add(ActionRequest("alien/open"))
        add(ActionRequest("alien/idle"))
        add(ActionRequest("alien/close"))
        add(ActionRequest("fly/start"))
        // Picks the exit direction. With 50% chance it keeps the heading with a vertical jitter
        // within ±0.05. Otherwise it reverses horizontally (25%) or uses (0, -1, 0) (25%).
        addCallback {
        val command = UfoMotion(2.5f)
        val rnd = Random
        var direction = Vec3(DirectionUtil.getSignOf(ufo.direction).toFloat(), (rnd.nextFloat() - 0.5f) * 0.1f, 0f)
        if (rnd.nextFloat() < 0.5f) {
            direction = Vec3(DirectionUtil.getSignOf(DirectionUtil.mirrorDirection(ufo.direction)).toFloat(), 0f, 0f)
            if (rnd.nextFloat() < 0.5f) {
                direction = Vec3(0f, -1f, 0f)
            }
        }
        command.direction = direction.normalize()
        command.easing = CubicEaseInInterpolator()
        // Ease-in over 5000 units, so the UFO speeds up as it leaves.
        command.totalDistance = 5_000f
        addCommandFirst(command)
    }

        add(FinishTask())
    }
}
