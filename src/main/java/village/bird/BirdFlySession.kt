/*
 * Script that flies one bird across the arena. onEnter adds the bird to the container and sets its
 * worldY and worldZ from the two ranges. It places the bird at the stored start x, or just off the
 * viewport on the side opposite its direction. onThink adds a fly animation that heads along the
 * facing direction with a small random tilt, then starts the activity. onDispose disposes the bird
 * unless it is already disposed.
 */
package village.bird

import app.arena.ScriptArenaActor
import app.geometry.Vec3
import app.random.RandomUtil
import app.util.DirectionUtil
import app.util.FloatRange
import app.util.GuideGate
import kotlin.math.sin

class BirdFlySession : ScriptArenaActor(scriptId = "bird_fly_session") {
    /**
     * NaN means unset; setStartX takes effect only if it is called before onEnter.
     */
    private var  startX = Float.Companion.NaN
    override fun onEnter() {
        spineRoot.getContainer().addChild(getBird())
        getBird().worldY = offscreenMin.pickRandom()
        getBird().worldZ = offscreenMax.pickRandom()
        getBird().direction = DirectionUtil.getDefaultDirection()
        getBird().worldX = (
            if (!startX.isNaN()) startX
            else arenaActor.getOffViewportWorldX(
                DirectionUtil.mirrorDirection(actor.direction)
            )
        )
    }

    fun getBird(): Bird {
        return getActor() as Bird
    }

    override fun onThink() {
        val fly = BirdFlyAnimation(getBird())
        // x is the sign of the facing direction and y is the sine of an angle between -2 and 2
        // degrees; for example, 2 degrees gives y of about 0.035, so after normalize the path is
        // nearly horizontal.
        fly.direction = (
            Vec3(
                DirectionUtil.getSignOf(actor.direction).toFloat(),
                sin(GuideGate.toRadians(RandomUtil.lerp(-2f, 2f)).toDouble()).toFloat(),
                0f
            ).normalize()
        )
        add(fly)

        startActivity()
    }


    fun setStartX(n0: Float) {
        startX = n0
    }

    override fun onDispose() {
        if (!getBird().isDisposed) getBird().dispose()
    }

    companion object {
        private val offscreenMin = FloatRange(-100f, -1000f)
        private val offscreenMax = FloatRange(820f, 2000f)
    }
}
