package rs.lib.mp.spine

/**
 * Receives the events of a spine animation state (start, end, complete, custom events) that the
 * native runtime reports; [rendererHash] names the renderer the state belongs to.
 */
abstract class SpineAnimationStateListener(val rendererHash: Int) {
    abstract fun onEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String)
}
