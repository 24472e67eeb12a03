/*
 * Adapts an FbSlot to SlotBase, forwarding name and parent and wrapping a non-null display in a
 * new NativeDisplay on each call.
 */
package alroRel.nativewrap

import alroRel.objects.fb.FbSlot

class NativeSlot(nativeSlot:FbSlot):SlotBase(nativeSlot){
    private val slot: FbSlot = nativeSlot

    override fun getDisplay(): DisplayBase? {
        val display = slot.display
        return display?.let { NativeDisplay(it) }
    }

    override fun getName(): String {
        return slot.name
    }

    override fun getParent(): String {
        return slot.parent
    }
}
