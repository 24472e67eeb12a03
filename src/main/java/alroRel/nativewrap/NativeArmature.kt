/*
 * Adapts an FbArmature to ArmatureBase by forwarding the getters and wrapping each non-null
 * armature(index) result in a new NativeArmatureItem.
 */
package alroRel.nativewrap

import alroRel.objects.fb.FbArmature

class NativeArmature(nativeArmature:FbArmature):ArmatureBase(nativeArmature) {
    private val armature: FbArmature = nativeArmature

    override fun item(index: Int): ArmatureItemBase? {
        // Items come from FbArmature.armature(index), and getItemCount reads armatureLength as the
        // matching bound.
        val item = armature.armature(index)
        return item?.let { NativeArmatureItem(it) }
    }

    override fun getItemCount(): Int {
        return armature.armatureLength
    }

    override fun getFrameRate(): Int {
        return armature.frameRate
    }

    override fun getName(): String {
        return armature.name
    }
}
