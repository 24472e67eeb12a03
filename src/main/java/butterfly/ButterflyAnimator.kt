/*
 * Scripts a butterfly's flight as layered Spine tracks on the Butterfly it drives: track 1 holds a
 * trail animation, track 2 a vertical trail, and track 3 the firefly lights. FlyLoop.start picks
 * random trail animations by kind and, for fireflies, starts a self-repeating light chain. Each
 * time a trail listener fires with index 3, FlyLoop counts a loop and either stops or picks fresh
 * trails. It stops after maxLoops repeats or once the actor has moved past maxDistance from startX
 * in its facing direction, and stop clears every track it used.
 */
package butterfly

import app.spine.fly.FlyAnimation
import app.util.CacheBuster
import app.random.RandomUtil
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import app.util.DirectionUtil
import app.village.VillageArena
import app.arena.ScriptArenaActor

abstract class ButterflyAnimator : ScriptArenaActor("Butterfly") {
    private lateinit var animNameTrail: String
    private var secondaryAnimName: String? = null

    /**
     * Casts on each access, so the script must run on a Butterfly or this throws
     * ClassCastException.
     */
    val butterfly: Butterfly
        get() = arenaActor as Butterfly

    init {
        scriptCommands.setLoop(false)
    }

    val arena: VillageArena
        get() = spineRoot as VillageArena

    private fun onLightLoopEnd(state: SpineAnimationState, index: Int, entry: SpineTrackEntry, name: String) {
        // event 3: the light animation has ended, start the next one
        if (index == 3) {
            playLightAnim()
        }
    }

    /**
     * Plays a random light animation once, not looping, on track 3; its listener leads back here
     * through onLightLoopEnd, so lights keep changing until track 3 is stopped.
     */
    private fun playLightAnim() {
        val animName = RandomUtil.pickRequired(lightAnims)
        butterfly.playAnimation(3, animName, false).setListener { state: SpineAnimationState, index: Int, entry: SpineTrackEntry, name: String ->
            onLightLoopEnd(state, index, entry, name)
        }
    }

    inner class FlyLoop(speed: Float) : FlyAnimation("fly_loop", speed) {
        /**
         * -1 turns off the loop-count limit in onTrailLoopEnd.
         */
        private var loopCount = 0
        private var maxLoops = -1
        /**
         * NaN turns off the distance limit; setMaxDistance sets a real value.
         */
        private var maxDistance: Float = Float.NaN

        init {
            trackIndex = 0
        }

        private fun onTrailLoopEnd(state: SpineAnimationState, index: Int, entry: SpineTrackEntry, name: String) {
            // event 3: the trail animation has ended
            if (index == 3) {
                loopCount++
                if (maxLoops != -1 && loopCount == maxLoops) {
                    stop()
                    return
                }
                if (!maxDistance.isNaN()) {
                    // Forward distance is the x offset from startX times the direction sign, so it
                    // grows positive whichever way the actor faces; e.g. startX 500, worldX 380
                    // and a sign of -1 give 120, which exceeds a limit of 100.
                    val dist = (actor.worldX - startX) * DirectionUtil.getSignOf(actor.direction)
                    if (dist > maxDistance) {
                        stop()
                        return
                    }
                }
                playTrail()
            }
        }

        private fun playTrail() {
            val trailAnims = when (butterfly.kind) {
                Butterfly.ButterflyKind.MOTH -> mothTrailAnims
                Butterfly.ButterflyKind.FIREFLY -> fireflyTrailAnims
                else -> trailAnims
            }
            animNameTrail = RandomUtil.pickRequired(trailAnims)
            secondaryAnimName = null

            // Fireflies take their own vertical set; every kind gets a looping track-2 animation,
            // so secondaryAnimName is non-null after each call.
            val yTrailAnims = if (butterfly.kind == Butterfly.ButterflyKind.FIREFLY) yFireflyTrailAnims else yTrailAnims
            val yAnimName = RandomUtil.pickRequired(yTrailAnims)
            secondaryAnimName = yAnimName
            butterfly.playAnimation(2, yAnimName, true)

            // The trail loops on track 1, and its listener feeds onTrailLoopEnd, which decides
            // whether to stop or re-pick.
            butterfly.playAnimation(1, animNameTrail, true).setListener { state: SpineAnimationState, i: Int, e: SpineTrackEntry, n: String ->
                onTrailLoopEnd(state, i, e, n)
            }
        }

        override fun start() {
            super.start()
            playTrail()
            if (butterfly.kind == Butterfly.ButterflyKind.FIREFLY) {
                playLightAnim()
            }
        }

        fun setMaxDistance(u: Float) {
            maxDistance = u
        }

        /**
         * Also clears tracks 1 and 2, plus track 3 for fireflies, which ends the light chain begun
         * in start; resetting secondaryAnimName keeps a second stop from stopping track 2 again.
         */
        override fun stop() {
            super.stop()
            butterfly.stopTrack(1)
            if (secondaryAnimName != null) {
                secondaryAnimName = null
                butterfly.stopTrack(2)
            }
            if (butterfly.kind == Butterfly.ButterflyKind.FIREFLY) {
                butterfly.stopTrack(3)
            }
        }
    }

    companion object {
        private val trailAnims: Array<String> = app.cache.NameHasher.names("trail_", 4, 1)
        private val mothTrailAnims: Array<String> = app.cache.NameHasher.names("trail_moth_", 3, 1)
        private val fireflyTrailAnims: Array<String> = app.cache.NameHasher.names("trail_firefly_", 3, 1)
        private val yTrailAnims: Array<String> = app.cache.NameHasher.names("trail_y_", 7, 1)
        private val yFireflyTrailAnims: Array<String> = app.cache.NameHasher.names("trail_y_firefly_", 3, 1)
        private val lightAnims: Array<String> = app.cache.NameHasher.names("light_", 3, 1)
        private val trailScaleAnims: Array<String> = app.cache.NameHasher.names("trail_scale_", 2, 1)
    }
}
