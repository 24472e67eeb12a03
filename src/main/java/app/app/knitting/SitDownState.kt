package app.knitting

import dog.DogIdleBehavior
import village.dog.behavior.DogBaseActivity
import village.dog.behavior.DogPoseChange
import animal.CatPose as Pose

/**
 * Dog activity that ends the feed scene by sitting the dog down.
 */
class SitDownState(
    private val scene: AbstractPetFeedScene
): DogBaseActivity() {
    override fun doStart() {
        // If grandpa is already in this activity the dog does nothing here. If both hold the
        // activity but grandpa has not started it, the dog goes idle. If either lacks the
        // activity, this is cancelled.
        if (scene.grandpa.hasActivity(scene.activityId) && dog.hasActivity(scene.activityId))
            if (scene.grandpa.currentActivityId == scene.activityId) {
                return
            }
            else
                replaceWith(DogIdleBehavior())
        else
            cancel()
    }
    override fun doCancel() {
        dog.stopMoving()
    }
    override fun doFinish() {
        // With bit 0 of the flags set, the dog is posed and placed at once. Otherwise the sit
        // transition plays before idle.
        if (flags and 1u != 0u) {
            dog.setPose(Pose.SIT)
            app.knitting.ReturnWalk().applyTo(dog)
            dog.startIdle()
        }
        else {
            add(DogPoseChange(Pose.SIT))
            addCallback { finishSit(this) }
        }
    }
    private fun finishSit(a: SitDownState) {
        a.dog.startIdle()
    }
}
