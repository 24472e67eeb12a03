/*
 * Read-only accessors for one frame, reached from both AnimationBase.frame and TimelineBase.frame;
 * only getTransform may return null.
 */
package alroRel.nativewrap

import nativebase.FbDisplayObject

abstract class FrameBase(native: Any): FbDisplayObject(native) {
    abstract fun getAction():String
    abstract fun getDisplayIndex():Int
    abstract fun getDuration():String
    abstract fun getEvent():String
    abstract fun getHide():Boolean
    abstract fun getScaleXOffset():Float
    abstract fun getScaleYOffset():Float
    abstract fun getTransform():TransformBase?
}
