package app.animation

/**
 * A bone's tween between two key frames of the playing animation (AnimationState): the pose at the
 * frame it starts from (origin) and the change to the next frame (delta). ArmatureSlot places its
 * display at origin + delta * ratio. Rotation and skew are in radians.
 */
class ArmatureData {
    val origin = Pose()
    val delta = Pose()
    var interpolateOffset = false

    class Pose {
        var x = 0f
        var y = 0f
        var rotation = 0f
        var skew = 0f
        var scaleX = 0f
        var scaleY = 0f
    }
}
