/*
 * Wraps a native Spine skeleton pointer and forwards each call, together with that pointer, to the
 * native bridge from SpineNativeProvider. cptr starts at 0, which isNull reports as unbound, and
 * is set from the build task's results in SpineObjectLoadTask.
 */
package rs.lib.mp.spine

import spine.bridge.SpineNativeProvider

class SpineSkeleton(val rendererHash: Int) {
    var cptr = 0L

    /**
     * Native lookups return 0 when nothing matches, which becomes null here; found bones carry the
     * renderer hash along.
     */
    fun findBone(boneName: String): SpineBone? {
        val cptrBone = SpineNativeProvider.getNative().spine.skeletonFindBone(cptr, boneName)
        return if (cptrBone == 0L) null else SpineBone(cptrBone, rendererHash)
    }

    fun findSkin(name: String): SpineSkin? {
        val cptrSkin = SpineNativeProvider.getNative().spine.skeletonFindSkin(cptr, name)
        return if (cptrSkin == 0L) null else SpineSkin(cptrSkin, name)
    }

    /**
     * A null skin name from the bridge comes back as an empty string.
     */
    fun getSkin(): String {
        return SpineNativeProvider.getNative().spine.skeletonGetSkin(cptr) ?: ""
    }

    fun getSlotAt(i: Int): String {
        LongArray(getSlotCount())
        return SpineNativeProvider.getNative().spine.skeletonGetSlotAt(cptr, i)
    }

    fun getSlotCount(): Int {
        return SpineNativeProvider.getNative().spine.skeletonGetSlotCount(cptr)
    }

    fun hasSlot(slotName: String): Boolean {
        return SpineNativeProvider.getNative().spine.skeletonHasSlot(cptr, slotName)
    }

    fun isNull(): Boolean {
        return cptr == 0L
    }

    fun setAttachment(slotName: String, attachmentName: String) {
        SpineNativeProvider.getNative().spine.skeletonSetAttachment(cptr, slotName, attachmentName)
    }

    fun setScaleX(f: Float) {
        SpineNativeProvider.getNative().spine.skeletonSetScaleX(cptr, f)
    }

    fun setScaleY(f: Float) {
        SpineNativeProvider.getNative().spine.skeletonSetScaleY(cptr, f)
    }

    fun setSkin(skinName: String) {
        SpineNativeProvider.getNative().spine.skeletonSetSkin(cptr, skinName)
    }

    fun setToSetupPose() {
        SpineNativeProvider.getNative().spine.skeletonSetToSetupPose(cptr)
    }

    /**
     * This overload passes the skin object's pointer rather than a name.
     */
    fun setSkin(skin: SpineSkin) {
        SpineNativeProvider.getNative().spine.skeletonSetSkinObj(cptr, skin.cptr)
    }
}
