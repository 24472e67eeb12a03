/*
 * Sleep activity: onStart adds the LIE_SIDE pose and plays the start animation, each think runs
 * one of three idle helpers from the companion, and onFinish plays the end animation.
 */
package app.dog.rest

import app.arena.InputResult
import app.random.RandomUtil
import app.village.CatWalkBase
import animal.CatPose as DogPose
import village.dog.behavior.Dog
import app.util.CacheBuster

class DogSleepActivity : CatWalkBase() {

    companion object {

        /**
         * The helpers take the activity as a parameter because companion functions have no
         * instance of their own to call playAnimation on.
         */
        private fun playSleepIdleOne(self: DogSleepActivity) {
            self.playAnimation("lie/rest/sleep/idle_1")
        }

        private val sleepIdleRandomPool: Array<String> = app.cache.NameHasher.names("lie/rest/sleep/idle_", 5, 2)

        private fun playSleepIdleRandom(self: DogSleepActivity) {
            self.playAnimation(RandomUtil.pickRequired(sleepIdleRandomPool))
        }

        private fun playSleepIdleSeven(self: DogSleepActivity) {
            self.playAnimation("lie/rest/sleep/idle_7")
        }

    }

    val dog: Dog
        get() = arenaActor as Dog

    init {
        weight = 0.05f
    }

    override fun onStart() {
        add(dog.poseActivity(DogPose.LIE_SIDE))
        playAnimation("lie/rest/sleep/start")
    }

    override fun onThink() {
        val self = this
        // Each action is paired with a weight: idle_1 carries 1.0, against 0.1 for a pick from
        // sleepIdleRandomPool and 0.02 for idle_7.
        RandomUtil.invokeSelected(
            1.0f to { playSleepIdleOne(self) },
            0.1f to { playSleepIdleRandom(self) },
            0.02f to { playSleepIdleSeven(self) }
        )
    }

    override fun onFinish() {
        playAnimation("lie/rest/sleep/end")
    }

    override fun resolveActivity(activityId: String): InputResult = InputResult.PASS
}
