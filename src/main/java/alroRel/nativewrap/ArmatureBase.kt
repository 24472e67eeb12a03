/*
 * Read-only armature accessors over a native object; item(index) is paired with getItemCount so
 * callers know the index bound.
 */
package alroRel.nativewrap

import nativebase.FbDisplayObject

abstract class ArmatureBase(native: Any): FbDisplayObject(native) {
    abstract fun item(index:Int):ArmatureItemBase?
    abstract fun getItemCount():Int
    abstract fun getFrameRate():Int
    abstract fun getName():String

}
