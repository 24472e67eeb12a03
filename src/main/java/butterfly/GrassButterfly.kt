/*
 * Drives one butterfly across the grass. placeOnSpawn sets its skin, a random height, a speed and
 * a start x just past the screen edge it flies away from. Each onThink then queues one FlyLoop,
 * followed by either a turn or a landing, or by neither. A turn or landing caps that FlyLoop at
 * 100 units of forward travel; otherwise it runs until it finishes, and an "offscreen" finish
 * queues a GoneCommand. onRemove disposes the Butterfly.
 */
package butterfly

import actor.actions.GoneCommand
import app.util.CacheBuster
import app.random.RandomUtil
import app.random.RandomSource
import app.physics2.ActionRequest
import app.util.DirectionUtil
import app.util.FloatRange

class GrassButterfly : ButterflyAnimator() {

    private var flySpeed = speedRange.min

    private val groundHeight: Float
        get() {
            // Ground level in world z is camera z minus the scene's ground offset; isNearGround
            // accepts the band from 100 below it up to it.
            return arena.scene.camera.z - arena.scene.groundOffset
        }

    private fun isNearGround(): Boolean {
        return butterfly.worldZ <= groundHeight && butterfly.worldZ >= groundHeight - 100
    }

    override fun onThink() {
        var turn = false
        // Near ground, half of the thinks of a non-firefly land; of the flights that do not land,
        // half turn, so fireflies never land.
        val land = isNearGround() && butterfly.kind != Butterfly.ButterflyKind.FIREFLY && RandomSource.Default.nextFloat() < 0.5f

        if (!land && RandomSource.Default.nextFloat() < 0.5f) {
            turn = true
        }

        var maxDistance = Float.NaN
        if (land || turn) {
            maxDistance = 100f
        }
        val flyLoop = FlyLoop(flySpeed)
        flyLoop.setMaxDistance(maxDistance)
        flyLoop.onFinish.add {
            // the butterfly left the screen
            if (flyLoop.status == "offscreen") {
                addAction(GoneCommand())
            }
        }
        addAction(flyLoop)
        if (turn) {
            addAction(ActionRequest("turn"))
            // Runs after the turn animation and mirrors the direction, so the next FlyLoop heads
            // back the other way.
            addCallback { actor.direction = DirectionUtil.mirrorDirection(actor.direction) }
        } else if (land) {
            addAction(ActionRequest("grass_down"))
            addAction(ActionRequest(RandomUtil.pickRequired(grassIdleAnims)))
            addAction(ActionRequest("grass_up"))
        }
    }

    override fun onRemove() {
        butterfly.dispose()
    }

    override fun placeOnSpawn() {
        butterfly.name = "butterfly"
        butterfly.activate()
        butterfly.pickSkin()
        // Height ranges from 300 below ground level up to 100 above camera z; below the
        // near-ground band, worldY is also lowered by up to 300.
        val zRange = FloatRange(groundHeight - 300, arena.scene.camera.z + 100)
        butterfly.worldY = -70f
        butterfly.worldZ = zRange.pickRandom()
        butterfly.direction = DirectionUtil.getDefaultDirection()
        if (butterfly.worldZ < groundHeight - 100) {
            butterfly.worldY -= RandomSource.Default.nextFloat() * 300f
        }
        flySpeed = RandomUtil.valueInRange(speedRange)
        if (butterfly.kind == Butterfly.ButterflyKind.FIREFLY) {
            flySpeed *= fireflySpeedFactor
        }
        // start just outside the screen edge the butterfly flies away from
        butterfly.worldX = arenaActor.getEdgeX(DirectionUtil.mirrorDirection(actor.direction)) - DirectionUtil.getSignOf(actor.direction) * 200 * RandomSource.Default.nextFloat()
    }

    companion object {
        /**
         * min equals max, so every speed is 0.1, or 0.03 for fireflies after fireflySpeedFactor.
         */
        private val speedRange = FloatRange(0.1f, 0.1f)
        private val fireflySpeedFactor = 0.3f
        private val grassIdleAnims: Array<String> = app.cache.NameHasher.names("grass_idle", 2, 1)
    }
}
