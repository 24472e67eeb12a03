/*
 * Dog activity that runs once the dog reaches DogStartWalk. If the scene's activity is not active
 * on both actors it cancels; if grandpa is already in it, it does nothing, and otherwise it starts
 * DogIdleBehavior. On finish it sits the dog and schedules its next script.
 */
package app.knitting

import dog.DogIdleBehavior
import village.dog.behavior.DogBaseActivity
import village.dog.behavior.DogPoseChange
import animal.CatPose as Pose

class SitDownState(
    private val scene: AbstractPetFeedScene
): DogBaseActivity() {
    override fun doStart() {
        if (scene.grandpa.isActivityActive(scene.activityId) && dog.isActivityActive(scene.activityId))
            if (scene.grandpa.activity == scene.activityId) {
                return
            }
            else
                dog.runScript(DogIdleBehavior())
        else
            cancel()
    }
    override fun onCancel() {
        scriptCommands.velocity = app.geometry.Vec3(0f)
    }
    override fun doFinish() {
        // When bit 1 is set the pose and ReturnWalk apply at once; otherwise the animated sit runs
        // first and scheduling waits for its callback.
        if (flags and 1 != 0) {
            dog.pose = Pose.SIT
            scene.ReturnWalk().applyTo(dog)
            dog.scheduleDogScript()
        }
        else {
            add(DogPoseChange(Pose.SIT))
            addCallback { finishSit(this) }
        }
    }
    private fun finishSit(a: SitDownState) {
        a.dog.scheduleDogScript()
    }
}
