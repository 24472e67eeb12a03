/*
 * Runs one dragonfly's flight. doStart places the dragonfly at a random height and depth just off
 * the viewport on the side behind its direction, then draws a scale offset from 0.22 to 0.29. Half
 * the time it first adds a one-loop trail flight, which repositions worldX when it finishes,
 * followed by a stop action that resets flyProgress. It then always adds a second trail flight and
 * a GoneCommand. onDispose disposes the dragonfly itself.
 */
package app.dragonfly

import actor.actions.GoneCommand
import app.util.CacheBuster
import app.physics2.ActionRequest
import app.random.RandomUtil
import app.spine.fly.FlyAnimation
import app.util.DirectionUtil
import app.util.FloatRange
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.random.Random

class FlyingDragonfly() : DragonflyBase() {
    private var flyProgress = 0.2f
    private var baseSpeed = 0.2f

    override fun onDispose() {
        dragonfly.dispose()
    }

    override fun doStart() {
        dragonfly.name = "dragonfly"
        dragonfly.activate()
        dragonfly.setRandomColor()
        // Depth spans 400 units, ending at the ground seen at the viewport's bottom (the camera bounds' bottom).
        val topY = arena.landscapeView.getTransition().computeDepth(arena.getSideY(4)) - 400f
        // worldY falls between -200 and -100.
        dragonfly.worldY = -100f - Random.nextFloat() * 100f
        dragonfly.worldZ = topY + Random.nextFloat() * 400f
        dragonfly.direction = if (Random.nextBoolean()) 1 else 2
        // Pushes the start point up to 200 units further out, against the sign of actor.direction.
        dragonfly.worldX = arenaActor.getOffViewportWorldX(DirectionUtil.mirrorDirection(actor.direction)) -
                DirectionUtil.getSignOf(actor.direction) * 200f* Random.nextFloat()
        val scaleOffset = RandomUtil.valueInRange(scaleRange)
        if (Random.nextFloat() < 0.5f) {
            val fly : FlyAnimation = TrailAnimation(scaleOffset)
            fly.finishedSignal.add { updateTrailX(scaleOffset, this, it) }
            fly.setMaxLoops(1)
            add(fly)

            val trailAnimation = ActionRequest(RandomUtil.pickRequired(stopTrailNames))
            trailAnimation.onStart = { resetFlyProgress(this, it) }
            add(trailAnimation)
        }
        add(TrailAnimation(scaleOffset))
        add(GoneCommand())
    }

    override fun update(ms: Long) {
    }

    companion object {
        private val scaleRange: FloatRange = FloatRange(0.22f, 0.29f)
        private val stopTrailNames = app.cache.NameHasher.names("trail_stop_", 4, 1)
        private val flyTrailNames = app.cache.NameHasher.names("trail_fly_", 2, 1)

        private fun updateTrailX(scaleOffset: Float, fly: FlyingDragonfly, track: SpineTrackEntry) {
            // With scaleOffset 0.25 and a 2 s track, offset is 500. The random term then ranges
            // from -450 to -350, multiplied by the sign of the direction.
            val offset = scaleOffset * (track.trackDuration * 1000L)
            fly.dragonfly.worldX = fly.arenaActor.getOffViewportWorldX(DirectionUtil.mirrorDirection(fly.actor.direction)) +
                    (Random.nextFloat() * 100 + 50 - offset) * DirectionUtil.getSignOf(fly.dragonfly.direction)
        }

        private fun resetFlyProgress(fly: FlyingDragonfly, it: SpineTrackEntry) {
            // Sets the starting progress again, which TrailAnimation.start later raises to 1.
            fly.flyProgress = 0.2f
        }
    }

    inner class TrailAnimation(scaleOffset: Float) :
        FlyAnimation(RandomUtil.pickRequired(flyTrailNames), scaleOffset) {

        override fun start () {
            super.start()
            flyProgress = 1f
        }

        init {
            // The trail flight plays on track 0, apart from the looping fly track on track 1.
            setTrackIndex(0)
        }
    }
}
