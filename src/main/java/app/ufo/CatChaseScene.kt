/*
 * Runs up to three UFO passes during a cat chase. onEnter hides the UFO, widens the arena bounds,
 * requires and listens to the cat's externalControl, and shows the UFO after a delay. Each
 * onUpdate either launches another pass from the alternating side or queues GoneCommand. onExit
 * restores default bounds, releases the cat if it is still controlled and removes the listener. If
 * external control drops during the chase, the listener finishes the UFO.
 */
package app.ufo

import actor.actions.GoneCommand
import app.cat.CatActor
import app.geometry.Vec3
import app.gl.ChartTransform
import app.random.RandomUtil
import rs.core.MpLogger
import app.util.DirectionUtil
import app.util.FloatRange
import app.util.GuideGate
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random

class CatChaseScene : UfoActivity("ufo_cat_chase") {
    private var frame = 0
    private val frameSkip = 1
    private val updateCount = 3
    val catController: CatActor
        get() = arena.cat
    val projector: ChartTransform
        get() = ufo.requireProjector()

    companion object {
        private val cHeight = FloatRange(2_000f, 3_000f)
    }
    private fun launchCatAttack() {
        // alternate the flight direction each round
    ufo.direction = DirectionUtil.mirrorDirection(ufo.direction)
    ufo.worldZ = cHeight.pickRandom()
    // Lower bound for the pass height: at least 700, or the arena side Y plus 200 scaled by zScale
    // when that is larger. y is then taken between this bound and 1250.
    val dy = max(700f, arenaActor.getArenaSideY(3) + ufo.zScale * 200f)
    var y = RandomUtil.lerp(dy, 1_250f)
    ufo.worldY = projector.toScreenX(y, ufo.worldZ)
    ufo.worldX = arenaActor.getOffViewportWorldX(DirectionUtil.mirrorDirection(ufo.direction))
    val command = UfoMotion(1f)
    command.animName = "fly/default_cat_fire"
    // A tilt of up to ±2 degrees. Its sine becomes the y part before normalizing, so 2° gives
    // roughly (±1, 0.035) and a nearly level path.
    val deltaAngle = RandomUtil.lerp(-2f, 2f)
    val x = GuideGate.toRadians(deltaAngle)
    command.direction = Vec3(DirectionUtil.getSignOf(ufo.direction).toFloat(), sin(x).toFloat(), 0f).normalize()
        add(command)
    }
    /**
     * Called on every externalControl change. Losing control ends the UFO early.
     */
    private fun onCatExternalControlChange(z: Boolean) {
        if (!z) {
            ufo.finish()
        }
    }

    override fun onUpdate() {
        // Trace: call 1 always launches. Calls 2 and 3 each end the chase with 20% chance. Call 4
        // always ends it, so there are at most three passes.
        frame++
        if (frame > frameSkip && (Random.nextFloat() >= 0.8f || frame > updateCount)) {
            add(GoneCommand())
            return
        }
    launchCatAttack()
    }

    override fun onExit() {
    arenaActor.bounds.setRange(arenaActor.defaultBounds())
    if (catController.externalControl.value) {
        catController.release()
    }
    catController.externalControl.removeListener(::onCatExternalControlChange)
    }

    override fun onEnter() {
        resetAnimation()
    // Preloads the pass animation before the first launch needs it.
    arenaActor.preloadAnimation("fly/default_cat_fire", 60)
    arenaActor.bounds.setRange(arenaActor.fullBounds())

        // the cat has to be under external control when the chase starts
        check(catController.externalControl.value)
    catController.externalControl.addListener(::onCatExternalControlChange)

        ufo.direction = DirectionUtil.getDefaultDirection()
    ufo.isVisible = false
        // The UFO stays hidden for this delay, which is shorter when MpLogger.rd is set.
        addDelay((if (MpLogger.rd) 5_000 else 10_000).toLong())
    addCallback {
        ufo.isVisible = true
    }
    }
}
