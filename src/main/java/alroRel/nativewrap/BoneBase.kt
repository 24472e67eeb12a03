/*
 * Read-only bone accessors; getParent returns a String rather than a BoneBase, and getTransform
 * may return null.
 */
package alroRel.nativewrap

import nativebase.FbDisplayObject

abstract class BoneBase(native: Any): FbDisplayObject(native) {
    abstract fun getInheritRotation():Boolean
    abstract fun getInheritScale():Boolean
    abstract fun getLength():Int
    abstract fun getName():String
    abstract fun getParent():String
    abstract fun getTransform():TransformBase?
}
