/*
 * Flight animation for a bird whose speed is the value the bird's flySpeed range picks. Each time
 * it starts, it plays one of the "fly_" names one time in five, or "fly_loop" otherwise, and
 * begins on a random frame.
 */
package village.bird

import app.physics2.AnimatedActor
import app.random.RandomUtil
import app.util.CacheBuster
import kotlin.random.Random

class BirdFlyAnimation(bird: Bird): AnimatedActor(bird.flySpeed.pickRandom()) {
    override fun getAnimationName(): String {
        return if (Random.nextFloat() < 0.2f) {
            RandomUtil.pickRequired(flyAnimationNames)
        } else "fly_loop"
    }

    override fun onStart() {
        track.setFrame(Random.nextInt(track.frameCount))
    }

    companion object {
        private val flyAnimationNames = app.cache.NameHasher.names("fly_", 2, 1)
    }
}
