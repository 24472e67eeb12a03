package village.dog.behavior

import animal.CatPose
import app.physics2.ActionRequest
import app.physics2.CallbackCommand
import app.physics2.Command

/**
 * Takes the dog from its current pose to [targetPose] with the dog's pose_change animations
 * (stand_to_sit, sit_to_lie, sit_to_stand), as CatPoseController does for the cat. The dog has no
 * animation that rises from lying, so that step only sets the pose. Finishes at once if the pose
 * already matches.
 */
class DogPoseChange(private val targetPose: CatPose) : Command() {
    override fun getName(): String = "DogChangePose"

    override fun start() {
        val dog = script.arenaActor as DogActor
        var pose = dog.pose
        if (pose == targetPose) {
            finish()
            return
        }
        val commands = mutableListOf<Command>()
        if (pose < targetPose) {
            if (pose == CatPose.STAND) {
                commands.add(ActionRequest("pose_change/stand_to_sit"))
                pose = CatPose.SIT
            }
            if (pose == CatPose.SIT && targetPose >= CatPose.LIE) {
                commands.add(ActionRequest("pose_change/sit_to_lie"))
            }
        } else if (targetPose == CatPose.STAND) {
            commands.add(ActionRequest("pose_change/sit_to_stand"))
        }
        // The pose changes once the chain's animations have run.
        commands.add(CallbackCommand { dog.pose = targetPose })
        script.processor.insertAll(0, commands)
        finish()
    }
}
