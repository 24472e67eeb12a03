/*
 * Provides the base script for bug actors: a looping fly animation that also plays random trail
 * animations on spine track 2. FlyLoopAnimation sets its track index to 0, then picks a trail_y
 * name, loops it and listens to its events. Each event 3 either stops the flight, once the bug has
 * moved past maxDistance in its facing direction, or picks another trail. Stopping clears track 1,
 * and clears track 2 only while a trail name is recorded in the shared trailName field.
 */
package app.bug

import app.arena.ScriptArenaActor
import app.random.RandomUtil
import app.spine.fly.FlyAnimation
import app.util.CacheBuster
import app.util.DirectionUtil
import app.village.VillageArena
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry

abstract class BugBase() : ScriptArenaActor("Bug") {
    private var trailName: String? = null

    init {
        scriptCommands.setEnabled(false)
    }

    val arena: VillageArena
        get() = spineRoot as VillageArena

    val bug: Bug
        get() = arenaActor as Bug

    inner class FlyLoopAnimation(speed: Float) : FlyAnimation("fly_loop", speed) {
        /**
         * NaN means no distance limit, so every event 3 starts another trail.
         */
        var maxDistance: Float = Float.NaN
        init {
            trackIndex = 0
        }

        override fun start() {
            super.start()
            playLoop()
        }

        // Plays a randomly chosen trail animation on track 2
        private fun playLoop() {
            var t: SpineTrackEntry?
            trailName = null
            // This local hides the outer field, so the next line must assign the field through
            // this@BugBase.
            val trailName = RandomUtil.pickRequired(trailYNames)
            this@BugBase.trailName = trailName
            t = bug.setAnimation(2, trailName, true)
            t.setListener(::handleEvent)
        }

        // On event 3 either stops after maxDistance was covered or starts another trail
        private fun handleEvent(state: SpineAnimationState, i: Int, entry: SpineTrackEntry, s: String) {
            if (i == 3) {
                if (!maxDistance.isNaN()) {
                    // The distance is projected onto the facing direction: startX 100, worldX 40
                    // and a sign of -1 give 60, which passes a maxDistance of 50.
                    if ((actor.worldX - startX) * DirectionUtil.getSignOf(actor.direction) > maxDistance) {
                        stop()
                        return
                    }
                }
                playLoop()
            }
        }

        override fun stop() {
            super.stop()
            bug.clearTrack(1)
            if (trailName != null) {
                trailName = null
                bug.clearTrack(2)
            }
        }
    }

    companion object {
        private val trailNames = app.cache.NameHasher.names("trail_", 4, 1)
        private val trailYNames = app.cache.NameHasher.names("trail_y_", 7, 1)
    }

}
