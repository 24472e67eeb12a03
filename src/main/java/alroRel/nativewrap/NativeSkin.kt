/*
 * Adapts an FbSkin to SkinBase; slot(index) wraps each non-null result in a new NativeSlot, and
 * getSlotCount reads slotLength.
 */
package alroRel.nativewrap

import alroRel.objects.fb.FbSkin

class NativeSkin(nativeSkin:FbSkin):SkinBase(nativeSkin){
    private val skin: FbSkin = nativeSkin

    override fun getName(): String {
        return skin.name
    }

    override fun slot(index: Int): SlotBase? {
        val slot = skin.slot(index)
        return slot?.let { NativeSlot(it) }
    }

    override fun getSlotCount(): Int {
        return skin.slotLength
    }

}
