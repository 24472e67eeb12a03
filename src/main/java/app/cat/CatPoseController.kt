/*
 * Turns a pose change into a chain of transition animations. start compares the cat's current pose
 * with the target and, when they differ, builds ActionRequest steps through the poses in between,
 * then a callback that stores the target pose. The steps are inserted at the front of the script's
 * processor and the command finishes at once, so the queued steps carry out the change.
 */
package app.cat

import animal.CatPose
import app.physics2.ActionRequest
import app.physics2.CallbackCommand
import app.physics2.Command

class CatPoseController(private val targetPose: CatPose) : Command() {
    override fun getName(): String {
        return "CatChangePose"
    }

    override fun start() {
        val cat = cat
        val current = cat.pose
        if (current == targetPose) {
            finish()
            return
        }

        val commands = mutableListOf<Command>()
        var pose = current
        // The chain relies on the enum order STAND, SIT, LIE, LIE_BACK. Example: going from STAND
        // to LIE adds stand_to_sit, then sit_to_rest because STAND <= SIT, which leaves pose at
        // LIE. rest_to_back is not added because the target is not LIE_BACK.
        if (pose < targetPose) {
            if (pose == CatPose.STAND) {
                commands.add(ActionRequest("pose_change/stand_to_sit"))
            }
            if (pose <= CatPose.SIT && targetPose >= CatPose.LIE) {
                commands.add(ActionRequest("pose_change/sit_to_rest"))
                pose = CatPose.LIE
            }
            if (pose == CatPose.LIE && targetPose == CatPose.LIE_BACK) {
                commands.add(ActionRequest("pose_change/rest_to_back"))
            }
        } else if (pose > targetPose) {
            if (pose == CatPose.LIE_BACK && targetPose <= CatPose.LIE) {
                commands.add(ActionRequest("pose_change/back_to_rest"))
                pose = CatPose.LIE
            }
            if (pose == CatPose.LIE && targetPose <= CatPose.SIT) {
                commands.add(ActionRequest("pose_change/rest_to_sit"))
            }
            if (pose >= CatPose.SIT && targetPose == CatPose.STAND) {
                commands.add(ActionRequest("pose_change/sit_to_stand"))
            }
        }
        // Queued last, so the new pose is stored only after the transition requests ahead of it.
        commands.add(CallbackCommand { this.cat.pose = targetPose })

        // Index 0 puts the chain ahead of anything already queued.
        script.processor.insertAll(0, commands)
        finish()
    }

    /**
     * The as-cast throws ClassCastException if the script's actor is not a CatActor.
     */
    val cat: CatActor
        get() = script.arenaActor as CatActor
}
