package rs.lib.mp.spine

import spine.bridge.SpineNativeProvider

class SpineAnimationState(val rendererHash: Int) {

    var cptr = 0L

    fun addAnimation(
        trackIndex: Int,
        animationName: String,
        loop: Boolean,
        delay: Float
    ): SpineTrackEntry {
        // Each call wraps the returned native entry in a new SpineTrackEntry; entries are not
        // cached.
        val pointer = SpineNativeProvider.native.spine.animStateAddAnimation(
            cptr, rendererHash, trackIndex,
            animationName, loop, delay
        )
        return SpineTrackEntry(pointer, rendererHash)
    }

    fun addEmptyAnimation(
        trackIndex: Int,
        mixDuration: Float,
        delay: Float
    ): SpineTrackEntry {
        val pointer = SpineNativeProvider.native.spine.animStateAddEmptyAnimation(
            cptr, rendererHash, trackIndex,
            mixDuration, delay
        )
        return SpineTrackEntry(pointer, rendererHash)
    }

    fun clearTrack(
        trackIndex: Int
    ) {
        SpineNativeProvider.native.spine.animStateClearTrack(cptr, trackIndex)
    }

    fun clearTracks() {
        SpineNativeProvider.native.spine.animStateClearTracks(cptr)
    }

    fun disableQueue() {
        SpineNativeProvider.native.spine.animStateDisableQueue(cptr)
    }

    fun enableQueue() {
        SpineNativeProvider.native.spine.animStateEnableQueue(cptr)
    }

    fun getAnimationDuration(animationName: String): Float {
        return SpineNativeProvider.native.spine.animStateGetAnimationDuration(cptr, rendererHash, animationName)
    }

    /**
     * A zero pointer from native means the track has nothing playing, which is returned as null.
     */
    fun getCurrent(trackIndex: Int): SpineTrackEntry? {
        val pointer = SpineNativeProvider.native.spine.animStateGetCurrent(cptr, trackIndex)
        if (pointer == 0L) return null
        return SpineTrackEntry(pointer, rendererHash)
    }

    fun hasAnimation(animationName: String): Boolean {
        return SpineNativeProvider.native.spine.animStateHasAnimation(cptr, rendererHash, animationName)
    }

    /**
     * Zero means unloaded or freed; doDispose resets cptr to 0 after freeSkeleton.
     */
    fun isNull(): Boolean {
        return cptr == 0L
    }

    fun setAnimation(
        trackIndex: Int,
        animationName: String,
        loop: Boolean,
    ): SpineTrackEntry {
        val pointer = SpineNativeProvider.native.spine.animStateSetAnimation(cptr, rendererHash, trackIndex, animationName, loop)
        return SpineTrackEntry(pointer, rendererHash)
    }

    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float): SpineTrackEntry {
        val pointer = SpineNativeProvider.native.spine.animStateSetEmptyAnimation(cptr, rendererHash, trackIndex, mixDuration)
        return SpineTrackEntry(pointer, rendererHash)
    }

    fun setEmptyAnimations(mixDuration: Float) {
        SpineNativeProvider.native.spine.animStateSetEmptyAnimations(cptr, rendererHash, mixDuration)
    }

    fun setListener(listener: SpineAnimationStateListener) {
        SpineNativeProvider.native.spine.animStateSetListener(cptr, rendererHash, listener)
    }

    fun setTimeScale(timeScale: Float) {
        SpineNativeProvider.native.spine.animStateSetTimeScale(cptr, timeScale)
    }
    
    companion object {

        /**
         * Called from the native listener: it builds a throwaway state around the native pointer,
         * so the listener gets no reference to the owning SpineObject's state.
         */
        fun onEvent(
            listener: SpineAnimationStateListener,
            nativeState: Long,
            trackIndex: Int,
            nativeTrackEntry: Long,
            name: String
        ) {
            val state = SpineAnimationState(listener.rendererHash)
            state.cptr = nativeState
            val e = SpineTrackEntry(nativeTrackEntry, listener.rendererHash)
            listener.onEvent(state, trackIndex, e, name)
        }
    }
}
