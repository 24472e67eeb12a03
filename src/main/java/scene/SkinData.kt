package scene

import app.scene.SlotData

/**
 * The skin of an armature: its slots with their displays.
 */
class SkinData {
    var name: String = ""
    val slots = ArrayList<SlotData>()

    fun addSlot(slot: SlotData) {
        slots.add(slot)
    }
}
