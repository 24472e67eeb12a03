/*
 * Wraps a native animation-state pointer held in cptr. Each method forwards to the bridge, adding
 * rendererHash where the native call takes it, and wraps any returned track-entry pointer in a new
 * SpineTrackEntry. cptr starts at 0 and must be set by the owner before use, as
 * SpineObject.setSkeleton does; isNull reports the unset case. The companion rebuilds wrappers
 * around raw pointers for event callbacks.
 */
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
        // Queues after the track's current entries; the returned pointer is wrapped as is, with no
        // zero check like the one getCurrent has.
        val pointer = SpineNativeProvider.getNative().getSpine().animStateAddAnimation(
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
        val pointer = SpineNativeProvider.getNative().getSpine().animStateAddEmptyAnimation(
            cptr, rendererHash, trackIndex,
            mixDuration, delay
        )
        return SpineTrackEntry(pointer, rendererHash)
    }

    fun clearTrack(
        trackIndex: Int
    ) {
        SpineNativeProvider.getNative().getSpine().animStateClearTrack(cptr, trackIndex)
    }

    fun clearTracks() {
        SpineNativeProvider.getNative().getSpine().animStateClearTracks(cptr)
    }

    fun disableQueue() {
        SpineNativeProvider.getNative().getSpine().animStateDisableQueue(cptr)
    }

    fun enableQueue() {
        SpineNativeProvider.getNative().getSpine().animStateEnableQueue(cptr)
    }

    fun getAnimationDuration(animationName: String): Float {
        return SpineNativeProvider.getNative().getSpine().animStateGetAnimationDuration(cptr, rendererHash, animationName)
    }

    fun getCurrent(trackIndex: Int): SpineTrackEntry? {
        val pointer = SpineNativeProvider.getNative().getSpine().animStateGetCurrent(cptr, trackIndex)
        // A 0 pointer from the bridge becomes null instead of a wrapper around 0.
        if (pointer == 0L) return null
        return SpineTrackEntry(pointer, rendererHash)
    }

    /**
     * Lets callers write state[0] for getCurrent(0).
     */
    operator fun get(trackIndex: Int): SpineTrackEntry? = getCurrent(trackIndex)

    fun hasAnimation(animationName: String): Boolean {
        return SpineNativeProvider.getNative().getSpine().animStateHasAnimation(cptr, rendererHash, animationName)
    }

    fun isNull(): Boolean {
        return cptr == 0L
    }

    fun setAnimation(
        trackIndex: Int,
        animationName: String,
        loop: Boolean,
    ): SpineTrackEntry {
        val pointer = SpineNativeProvider.getNative().getSpine().animStateSetAnimation(cptr, rendererHash, trackIndex, animationName, loop)
        return SpineTrackEntry(pointer, rendererHash)
    }

    fun setEmptyAnimation(trackIndex: Int, mixDuration: Float): SpineTrackEntry {
        val pointer = SpineNativeProvider.getNative().getSpine().animStateSetEmptyAnimation(cptr, rendererHash, trackIndex, mixDuration)
        return SpineTrackEntry(pointer, rendererHash)
    }

    /**
     * Applies one mix duration to every track at once, where setEmptyAnimation takes a single
     * track index.
     */
    fun setEmptyAnimations(mixDuration: Float) {
        SpineNativeProvider.getNative().getSpine().animStateSetEmptyAnimations(cptr, rendererHash, mixDuration)
    }

    fun setListener(listener: SpineAnimationStateListener) {
        SpineNativeProvider.getNative().getSpine().animStateSetListener(cptr, rendererHash, listener)
    }

    fun setTimeScale(timeScale: Float) {
        SpineNativeProvider.getNative().getSpine().animStateSetTimeScale(cptr, timeScale)
    }
    
    companion object {

        /**
         * Turns an event given as raw pointers into wrappers for the listener, using the
         * listener's rendererHash for both.
         */
        fun onEvent(
            listener: SpineAnimationStateListener,
            nativeState: Long,
            trackIndex: Int,
            nativeTrackEntry: Long,
            name: String
        ) {
            // A fresh wrapper is built for each event, so two events from the same native state
            // give different objects with equal cptr; compare cptr, not identity.
            val state = SpineAnimationState(listener.rendererHash)
            state.cptr = nativeState
            val e = SpineTrackEntry(nativeTrackEntry, listener.rendererHash)
            listener.onEvent(state, trackIndex, e, name)
        }
    }
}
