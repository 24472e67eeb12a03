/*
 * Flies the actor across the screen. It sets a random depth, then a height projected at that
 * depth, and a default direction, and starts the actor off-screen on the side opposite its travel.
 * It then adds a glow effect that picks BraneFenFlyActor frame names, followed by an exit command.
 * WitchFlyThroughScript reuses this file's size ranges.
 */
package app.branefen

import actor.actions.ExitCommand
import app.arena.ScriptArenaActor as ArenaScript
import app.physics2.AnimatedActor
import app.util.DirectionUtil
import app.util.FloatRange
import app.util.GuideGate
import app.random.RandomUtil
import app.geometry.Vec3
import kotlin.math.sin

class YagaFlyThroughScript : ArenaScript("yaga_fly_through") {

    class YagaGlowEffect : AnimatedActor(0.5f) {
        override fun getAnimationName(): String {
            return RandomUtil.pickRequired(BraneFenFlyActor.flyFrameNames)
        }
    }

    companion object {
        /**
         * Shared with WitchFlyThroughScript: smallSize feeds the projected height and largeSize
         * the depth.
         */
        val smallSize = FloatRange(1050.0f, 1300.0f)
        val largeSize = FloatRange(1221.0f, 3000.0f)
    }

    init {
        scriptCommands.setEnabled(false)
    }

    override fun doStart() {
        resetAnimation()
        val projector = getActor().requireProjector()
        // Depth must be assigned first, because the toScreenX call below reads worldZ.
        getActor().worldZ = largeSize.pickRandom()
        val h = smallSize.pickRandom()
        getActor().worldY = projector.toScreenX(h, getActor().worldZ)
        getActor().direction = DirectionUtil.getDefaultDirection()
        // Enter from the side opposite to the flight direction
        getActor().worldX = arenaActor.getOffViewportWorldX(DirectionUtil.mirrorDirection(getActor().direction))
        val glowEffect = YagaFlyThroughScript.YagaGlowEffect()
        // The glow heads along the flight sign with a y tilt taken from the sine of an angle
        // between -2 and 2, passed through toRadians. The result is normalised to unit length.
        glowEffect.direction = (Vec3(DirectionUtil.getSignOf(getActor().direction).toFloat(), sin(GuideGate.toRadians(RandomUtil.lerp(-2.0f, 2.0f)).toDouble()).toFloat(), 0.0f).normalize())
        add(glowEffect)
        // ExitCommand is added after the glow effect, so it comes last in the script.
        add(ExitCommand())
    }
}
