/*
 * Queues the end of a bone dig when the activity starts: the dog stands, the mouth attachment is
 * set, the "scene/digs/bone_end" animation plays, then the dog moves a short step.
 */
package village.dog.behavior

import actor.actions.SetAttachmentAction
import animal.CatPose as Stance
import app.util.DirectionUtil

class DigBoneActivity : DogBaseActivity() {
    override fun buildSequence() {
        setStance(Stance.STAND)
        add(SetAttachmentAction("mouth", ""))
        add(DogSoundAnimation("scene/digs/bone_end"))
        addCallback { moveToBone() }
        startActivity()
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        return 0f
    }

    private fun moveToBone() {
        dog.setMoveMode(DogActor.Mode.NONE)
        // The target is 40 units along the facing side at the same height.
        dog.moveTo(DogActor.Destination(dog.worldX + DirectionUtil.getSignOf(dog.direction) * 40f, dog.worldY))
    }
}
