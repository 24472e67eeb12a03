/*
 * Adapts an FbArmatureItem to ArmatureItemBase: the counts and name forward directly, while the
 * animation, bone and skin lookups wrap non-null results in fresh NativeAnimation, NativeBone or
 * NativeSkin objects.
 */
package alroRel.nativewrap

import alroRel.objects.fb.FbArmatureItem

class NativeArmatureItem (nativeItem:FbArmatureItem):ArmatureItemBase(nativeItem){
    private val armatureItem: FbArmatureItem = nativeItem

    override fun animation(index: Int): AnimationBase? {
        val animation = armatureItem.animation(index)
        return animation?.let { NativeAnimation(it) }
    }

    override fun getAnimationCount(): Int {
        return armatureItem.animationLength
    }

    override fun bone(index: Int): BoneBase? {
        val bone = armatureItem.bone(index)
        return bone?.let { NativeBone(it) }
    }

    override fun getBoneCount(): Int {
        return armatureItem.boneLength
    }

    override fun getName(): String {
        return armatureItem.name
    }

    override fun getSkin(): SkinBase? {
        // skin is a nullable property, not an indexed lookup, so each call yields at most one new
        // NativeSkin, or null.
        val skin =  armatureItem.skin
        return skin?.let { NativeSkin(it) }
    }

}
