/*
 * Idle behavior for a dog, with its chance set to 0.5. Entering queues a sit pose. Each think step
 * passes weighted choices to RandomUtil.invokeSelected: a random sit track, ear scratching, or
 * repeat scripts.
 */
package dog

import kotlin.random.Random
import animal.CatPose as DogActivity
import app.random.RandomUtil
import village.dog.behavior.Dog
import village.RepeatScript
import app.village.CatWalkBase

class DogIdleBehavior : CatWalkBase() {
    init {
        chance = 0.5f
    }

    override fun onThink() {
        RandomUtil.invokeSelected(
            0.7f to {
                playAnimation(RandomUtil.pickRequired<String>(Dog.sitTracks))
            },
            0.3f to {
                playAnimation("sit/scratching_behind_the_ear")
            },
            0.1f to {
                // runs the repeat script one or two times
                val n = Random.nextInt(1, 3)
                for (i in 0 until n) {
                    add(RepeatScript())
                }
            },
        )
    }

    /**
     * Casts the arena actor, so this behavior requires a Dog actor.
     */
    val dog: Dog
        get() = arenaActor as Dog

    override fun onEnter() {
        add(dog.poseActivity(DogActivity.SIT))
    }

}
