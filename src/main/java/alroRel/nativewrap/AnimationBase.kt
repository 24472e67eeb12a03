/*
 * Read-only animation accessors over a native object handed to FbDisplayObject; the indexed frame
 * and timeline lookups return nullable wrappers.
 */
package alroRel.nativewrap

import nativebase.FbDisplayObject

abstract class AnimationBase(native: Any): FbDisplayObject(native) {
    abstract fun getDuration():Float
    abstract fun frame(index:Int):FrameBase?
    abstract fun getFrameCount():Int
    abstract fun getLoop():Int
    abstract fun getName():String
    abstract fun getScale():Int
    abstract fun timeline(index:Int):TimelineBase?
    abstract fun getTimelineCount():Int
}
