package app.scene

import app.geometry.Vec2

/**
 * What a slot shows: a sprite-tree symbol or, with type "armature", a nested armature of that
 * name; its transform and pivot come from the native armature (ArmatureConverter).
 */
class SlotDisplayData {
    var name: String = ""
    var type: String = ""
    val transform = BoneTransform()
    var pivot: Vec2 = Vec2()
}
