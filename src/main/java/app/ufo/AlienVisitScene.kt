package app.ufo

import app.arena.FinishTask
import animation.CubicEaseInInterpolator
import animation.CubicEaseOutInterpolator
import app.geometry.Vec3
import app.physics2.ActionRequest
import app.util.DirectionUtil
import kotlin.random.Random

class AlienVisitScene : Street("alien_visit") {
    companion object

    override fun onEnter() {
    resetAnimation()
        val projector = ufoActor.requireProjector()
    ufoActor.worldZ = 2_000f
    ufoActor.worldY = projector.toScreenX(1_200f, ufoActor.worldZ)
    ufoActor.direction = DirectionUtil.getDefaultDirection()
    ufoActor.worldX = arenaActor.startX(DirectionUtil.mirrorDirection(ufoActor.direction))
    val endX = arenaActor.startX(ufoActor.direction)
    // Target is 30% of the way across, e.g. start 0 and end 1000 give 300, so the ship stops short
    // of the middle.
    val approxX = ufoActor.worldX + (endX - ufoActor.worldX) * 0.3f

        // Stage 1 - fly in part of the way across the arena
    run {
        val command = ProjectileSprite(2.5f)
            command.targetPos = Vec3(approxX, ufoActor.worldY, ufoActor.worldZ)
            command.easing = CubicEaseOutInterpolator()
            runScript(command)
    }
        // These scripts queue in order after the fly-in: land, open, idle, close, then take off.
        runScript(ActionRequest("fly/end"))
        runScript(ActionRequest("alien/open"))
        runScript(ActionRequest("alien/idle"))
        runScript(ActionRequest("alien/close"))
        runScript(ActionRequest("fly/start"))
        addCallback {
        val command = ProjectileSprite(2.5f)
        val rnd = Random
        // Half the time the ship keeps its heading with a small Y jitter of at most ±0.05;
        // otherwise it reverses (25%) or heads along -Y (25%).
        var direction = Vec3(DirectionUtil.getSignOf(ufoActor.direction), (rnd.nextFloat() - 0.5f) * 0.1f, 0f)
        if (rnd.nextFloat() < 0.5f) {
            direction = Vec3(DirectionUtil.getSignOf(DirectionUtil.mirrorDirection(ufoActor.direction)), 0f, 0f)
            if (rnd.nextFloat() < 0.5f) {
                direction = Vec3(0f, -1f, 0f)
            }
        }
        command.direction = direction.normalize()
        command.easing = CubicEaseInInterpolator()
        command.totalDistance = 5_000f
        runScript(command)
    }

        runScript(FinishTask())
    }
}
