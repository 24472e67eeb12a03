/*
 * Read-only transform accessors over a native object; the two position getters return String,
 * while scale, skew, x and y return Float.
 */
package alroRel.nativewrap

import nativebase.FbDisplayObject

abstract class TransformBase(native: Any): FbDisplayObject(native) {
    abstract fun getPositionX():String
    abstract fun getPositionY():String
    abstract fun getScaleX():Float
    abstract fun getScaleY():Float
    abstract fun getSkewX():Float
    abstract fun getSkewY():Float
    abstract fun getX():Float
    abstract fun getY():Float
}
