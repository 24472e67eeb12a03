/*
 * Read-only accessors for one armature item: indexed animations and bones, each paired with a
 * count, plus a nullable skin.
 */
package alroRel.nativewrap

import nativebase.FbDisplayObject

abstract class ArmatureItemBase(native: Any): FbDisplayObject(native) {
    abstract fun animation(index:Int):AnimationBase?
    abstract fun getAnimationCount():Int
    abstract fun bone(index:Int):BoneBase?
    abstract fun getBoneCount():Int
    abstract fun getName():String
    abstract fun getSkin():SkinBase?
}
