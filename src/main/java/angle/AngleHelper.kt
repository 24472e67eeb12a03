package angle

import app.scene.ArmatureData
import scene.AnimationData

/**
 * The converter's last step over an animation's rotations. What it changes is shown nowhere in
 * the project: the frames keep the angles as converted (README, "Where the code shows no rule").
 */
object AngleHelper {
    @Suppress("UNUSED_PARAMETER")
    fun applyRotations(animation: AnimationData, armatureData: ArmatureData, includeBounds: Boolean) {
    }
}
