/*
 * Sets up one migratory flock and starts it flying. onEnter adds the flock to the spine container,
 * picks its skin, bounds, height, depth, heading and flap speed, then places it at a fixed x or
 * just off the viewport. onThink runs after onEnter has set speed2, and adds a looping fly
 * animation along that heading.
 */
package app.bird.migratory

import app.arena.ScriptArenaActor
import app.geometry.Vec3
import app.random.RandomUtil
import app.util.DirectionUtil
import app.util.FloatRange
import app.util.GuideGate
import kotlin.math.sin

class FlockSpawnActor : ScriptArenaActor("migratory_birds") {
    companion object {
        private val flapRange = FloatRange(0.25F)
        private val yRange = FloatRange(-500F, -2500F)
        private val zRange = FloatRange(4000F, 8000F)
    }

    val flock: MigratoryFlock
        get() = getActor() as MigratoryFlock

    /**
     * 0 means onEnter chooses the heading from the season.
     */
    private var direction = 0
    private var fixedX = Float.NaN
    /**
     * Holds the lower bound until onEnter picks the real value; onThink passes it on as the
     * animation scale.
     */
    private var speed2 = flapRange.min

    fun setFixedX(x: Float) {
        fixedX = x
    }

    override fun onThink() {
        val direction = DirectionUtil.getSignOf(getActor().direction).toFloat()
        // A random angle between -2 and 2 gives a slight vertical tilt; normalizing keeps the
        // direction a unit vector.
        val y2 = sin(GuideGate.toRadians(RandomUtil.lerp(-2F, 2F)))
        val flyLoop = app.bird.migratory.FlyLoopAnimation(speed2)
        flyLoop.trackIndex = 0
        flyLoop.direction = Vec3(direction, y2, 0F).normalize()
        add(flyLoop)
        startActivity()
    }

    override fun onDispose() {
        if (!flock.isDisposed) flock.dispose()
    }

    override fun onEnter() {
        flock.name = "migratory_birds"
        flock.activate()
        spineRoot.getContainer().addChild(flock)
        check(flock.isLoaded)

        flock.skinName = MigratoryFlock.chanceTable.pick()

        flock.bounds.copyFrom(flock.computeBounds())

        flock.worldY = yRange.pickRandom()
        flock.worldZ = zRange.pickRandom()

        // Autumn and naked head 1, spring heads 2, and any other season picks 1 or 2 at random.
        flock.direction = if (direction == 0) when (spineRoot.context.season.id) {
            "autumn" -> 1
            "naked" -> 1
            "spring" -> 2
            else -> DirectionUtil.getDefaultDirection()
        }
        else direction

        speed2 = RandomUtil.powerInRange(flapRange)
        // The mirrored heading names the side the flock enters from, so a flock heading 1 starts
        // off side 2.
        flock.worldX = if (!fixedX.isNaN()) fixedX else arenaActor.getOffViewportWorldX(DirectionUtil.mirrorDirection(getActor().direction))
    }
}
