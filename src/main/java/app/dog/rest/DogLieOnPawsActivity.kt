/*
 * Lying-on-paws rest activity: onStart adds the dog's LIE_ON_PAWS pose activity, and each think
 * then plays one track picked from Dog.lieTracks.
 */
package app.dog.rest

import app.arena.InputResult
import app.random.RandomUtil
import app.village.CatWalkBase
import animal.CatPose as DogPose
import village.dog.behavior.Dog

class DogLieOnPawsActivity : CatWalkBase() {

    val dog: Dog
        get() = arenaActor as Dog

    init {
        weight = 0.8f
    }

    override fun onStart() {
        add(dog.poseActivity(DogPose.LIE_ON_PAWS))
    }

    override fun onThink() {
        playAnimation(RandomUtil.pickRequired(Dog.lieTracks))
    }

    override fun resolveActivity(activityId: String): InputResult = InputResult.PASS
}
