/*
 * Adapts an FbAnimation to AnimationBase: the getters forward to its properties, and frame and
 * timeline wrap each non-null lookup in a new NativeFrame or NativeTimeline on every call.
 */
package alroRel.nativewrap

import alroRel.objects.fb.FbAnimation

class NativeAnimation(nativeAnimation:FbAnimation): AnimationBase(nativeAnimation){
    /**
     * Typed copy of the constructor argument, because the base class receives it only as Any.
     */
    private val animation: FbAnimation = nativeAnimation

    override fun getDuration(): Float {
        return animation.duration
    }

    override fun frame(index: Int): FrameBase? {
        val frame = animation.frame(index)
        // A null lookup passes through as null, so no wrapper is built for an absent frame.
        return frame?.let { NativeFrame(it) }
    }

    override fun getFrameCount(): Int {
        return animation.frameLength
    }

    override fun getLoop(): Int {
        return animation.loop
    }

    override fun getName(): String {
        return animation.name
    }

    override fun getScale(): Int {
        return animation.scale
    }

    override fun timeline(index: Int): TimelineBase? {
        val timeline = animation.timeline(index)
        return timeline?.let { NativeTimeline(it) }
    }

    override fun getTimelineCount(): Int {
        return animation.timelineLength
    }


}
