/*
 * Adapts an FbTimeline to TimelineBase; frame(index) wraps non-null results in new NativeFrame
 * objects, and the remaining getters forward to FbTimeline properties.
 */
package alroRel.nativewrap

import alroRel.objects.fb.FbTimeline

class NativeTimeline (nativeTimeline:FbTimeline):TimelineBase(nativeTimeline){
    private val timeline: FbTimeline = nativeTimeline

    override fun frame(index: Int): FrameBase? {
        val frame = timeline.frame(index)
        return frame?.let { NativeFrame(it) }
    }

    override fun getFrameCount(): Int {
        return timeline.frameLength
    }

    override fun getName(): String {
        return timeline.name
    }

    override fun getOffset(): Float {
        return timeline.offset
    }

    /**
     * The pivot getters read pX and pY, while NativeTransform reads same-named FbTransform fields
     * for its position getters.
     */
    override fun getPivotX(): Float {
        return timeline.pX
    }

    override fun getPivotY(): Float {
        return timeline.pY
    }

    override fun getScale(): Float {
        return timeline.scale
    }
}
