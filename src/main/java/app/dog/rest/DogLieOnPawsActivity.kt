package app.dog.rest

import app.arena.InputResult
import app.random.RandomUtil
import app.village.CatWalkBase
import app.dog.pose.DogPose
import village.dog.behavior.Dog

class DogLieOnPawsActivity : CatWalkBase() {

    val dog: Dog
        get() = arenaActor as Dog

    init {
        // This weight is four times that of the side-lying idle activity.
        weight = 0.8f
    }

    override fun onStart() {
        runScript(dog.createPoseScript(DogPose.LIE_ON_PAWS))
    }

    override fun onIdle() {
        // pickRequired is handed the whole idle animation list; the name implies it must not be
        // empty.
        playAnimation(RandomUtil.pickRequired(Dog.lieOnPawsIdleAnimations()))
    }

    override fun handleActivity(activityId: String): InputResult = InputResult.PASS
}
