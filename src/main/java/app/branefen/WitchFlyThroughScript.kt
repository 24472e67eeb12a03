/*
 * Places the actor at a random depth and height just outside the viewport, then adds a glow effect
 * pointed along the flight direction, followed by an exit command. The size ranges come from
 * YagaFlyThroughScript and the frame names from WitchFlyActor.
 */
package app.branefen

import actor.actions.ExitCommand
import app.arena.ScriptArenaActor as ArenaScript
import app.physics2.AnimatedActor
import app.util.DirectionUtil
import app.util.GuideGate
import app.random.RandomUtil
import app.geometry.Vec3
import kotlin.math.sin

class WitchFlyThroughScript : ArenaScript("witch_fly_through") {

    class WitchGlowEffect : AnimatedActor(0.5f) {
        override fun getAnimationName(): String {
            return WitchFlyActor.flyFrames.pick()
        }
    }

    init {
        scriptCommands.setEnabled(false)
    }

    override fun doStart() {
        resetAnimation()
        val projector = getActor().requireProjector()
        val actor = getActor()
        val h = YagaFlyThroughScript.largeSize.pickRandom()
        // Depth is set before the height, because the projection below reads worldZ.
        actor.worldZ = h
        val h2 = YagaFlyThroughScript.smallSize.pickRandom()
        // A height drawn from 1050 to 1300 is projected at the chosen depth, so the same draw
        // gives different worldY values at different depths.
        actor.worldY = projector.toScreenX(h2, actor.worldZ)
        actor.direction = DirectionUtil.getDefaultDirection()
        // Enter from the side opposite to the flight direction
        actor.worldX = arenaActor.getOffViewportWorldX(DirectionUtil.mirrorDirection(actor.direction))
        val glowEffect = WitchFlyThroughScript.WitchGlowEffect()
        // The x part is the sign of the flight direction, and y is the sine of a small angle,
        // lerped between -2 and 2 and passed through toRadians. The vector is then normalised, so
        // the tilt stays slight.
        glowEffect.direction = (Vec3(DirectionUtil.getSignOf(actor.direction).toFloat(), sin(GuideGate.toRadians(RandomUtil.lerp(-2.0f, 2.0f)).toDouble()).toFloat(), 0.0f).normalize())
        add(glowEffect)
        add(ExitCommand())
    }
}
