/*
 * Adapts an FbFrame to FrameBase; each getter forwards to one FbFrame property, and getTransform
 * wraps a non-null transform in a new NativeTransform.
 */
package alroRel.nativewrap

import alroRel.objects.fb.FbFrame

class NativeFrame(nativeFrame:FbFrame):FrameBase(nativeFrame){
    private val frame: FbFrame = nativeFrame

    override fun getAction(): String {
        return frame.action
    }

    override fun getDisplayIndex(): Int {
        return frame.displayIndex
    }

    override fun getDuration(): String {
        return frame.duration
    }

    override fun getEvent(): String {
        return frame.event
    }

    override fun getHide(): Boolean {
        return frame.hide
    }

    /**
     * getScaleXOffset and getScaleYOffset read scXOffset and scYOffset, whose names differ from
     * those of the interface.
     */
    override fun getScaleXOffset(): Float {
        return frame.scXOffset
    }

    override fun getScaleYOffset(): Float {
        return frame.scYOffset
    }

    override fun getTransform(): TransformBase? {
        return frame.transform?.let { NativeTransform(it) }
    }

}
