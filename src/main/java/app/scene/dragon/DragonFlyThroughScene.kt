/*
 * Sets up one dragon pass across the view. The actor gets a random depth and height and starts
 * just off-screen on the side opposite its heading. A FlyAnimationChooser then runs with that
 * heading as its direction vector, followed by a WaitAction.
 */
package app.scene.dragon

import actor.actions.WaitAction
import app.arena.ScriptArenaActor
import app.geometry.Vec3
import kotlin.math.sin
import kotlin.random.Random
import app.physics2.AnimatedActor
import app.random.RandomUtil
import app.util.DirectionUtil
import app.util.FloatRange
import app.util.GuideGate

class DragonFlyThroughScene : ScriptArenaActor("dragon_fly_through") {
    
    class FlyAnimationChooser : AnimatedActor(1.5f) {
        override fun getAnimationName(): String {
            val generator = Random.Default
            // The two draws are independent, so fire comes out 10% of the time, fly_2 27% (0.9 ×
            // 0.3) and fly_1 the remaining 63%.
            return when {
                generator.nextFloat() < 0.1f -> "fire"
                generator.nextFloat() < 0.3f -> "fly_2"
                else -> "fly_1"
            }
        }
    }

    init {
        scriptCommands.setEnabled(false)
    }

    override fun doStart() {
        resetAnimation()
        val projector = actor.requireProjector()
        actor.worldZ = farDistance.pickRandom()
        val screenY = nearDistance.pickRandom()
        // The height comes from nearDistance and is passed through the projector together with the
        // depth just chosen.
        actor.worldY = projector.toScreenX(screenY, actor.worldZ)
        actor.direction = DirectionUtil.getDefaultDirection()
        val mirroredDir = DirectionUtil.mirrorDirection(actor.direction)
        actor.worldX = arenaActor.getOffViewportWorldX(mirroredDir)
        
        val animationChooser = FlyAnimationChooser()
        val xSign = DirectionUtil.getSignOf(actor.direction).toFloat()
        val randomAngle = GuideGate.toRadians(RandomUtil.lerp(-2.0f, 2.0f))
        val ySpeed = sin(randomAngle)
        // x is ±1 from the heading and y is the sine of a value drawn between -2 and 2 and passed
        // through toRadians. Normalizing keeps the vector at unit length, so a zero draw gives
        // (±1, 0, 0).
        animationChooser.direction = (Vec3(xSign, ySpeed, 0f).normalize())
        
        add(animationChooser)
        add(WaitAction())
    }

    companion object {
        private val nearDistance: FloatRange = FloatRange(1300f)
        private val farDistance: FloatRange = FloatRange(8000f)
    }
}
