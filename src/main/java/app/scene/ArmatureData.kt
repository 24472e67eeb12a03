package app.scene

import scene.AnimationData
import scene.SkinData

/**
 * One armature of an armature file: its bones, its slots, its skin and its animations.
 */
class ArmatureData {
    var name: String? = null
    val boneDatas = ArrayList<ViewItem>()
    val slotDatas = ArrayList<SlotData>()
    val animationData = ArrayList<AnimationData>()

    /**
     * Slots come in as stubs (name and bone); setting the skin gives each stub the display of the
     * skin's slot of the same name.
     */
    var skin: SkinData? = null
        set(value) {
            field = value
            value ?: return
            for (stub in slotDatas) {
                val slot = value.slots.firstOrNull { it.name == stub.name } ?: continue
                if (slot.hasDisplay) stub.setDisplay(slot.displayData)
            }
        }

    fun addBone(bone: ViewItem) {
        boneDatas.add(bone)
    }

    fun addSlot(slot: SlotData) {
        slotDatas.add(slot)
    }

    fun addAnimation(animation: AnimationData) {
        animationData.add(animation)
    }

    fun resetBones() {
        for (bone in boneDatas) bone.reset()
    }
}
