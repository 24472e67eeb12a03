package app.scene

/**
 * An armature file converted to scene data (ArmatureConverter): its armatures, every slot display
 * they use, and the scale its slots place displays at.
 */
class ArmatureDisplayData {
    var name: String? = null
    var scale = 1f
    val armatures = ArrayList<ArmatureData>()
    val displayDatas = ArrayList<SlotDisplayData>()

    fun addArmature(armature: ArmatureData) {
        armatures.add(armature)
    }

    fun addDisplayData(display: SlotDisplayData) {
        displayDatas.add(display)
    }

    fun findArmature(name: String): ArmatureData? {
        return armatures.firstOrNull { it.name == name }
    }

    /**
     * Gives every armature fresh bone state, as a rebuild after the sprite tree changed needs.
     */
    fun reset() {
        for (armature in armatures) armature.resetBones()
    }
}
