/*
 * Read-only timeline accessors: indexed nullable frames bounded by getFrameCount, plus a name and
 * Float offset, pivot and scale.
 */
package alroRel.nativewrap

import nativebase.FbDisplayObject

abstract class TimelineBase(native: Any): FbDisplayObject(native) {
    abstract fun frame(index:Int):FrameBase?
    abstract fun getFrameCount():Int
    abstract fun getName():String
    abstract fun getOffset():Float
    abstract fun getPivotX():Float
    abstract fun getPivotY():Float
    abstract fun getScale():Float
}
