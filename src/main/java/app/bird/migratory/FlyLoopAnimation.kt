/*
 * Looping flap animation for a flock: onStart sets loop on track 1 with the script's time scale
 * and keeps the entry for dispose to stop, and each name request picks one hashed track name at
 * random.
 */
package app.bird.migratory

import app.animation.AnimationData
import app.physics2.AnimatedActor
import app.random.RandomUtil
import app.cache.NameHasher
import rs.lib.mp.spine.SpineTrackEntry

class FlyLoopAnimation internal constructor(scale: Float) : AnimatedActor(scale) {

    companion object {
        private val trackNames = NameHasher.names("track_", 6, 1)
    }

    private lateinit var flyLoopTrack: SpineTrackEntry

    override fun getAnimationName(): String = RandomUtil.pickRequired(trackNames)

    override fun onStart() {
        super.onStart()
        val animState = script.actions
        val looping = true
        val loopDelay = 0F
        val flapTimeScale = script.timeScale
        flyLoopTrack = checkNotNull(animState.setAnimation(1, AnimationData("loop", looping, delay = loopDelay, timeScale = flapTimeScale)))
    }

    override fun dispose() {
        super.dispose()

        // onStart must have run, since the lateinit track is read here.
        flyLoopTrack.stop()
    }
}
