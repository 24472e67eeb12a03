/*
 * Sends the UFO on one straight pass across the arena, then removes it with GoneCommand. Depth is
 * drawn from 2000–7000 and height from 1050–1300. The pass starts off-screen on the side opposite
 * the default heading, and its path is tilted by up to ±2 degrees.
 */
package app.ufo

import actor.actions.GoneCommand
import app.geometry.Vec3
import app.random.RandomUtil
import app.util.DirectionUtil
import app.util.FloatRange
import app.util.GuideGate
import kotlin.math.sin

class UfoFlyThroughScene : UfoActivity("ufo_fly_through") {
    companion object {
    private val yRange = FloatRange(1_050f, 1_300f)
    private val zRange = FloatRange(2_000f, 7_000f)
    }
    override fun onEnter() {
    resetAnimation()
    val projector = ufo.requireProjector()
    ufo.worldZ = zRange.pickRandom()
    val randomY = yRange.pickRandom()
    ufo.worldY = projector.toScreenX(randomY, ufo.worldZ)
    ufo.direction = DirectionUtil.getDefaultDirection()
    ufo.worldX = arenaActor.getOffViewportWorldX(DirectionUtil.mirrorDirection(ufo.direction))
    val command = UfoMotion(2.5f)
        // tilt the flight path by a small random angle
    val deltaAngle = RandomUtil.lerp(-2f, 2f)
    val x = GuideGate.toRadians(deltaAngle)
    // x is ±1 and y is the sine of the tilt, so the path stays nearly horizontal after
    // normalizing.
    command.direction = Vec3(DirectionUtil.getSignOf(ufo.direction).toFloat(), sin(x).toFloat(), 0f).normalize()
    add(command)
    add(GoneCommand())
    }
}
