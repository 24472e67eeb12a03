/*
 * Side-lying idle activity: onStart adds the dog's LIE_SIDE pose, and each think either hands
 * control to a DogSleepActivity sub-script or plays one name picked from idleAnimations.
 */
package app.dog.rest

import app.arena.InputResult
import app.random.RandomUtil
import app.village.CatWalkBase
import app.random.RandomSource
import animal.CatPose as DogPose
import village.dog.behavior.Dog
import app.util.CacheBuster

class DogLieSideIdleActivity : CatWalkBase() {

    companion object {
        private val idleAnimations = app.cache.NameHasher.names("lie/rest/idle_", 4, 1)
    }

    val dog: Dog
        get() = arenaActor as Dog

    init {
        weight = 0.2f
    }

    override fun onStart() {
        add(dog.poseActivity(DogPose.LIE_SIDE))
    }

    override fun onThink() {
        val rs = RandomSource
        // With the weight of 0.2 set in init, the threshold is 0.1, so a draw of 0.07 starts sleep
        // and a draw of 0.3 plays an idle animation.
        if (rs.nextFloat() < weight * 0.5) {
            runSubScript(DogSleepActivity())
        } else {
            playAnimation(RandomUtil.pickRequired(idleAnimations))
        }
    }

    override fun resolveActivity(activityId: String): InputResult = InputResult.PASS
}
